/*
 * Left-hand menu listing the task views from TaskPanel's parallel NAV_TEXTS and NAV_IDS arrays,
 * with the first entry selected at start. The parent reaches the list through getNavList and
 * places the panel using getStyleData.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;

public class TaskNavPanel extends ContentPanel {
	private ListView<ListViewModel> _navList;

	public TaskNavPanel() {
		super();
		_navList=new  ListView<ListViewModel>();
		setHeadingHtml(AppGlobal
				.getConstants().menu());
		createNavList();
	}

	private void createNavList() {
		_navList.setBorders(false);
		ListStore<ListViewModel> store=new ListStore<ListViewModel>();
		
		// Texts and ids are paired by index, so NAV_IDS must be at least as long as NAV_TEXTS.
		for (int i = 0; i < TaskPanel.NAV_TEXTS.length; i++) {
			store.add(new ListViewModel(TaskPanel.NAV_TEXTS[i],TaskPanel.NAV_IDS[i]));
		}
		_navList.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
		_navList.setStore(store);
		_navList.getSelectionModel().select(0, false);
		add(_navList);
	}
	
	public ListView<ListViewModel> getNavList(){
		return _navList;
	}

	/**
	 * Places the panel in the west region, 200 pixels wide with 5-pixel margins. It is collapsible
	 * but has no split bar.
	 */
	public static BorderLayoutData getStyleData() {
		BorderLayoutData leftData = new BorderLayoutData(Style.LayoutRegion.WEST,
				200);
		leftData.setMargins(new Margins(5));
		leftData.setCollapsible(true);
		leftData.setSplit(false);

		return leftData;
	}
}
