/*
 * A restrictions tab with a collapsible menu of five restriction kinds on the west and a content
 * area in the center that shows the panel for the chosen kind. Selecting a menu entry loads code
 * through GWT.runAsync, then hands the entry's value to show(String). That method builds the
 * matching panel, swaps it into the center with show(ContentPanel), and then calls its loadData.
 * On first render with nothing shown, the first entry is selected and a Select event is fired by
 * hand so that a panel appears at once. refresh is passed on to the current panel only when that
 * panel is Refreshable.
 */
package com.allarel.web.client.restrictions;

import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.task.DeployModel;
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

public class RestrictionsTabPanel extends LayoutContainer implements Refreshable {
	private ListView<ListViewModel> _menus;
	private LayoutContainer _content;
	/**
	 * Reused every time a panel is swapped into the center. Its margins are set once in the
	 * constructor.
	 */
	private BorderLayoutData _centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
	

	public RestrictionsTabPanel() {
		setLayout(new BorderLayout());

		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 200);
		westData.setSplit(true);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(5));
		
		_centerData.setMargins(new Margins(0,5,5,0));

		// Only the menu is added here; the center region stays empty until show(ContentPanel)
		// runs, at the latest from onRender.
		add(createMenuPanel(),westData);
	}

	private ListView<ListViewModel> createMenuList(){
		
		Listener<ListViewEvent> dataListListener = new Listener<ListViewEvent>()
		{
			@Override
			public void handleEvent(final ListViewEvent event)
			{
				// Selection handling runs inside a runAsync callback. If loading fails,
				// AppGlobal.showBroken is called and no panel changes.
				GWT.runAsync(new RunAsyncCallback(){
					@Override
					public void onFailure(Throwable reason)
					{
						AppGlobal.showBroken();
					}
	
					@Override
					public void onSuccess()
					{
						ListView list = event.getListView();

						// The event's index picks the model from the list's store; its value is
						// one of the DeployModel constants that show(String) compares against.
						ListViewModel selectModel = (ListViewModel) list.getStore()
								.getAt(event.getIndex());
						
						show(selectModel.getValue());
					}
	
				});
			}
	
		};
		
		
		ListView<ListViewModel> listView = new ListView<ListViewModel>();
		listView.setBorders(false);
		ListStore<ListViewModel> store = new ListStore<ListViewModel>();
		// Each entry passes the same constant as both arguments, so the shown text and the value
		// given to show(String) are equal. Store order is program, registry, USB, CD-ROM, floppy,
		// so index 0 is the program restriction.
		store.add(new ListViewModel(DeployModel.PROGRAME_RESTRICTION
				,DeployModel.PROGRAME_RESTRICTION));
		store.add(new ListViewModel(DeployModel.REGISTRY_RESTRICTION
				,DeployModel.REGISTRY_RESTRICTION));
		store.add(new ListViewModel(DeployModel.USB_RESTRICTION
				,DeployModel.USB_RESTRICTION));
		store.add(new ListViewModel(DeployModel.CDROM_RESTRICTION
				,DeployModel.CDROM_RESTRICTION));
		store.add(new ListViewModel(DeployModel.FLOPPY_RESTRICTION
				,DeployModel.FLOPPY_RESTRICTION));

		
		listView.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
		listView.setStore(store);
		listView.addListener(Events.Select, dataListListener);
		
		return listView;
	}
	
	private ContentPanel createMenuPanel(){
		
		ContentPanel panel = new ContentPanel();
		
		panel.setHeadingHtml(AppGlobal.getConstants().menu());
		_menus = createMenuList();
		UIUtils.attachHelp(panel.getHeader(), "doc/help/restrictions/menu.html");
		panel.add(_menus);
		return panel;
	}
	
	/**
	 * Compares id with the five DeployModel constants. A null or unmatched id takes no branch and
	 * leaves the current panel in place. Each branch adds and lays out the new panel before
	 * calling its loadData.
	 */
	public void show( String id ) {
		if (DeployModel.PROGRAME_RESTRICTION.equals(id)) {
			RestrictionProgramPanel panel = new RestrictionProgramPanel();
			show(panel);
			panel.loadData();
		} else if (DeployModel.USB_RESTRICTION.equals(id)) {
			RestrictionUSBPanel rusbp = new RestrictionUSBPanel();
			show(rusbp);
			rusbp.loadData();
		} else if (DeployModel.CDROM_RESTRICTION.equals(id)) {
			RestrictionCDRomPanel rcdrp = new RestrictionCDRomPanel();
			show(rcdrp);
			rcdrp.loadData();
		} else if (DeployModel.FLOPPY_RESTRICTION.equals(id)) {
			RestrictionFloppyPanel rfp = new RestrictionFloppyPanel();
			show(rfp);
			rfp.loadData();
		} else if (DeployModel.REGISTRY_RESTRICTION.equals(id)) {
			RestrictionRegistryPanel rrp = new RestrictionRegistryPanel();
			show(rrp);
			rrp.loadData();
		}
	}
	
	/**
	 * Removes the previous panel, stores the new one, and adds it to the center region before
	 * calling layout. Passing null clears the center.
	 */
	private void show( ContentPanel panel ) {
		if ( _content != null ) {
			remove(_content);
		}
		_content = panel;
		if ( _content != null ) {
			add(_content,_centerData);
		}
		layout();
	}
	
	@Override
	public void refresh() {
		// A null panel, or one that is not Refreshable, is ignored.
		if ( _content instanceof Refreshable ) {
			((Refreshable)_content).refresh();
		}
	}
	
	@Override
	protected void onRender( Element parent, int index ) {
		super.onRender(parent, index);
		// Runs only when no panel has been shown yet. select(0, false) replaces any selection with
		// the first entry. The hand-built event carries index 0, so the listener reads the program
		// restriction entry and shows its panel.
		if ( _content == null ) { 
			_menus.getSelectionModel().select(0, false);
			ListViewEvent<ListViewModel> e = new ListViewEvent<ListViewModel>(_menus);
			e.setIndex(0);
			_menus.fireEvent(Events.Select, e);
		}
	}
}
