/*
 * Lays out the software deployment screen as a menu on the west and the selected section in the
 * center. Choosing a menu entry loads code through GWT.runAsync, then builds a new section for
 * that entry's id and swaps it into the center through show. On first render with nothing shown,
 * the first entry is selected, so deployment tasks open by default. refresh is passed on only when
 * the current section is Refreshable.
 */
package com.allarel.web.client.install;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.allarel.web.client.Refreshable;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Element;

public class SoftwareDeploymentPanel extends LayoutContainer implements Refreshable
{
	public static final String SOFTWARE_REPOSITORY = "software_repository";
	public static final String VIEW_CONFIGURATIONS = "view_configurations";
	public static final String SCRIPT_REPOSITORY = "script_repository";
	
	private ListView<ListViewModel> _menus; 
	private SoftwareDeploymentContentPanel _content;
	/**
	 * The same layout data and margins are reused for every section placed in the center.
	 */
	private BorderLayoutData _centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
	
	public SoftwareDeploymentPanel()
	{
		setLayout(new BorderLayout());
		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 200);
		westData.setSplit(true);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(5));
		
		_centerData.setMargins(new Margins(0,5,5,0));
		
		add(createMenuPanel(), westData);
	}
	
	private ContentPanel createMenuPanel()
	{
		ContentPanel panel = new ContentPanel();
		panel.setHeadingHtml(AppGlobal.getConstants().inventory_panel_menu_title());
		_menus = createMenuList();
		panel.add(_menus);
		
		return panel;
	}
	
	private void show(String id)
	{
		SoftwareDeploymentContentPanel panel = null;
		// A new panel is built on every selection; an unknown id gives null, which just clears the
		// center.
		if(SOFTWARE_REPOSITORY.equals(id))
		{
			panel = new SoftwareRepositoryPanel();
		}
		else if(VIEW_CONFIGURATIONS.equals(id))
		{
			panel = new ViewSoftwareConfigurationsPanel();
		}
		else if(SCRIPT_REPOSITORY.equals(id))
		{
			panel = new ScriptRepositoryPanel();
		}
		
		show(panel);
	}
	
	/**
	 * Order matters: the old section is removed, the new one is added and told showContent, the
	 * container is laid out, and only then does postShowContent run.
	 */
	public void show(SoftwareDeploymentContentPanel panel)
	{
		if(_content != null)
			remove(_content);
		_content = panel;
		if(_content != null)
		{
			add(_content, _centerData);
			_content.showContent();
		}
		
		layout();
		if(_content != null)
			_content.postShowContent();
	}

	
	private ListView<ListViewModel> createMenuList()
	{
		Listener<ListViewEvent> dataListListener = new Listener<ListViewEvent>()
		{
			public void handleEvent(final ListViewEvent event)
			{
                // The selection handling runs inside a GWT code split point; if that code fails to
                // load, showBroken is called and the center is not changed.
                GWT.runAsync(new RunAsyncCallback()
                {
                    public void onFailure(Throwable throwable)
                    {
                        AppGlobal.showBroken();
                    }

                    public void onSuccess()
                    {
                    	ListView list = event.getListView();
		    	        // The menu entry is looked up by the event's index in the store; its value
		    	        // is one of the three id constants.
		    	        ListViewModel selectModel = (ListViewModel)list.getStore().getAt(event.getIndex());
		    	        show(selectModel.getValue());
                    }
                });
			}
		};
		
		ListView<ListViewModel> list = new ListView<ListViewModel>();  
		list.setBorders(false);
		ListStore<ListViewModel> store = new ListStore<ListViewModel>();  
		
		// Store order sets the indices: index 0 is deployment tasks, which onRender opens first.
		store.add(new ListViewModel(AppGlobal.getConstants().deployment_tasks(), VIEW_CONFIGURATIONS));
		store.add(new ListViewModel(AppGlobal.getConstants().software_repository(), SOFTWARE_REPOSITORY ));
		store.add(new ListViewModel(AppGlobal.getConstants().script_repository(), SCRIPT_REPOSITORY));

		list.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
		list.setStore(store);
		list.addListener(Events.Select, dataListListener);
		
		return list;
	}
	
	public void refresh()
	{
		if(_content instanceof Refreshable)
			((Refreshable)_content).refresh();
	}
	
    protected void onRender(Element parent, int index)
    {
        super.onRender(parent, index);
        
        if(_content == null)
        {
        	// Selects the first entry and fires Select by hand with index 0 set, because the
        	// listener reads the index from the event; this takes the same runAsync path as a
        	// click.
        	_menus.getSelectionModel().select(0, false);
        	final ListViewEvent<ListViewModel> event = new ListViewEvent<ListViewModel>(_menus);
        	event.setIndex(0);
        	_menus.fireEvent(Events.Select,event);
        }
    }
	

}
