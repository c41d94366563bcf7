/*
 * Agent administration screen: a collapsible 200px navigation list on the west and a swapped
 * content panel in the center. Selecting an entry runs inside a GWT.runAsync callback, builds a
 * new panel for that entry, replaces the center and starts its data load. On first render with
 * nothing shown, the first entry is selected and its Select event fired so the agents view opens.
 * refresh forwards to the current panel when it is Refreshable.
 */
package com.allarel.web.client;

import com.common.client.ui.UIUtils;
import com.allarel.web.client.agent.GroupRulesPanel;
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

public class AgentsPanel extends LayoutContainer implements Refreshable {
	/**
	 * Each constant is both the message key passed to AppGlobal.getString and the value
	 * show(String) matches on; the group rules label is a literal instead.
	 */
	private final static String AGENTS = "agents_panel_menu_agents";
	private final static String GROUPS = "agents_panel_menu_groups";
	private final static String GROUP_RULES = "agents_panel_menu_group_rules";

	private ListView<ListViewModel> _menus;
	private LayoutContainer _content;
	/**
	 * One layout data object is reused for every panel placed in the center region.
	 */
	private BorderLayoutData _mainData = new BorderLayoutData(Style.LayoutRegion.CENTER);

	public AgentsPanel() {
		setLayout(new BorderLayout());
		BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 200);
		_mainData.setMargins(new Margins(0, 5, 5, 0));
		westData.setSplit(true);
		westData.setCollapsible(true);
		westData.setMargins(new Margins(5));

		add(createMenuPanel(), westData);
	}

	private ContentPanel createMenuPanel() {
		ContentPanel menuPanel = new ContentPanel();
		UIUtils.attachHelp(menuPanel.getHeader(), "doc/help/agents/menu.html");
		menuPanel.setHeadingHtml(AppGlobal.getConstants().agents_panel_menu_title());
		_menus = createMenuList();
		menuPanel.add(_menus);
		return menuPanel;
	}

	private ListView<ListViewModel> createMenuList() {
		Listener<ListViewEvent> dataListListener = new Listener<ListViewEvent>() {
			@Override
			public void handleEvent(final ListViewEvent event) {
				// Runs the selection inside a code-splitting callback; if that code fails to load,
				// AppGlobal.showBroken is called instead.
				GWT.runAsync(new RunAsyncCallback() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.showBroken();
					}

					@Override
					public void onSuccess() {
						ListView<ListViewModel> list = (ListView<ListViewModel>) event.getListView();
						ListViewModel selectModel = list.getStore().getAt(event.getIndex());
						show(selectModel.getValue());
					}
				});
			}
		};

		ListView<ListViewModel> navigationList = new ListView<ListViewModel>();
		navigationList.setBorders(false);
		ListStore<ListViewModel> store = new ListStore<ListViewModel>();
		store.add(new ListViewModel(AppGlobal.getString(AGENTS), AGENTS));
		store.add(new ListViewModel(AppGlobal.getString(GROUPS), GROUPS));
		store.add(new ListViewModel("Group Rules", GROUP_RULES));

		navigationList.setDisplayProperty(ListViewModel.getDefaultDisplayProperty());
		navigationList.setStore(store);
		navigationList.addListener(Events.Select, dataListListener);
		return navigationList;
	}

	/**
	 * Every selection builds a new panel and drops the old one; an unknown id changes nothing.
	 * Panels are added before loadData is called, and the agents panel must have its hidden
	 * columns set before buildUI.
	 */
	private void show(String id) {
		if (AGENTS.equals(id)) {
			AgentInfoManagementPanel aimp = new AgentInfoManagementPanel();
			aimp.addNotDisplayColumns(AgentInfoModel.COLUMN_MACHINE_TYPE);
			aimp.addNotDisplayColumns(AgentInfoModel.COLUMN_CUSTOMER);
			aimp.buildUI();
			show(aimp);
			aimp.loadData();
		} else if (GROUPS.equals(id)) {
			GroupInfoManagementPanel gimp = new GroupInfoManagementPanel();
			show(gimp);
			gimp.loadData();
		} else if (GROUP_RULES.equals(id)) {
			GroupRulesPanel panel = new GroupRulesPanel();
			show(panel);
			panel.loadData();
		}
	}

	/**
	 * Removes the old panel before adding the new one; passing null just empties the center.
	 */
	private void show(LayoutContainer panel) {
		if (_content != null) {
			remove(_content);
		}
		_content = panel;
		if (_content != null) {
			add(_content, _mainData);
		}
		layout();
	}

	/**
	 * Does nothing when no panel is shown or the panel is not Refreshable.
	 */
	public void refresh() {
		if (_content instanceof Refreshable) {
			((Refreshable) _content).refresh();
		}
	}

	@Override
	protected void onRender(Element parent, int index) {
		super.onRender(parent, index);
		// Highlights the first entry and fires the same Select event a click would, so the
		// listener opens the agents view on first display.
		if (_content == null) {
			_menus.getSelectionModel().select(0, false);
			ListViewEvent e = new ListViewEvent(_menus);
			e.setIndex(0);
			_menus.fireEvent(Events.Select, e);
		}
	}
}
