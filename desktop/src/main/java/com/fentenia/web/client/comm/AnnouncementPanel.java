/*
 * Shows a paged grid of announcements, with toolbar buttons to add an announcement or delete the
 * checked rows, plus edit and delete icons on each row. Rows come through an RpcProxy that
 * forwards the paging config to the main service, and a BeanModelReader wraps each
 * ModelAnnouncement as a BeanModel. The paging toolbar drives the loader in pages of 30. Add and
 * edit both open a ConfirmDialog around AddAnnouncementPanel. Each successful save or delete calls
 * the paging toolbar's refresh.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelAnnouncement;
import com.vellelor.web.shared.Announcement;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementPanel extends ContentPanel
{

	public AnnouncementPanel()
	{
		this.setHeaderVisible(false);
		
		this.setLayout(new FitLayout());
		
		ToolBar toolbar = new ToolBar();
		Button btnAdd = new Button(AppGlobal.getAppConstants().txtAdd(),new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {
				// Passing null opens the dialog in add mode, with the "add" heading.
				addAnnouncement(null);
			}
		});
		btnAdd.setIconStyle("icon-btn-add");
		toolbar.add(btnAdd);
		Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(),new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {
				deleteAnnouncements();
			}
		});
		btnDelete.setIconStyle("icon-btn-delete");
		toolbar.add(btnDelete);
		this.setTopComponent(toolbar);
		
		List<ColumnConfig> columns = new ArrayList<ColumnConfig>();
		
		// The check-box column lets the user tick several rows; deleteAnnouncements acts on
		// exactly those ticks.
		CheckBoxSelectionModel sm = new CheckBoxSelectionModel();
		columns.add(sm.getColumn());
		
		ColumnConfig title = new ColumnConfig("title",AppGlobal.getAppConstants().announcementTitle(),260);
		columns.add(title);
		
		ColumnConfig from = new ColumnConfig("from",AppGlobal.getAppConstants().from(),120);
		columns.add(from);
		
		ColumnConfig to = new ColumnConfig("to",AppGlobal.getAppConstants().to(),120);
		columns.add(to);	
		
		CheckColumnConfig visible = new CheckColumnConfig("visibleToEndUser",AppGlobal.getAppConstants().labelVisibleToUser(),110);
		columns.add(visible);
		
		final RowAction edit = new RowAction("./img/hd/icon_edit.gif"){

			@Override
			public void onClick(GridEvent ge) 
			{
				// The event's row index is looked up in the grid's store, which holds only the
				// current page.
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				
				ModelAnnouncement md = bm.getBean();
				final Announcement announcement = md.getAnnouncement();
				
				// A row flagged as a summary is first fetched in full from the main service, and
				// the dialog opens only if that fetch returns an announcement. Any other row is
				// edited directly from the grid's copy.
				if (announcement.isSummary())
				{
					ServiceProvider.getInstance().getMainService().getAnnouncement(announcement, new LogoutCallback<Announcement>() {

						@Override
						public void onFailure(Throwable throwable) {
							AppGlobal.handleRequestException(throwable);
						}

						@Override
						public void doSuccess(Announcement result) {
							if(result != null){
								addAnnouncement(result);
							}
							else
								AppGlobal.alert(AppGlobal.getAppConstants().failure());
						}
					});
				}
				else
					addAnnouncement(announcement);				
			}
			
		};
		
		columns.add(edit);
		
		RowAction delete = new RowAction("./img/hd/icon_delete.gif"){

			@Override
			public void onClick(GridEvent ge) 
			{
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				
				ModelAnnouncement md = bm.getBean();
				deleteAnnouncement(md.getAnnouncement());
			}
			
		};		
		columns.add(delete);		
		
		
        // The loader calls this with a PagingLoadConfig (offset and limit), and the service
        // answers through the loader's callback.
        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object loadConfig, AsyncCallback callback) 
            {
                ServiceProvider.getInstance().getMainService().getAnnouncements((PagingLoadConfig) loadConfig, callback);
            }
        };
 
        // loader
    
        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
 
       
        // store
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
 
        final ColumnModel cm = new ColumnModel(columns);
 
        grid = new Grid<BeanModel>(store, cm);
 
        // The check-box model is registered as a plugin as well as the selection model, which GXT
        // requires for its header and row check boxes to respond. The row actions are likewise
        // added as plugins as well as columns.
        grid.addPlugin(sm);
        grid.setSelectionModel(sm);
        // The title column absorbs any spare width but never shrinks below 220 pixels.
        grid.setAutoExpandColumn("title");
        grid.setAutoExpandMin(220);
        grid.addPlugin(edit);
        grid.addPlugin(delete);
        
        this.add(grid);
        
        // Binding lets the toolbar drive the loader: page changes and refresh() both reload
        // through the proxy.
        pagingToolBar = new PagingToolBar(30);   
        pagingToolBar.bind(loader);     
        this.setBottomComponent(pagingToolBar);
        
        // Fetches the first page as soon as the panel is built.
        loader.load();
	}
	
	private void deleteAnnouncements()
	{
		// With nothing ticked, the method returns before asking for confirmation or calling the
		// service.
		List<BeanModel> bmList = grid.getSelectionModel().getSelectedItems();
		if(bmList.size() == 0)
			return;
		
		ArrayList<Announcement> l = new ArrayList<Announcement>();		
		for(BeanModel bm : bmList){
			ModelAnnouncement md = (ModelAnnouncement)bm.getBean();
			l.add( md.getAnnouncement());
		}
		
		// Cancelling the confirmation sends nothing; the list built above is simply dropped.
		if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
		{
			ServiceProvider.getInstance().getMainService().deleteAnnouncements(l, new LogoutCallback<java.lang.String>() {

				@Override
				public void onFailure(Throwable throwable) {
					
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(String result) {
					
					// Only the exact string "succeed" counts as success; any other reply,
					// including null, shows the delete-failed alert and leaves the grid as it is.
					if("succeed".equals(result)){
						pagingToolBar.refresh();
					}
					else
						AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			});
		}
	}
	
	private void deleteAnnouncement(Announcement announcement)
	{
		// Guards against rows whose model holds no announcement.
		if (announcement == null)
			return;
		
		if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete()))
		{
			ServiceProvider.getInstance().getMainService().deleteAnnouncement(announcement,new LogoutCallback<java.lang.String>() {

				@Override
				public void onFailure(Throwable throwable) {

					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(String result) {
					if("succeed".equals(result)){
						pagingToolBar.refresh();
					}
					else
						AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());	
				}
			});
		}		
	}

    private void addAnnouncement(Announcement announcement)
    {
    	// The anonymous subclass hooks submitCallback so that a successful save refreshes the grid
    	// and hides the dialog.
    	final AddAnnouncementPanel p = new AddAnnouncementPanel(announcement){
    		
    		protected void submitCallback(Announcement announcement)
    		{
    			pagingToolBar.refresh();
    			dialog.hide();
    		}
    		
    	};
    	// The dialog field is assigned before show, so submitCallback finds this dialog in it when
    	// it runs after the asynchronous save.
    	dialog = new ConfirmDialog(p,true)
    	{
    		// OK only starts the form's submit; the dialog is hidden afterwards by submitCallback
    		// once the save succeeds.
    		public void doOk()
    		{
    			p.doSubmit();
    		}
    	};
    	dialog.setHeadingHtml(announcement == null ? AppGlobal.getAppConstants().addAnnouncement()
    			: AppGlobal.getAppConstants().editAnnouncement());
    	dialog.setWidth(580);
    	dialog.setHeight(480);
    	dialog.setLayout(new FitLayout());
    	dialog.setScrollMode(Style.Scroll.AUTO);
    	dialog.setMaximizable(true);
    	dialog.show();
    	
    }
    
    private PagingToolBar pagingToolBar;
    private Grid<BeanModel> grid;
    private ConfirmDialog dialog;
}
