/*
 * Lists groups from the main service in a grid that pages twenty rows at a time. A checkbox column
 * allows several rows to be selected, and the toolbar has add and remove buttons. Each row also
 * has edit and delete icons. The toolbar remove and the row delete both collect group IDs into a
 * list and go through deleteGroups. On "succeed", deleteGroups calls reloadGridData and then the
 * deleteGroupCallback hook. reloadGridData reloads the current page and has the ticket tab rebuild
 * its group menu. Adding and editing share addNewGroup, which leaves the submission to
 * AddGroupPanel and reloads when that panel's done() runs.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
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
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Group;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.customer.AdminMainTabs;
import com.fentenia.web.client.data.ModelGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The panel listing groups in a paged grid, with add, edit and removal actions.
 * 
 */
public class GroupPanel extends ContentPanel {

	Grid<BeanModel> groupGrid;

	PagingToolBar pagingToolBar;

	public GroupPanel() {
		setLayout(new FitLayout());
		addStyleName("group-panel");
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);

		ToolBar toolbar = new ToolBar();
		Button itemAdd = new Button(AppGlobal.getAppConstants().txtAddGroup(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				addNewGroup(null);
			}
		});
		itemAdd.setIconStyle("icon-btn-add");
		toolbar.add(itemAdd);

		Button itemDelete = new Button(AppGlobal.getAppConstants().txtRemove(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				// The selection comes from the checkbox selection model, so every ticked row is
				// removed in one call.
				List<BeanModel> sel = groupGrid.getSelectionModel().getSelectedItems();
				// With nothing selected, the button does nothing and no confirmation is shown.
				if (sel != null && sel.size() > 0) {
					if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
						ArrayList<Long> groupIDs = new ArrayList<Long>();
						for (BeanModel bm : sel) {
							ModelGroup mdGroup = (ModelGroup) bm.getBean();
							groupIDs.add(mdGroup.getGroup().getID());
						}
						deleteGroups(groupIDs);
					}
				}
			}
		});
		toolbar.add(new SeparatorToolItem());
		itemDelete.setIconStyle("icon-btn-remove");
		toolbar.add(itemDelete);

		setTopComponent(toolbar);

		RpcProxy proxy = new RpcProxy() {
			protected void load(Object config, AsyncCallback asyncCallback) {
				ServiceProvider.getInstance().getMainService().getGroups((PagingLoadConfig) config,
						AppGlobal.getAsyncCallback(asyncCallback));
			}
		};

		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
		// The first load asks for offset 0 and limit 20, which is the first page at the toolbar's
		// page size.
		loader.load(0, 20);
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		// The checkbox model has three roles: it supplies the first column, acts as the grid's
		// selection model and is added as a plugin. The checkboxes rely on all three.
		CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
		configs.add(selectionModel.getColumn());

		ColumnConfig configName = new ColumnConfig("groupName", AppGlobal.getAppConstants().labelGroupName(), 220);
		configs.add(configName);

		RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
			@Override
			public void onClick(GridEvent ge) {
				BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
				ModelGroup mdGroup = (ModelGroup) bm.getBean();
				addNewGroup(mdGroup.getGroup());
			}

		};
		configs.add(actEdit);

		RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
			@Override
			public void onClick(GridEvent ge) {
				// Confirmation is asked before the row is read. A single ID is still wrapped in a
				// list so that deleteGroups can handle it.
				if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
					BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
					ModelGroup mdGroup = (ModelGroup) bm.getBean();
					ArrayList<Long> groupIDs = new ArrayList<Long>();
					groupIDs.add(mdGroup.getGroup().getID());
					deleteGroups(groupIDs);
				}
			}

		};
		configs.add(actDelete);

		ColumnModel cm = new ColumnModel(configs);
		groupGrid = new Grid<BeanModel>(store, cm);
		groupGrid.setSelectionModel(selectionModel);
		groupGrid.addPlugin(selectionModel);
		groupGrid.addPlugin(actEdit);
		groupGrid.addPlugin(actDelete);

		add(groupGrid);

		// The toolbar is bound after the first load has started, so that load is given the
		// toolbar's page size of 20 itself.
		pagingToolBar = new PagingToolBar(20);
		pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(pagingToolBar);
		setBottomComponent(pagingToolBar);
	}

	private void deleteGroups(ArrayList<Long> groupIDs) {
		// A null or empty list returns at once, without a server call.
		if (groupIDs == null || groupIDs.size() == 0)
			return;

		ServiceProvider.getInstance().getMainService().deleteGroups(groupIDs, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(String result) {
				if ("succeed".equals(result)) {
					reloadGridData();

					// The hook runs only after a successful delete and after the grid and menu
					// reload.
					deleteGroupCallback();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			}
		});
	}

	/**
	 * Empty hook called after groups are deleted. A subclass can override it to react to the
	 * deletion.
	 */
	protected void deleteGroupCallback() {
	}

	private void reloadGridData() {
		pagingToolBar.refresh();

		// The main tabs must be an AdminMainTabs, and the "ticket" tab, when present, must be a
		// TabTicket, or the casts throw. If there is no ticket tab, the menu reload is skipped.
		TabTicket tab = (TabTicket) ((AdminMainTabs) HelpDesk.getMainPanel().getMainTabs()).getTabPanel("ticket");
		if (tab != null) {
			tab.reloadGroupMenu();
		}
	}

	private void addNewGroup(final Group group) {
		// The panel's done() reloads the grid and the ticket tab's group menu.
		final AddGroupPanel p = new AddGroupPanel(group) {

			@Override
			public void done() {
				reloadGridData();
			}
		};
		ConfirmDialog d = new ConfirmDialog(p, true) {

			@Override
			public void doOk() {
				// This local group shadows the method's parameter. It holds the form's current
				// value, which is handed to doSubmit before the dialog is hidden. The grid reload
				// is left to done().
				Group group = p.getGroup();
				p.doSubmit(group);

				setVisible(false);
			}
		};
		// A null group gives the add heading, and an existing group gives the edit heading.
		if (group == null) {
			d.setHeadingHtml(AppGlobal.getAppConstants().txtAddGroup());
		} else {
			d.setHeadingHtml(AppGlobal.getAppConstants().txtEditGroup());
		}
		d.setAutoSize(false);
		d.setWidth(360);
		d.show();
	}
}
