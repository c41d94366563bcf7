/*
 * Provides an abstract tab that lists users in a paged, server-sorted grid, with a collapsible
 * search panel on its west side. The constructor sets up the border layout and the top toolbar,
 * and the search panel and grid are only built when the panel is rendered, inside a GWT code split
 * point. Search conditions become a paging load config, which the subclass supplies, and the
 * loader then reuses that config. Row actions can fetch a user for editing in a dialog or delete
 * that user, and bulk deletion works on the checked rows; after a successful change the grid is
 * refreshed through the paging toolbar. Subclasses supply the proxy and the load config, and
 * decide whether the edit and delete columns appear.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Element;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.AdminMainTabs;
import com.fentenia.web.client.data.ModelUser;
import com.fentenia.web.client.tech.TabTicket;

import java.util.ArrayList;
import java.util.List;

public abstract class TabUserBase extends UserGridBase {

	protected UserSearchPanel searchPanel;
	protected BasePagingLoader loader;
	protected PagingToolBar pagingToolBar;

	/**
	 * Stays false until the async callback has built the loader; load() checks it because the
	 * loader does not exist before then.
	 */
	private boolean complete = false;

	private Grid<BeanModel> userGrid;

	/**
	 * Holds the dialog opened by the most recent editUser call; the edit panels' submit callbacks
	 * hide the dialog through this field.
	 */
	private ConfirmDialog confirmDialogEditUser;

	public TabUserBase() {
		setHeaderVisible(false);

		setLayout(new BorderLayout());
		setStyleName("client-panel");
		setLayoutOnChange(true);

		// getToolBar is called from the constructor, so an override runs before subclass fields
		// are initialized; if it returns null, no top component is set.
		ToolBar toolbar = getToolBar();
		if (toolbar != null) {
			setTopComponent(toolbar);
		}
	}

	@Override
	public void onRender(Element target, int index) {
		super.onRender(target, index);

		GWT.runAsync(new RunAsyncCallback() {

			@Override
			public void onFailure(Throwable reason) {
			}

			@Override
			public void onSuccess() {
				// The search panel and the grid are only created here, so searchPanel, loader and
				// pagingToolBar stay null until this callback runs.
				createWest();
				createMain();

				complete = true;
				onComplete();

				// A load() call made before setup stores "load" = "true" as component data; it is
				// replayed here once the loader exists.
				if ("true".equals(getData("load"))) {
					load();
				}
			}
		});
	}

	protected void onComplete() {
	}

	private void createWest() {
		// The west region is 193 pixels wide and collapsible, which is what collapseSearchPanel
		// toggles.
		BorderLayoutData westData = new BorderLayoutData(
				Style.LayoutRegion.WEST, 193);
		westData.setMargins(new Margins(1));
		westData.setCollapsible(true);

		// Submissions are forwarded to this tab's doSubmit, so the subclass's getPagingLoadConfig
		// shapes every search.
		searchPanel = new UserSearchPanel() {
			@Override
			public void doSubmit(UserSearchCondition condition) {
				TabUserBase.this.doSubmit(condition);
			}
		};

		String title = AppGlobal.getAppConstants().searchUser();
		searchPanel.setHeadingHtml(title);

		add(searchPanel, westData);
	}

	private void createMain() {
		BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
		centerData.setMargins(new Margins(1));

		// The proxy must exist before the loader, and the toolbar is bound to the loader, so its
		// page buttons and refresh drive this same loader; PAGE_LIMIT sets the page size.
		RpcProxy proxy = getProxy();
		loader = new BasePagingLoader(proxy, new BeanModelReader());
		pagingToolBar = new PagingToolBar(PAGE_LIMIT);
		pagingToolBar.bind(loader);
		UIUtils.setRefreshButtonText(pagingToolBar);

		// Sorting happens on the server and starts ascending on the first entry of columnNames;
		// with reuse enabled, paging and refresh keep the config installed by doSubmit.
		loader.setRemoteSort(true);
		loader.setSortDir(Style.SortDir.ASC);
		loader.setSortField(this.columnNames[0]);
		loader.setReuseLoadConfig(true);

		// Columns end up ordered as checkbox, row number, the subclass columns, then the edit icon
		// and the delete icon when each is enabled.
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		CheckBoxSelectionModel<BeanModel> selectionModel = new CheckBoxSelectionModel<BeanModel>();
		configs.add(selectionModel.getColumn());

		RowNumberer rowNumberer = new RowNumberer();
		configs.add(rowNumberer);

		List<ColumnConfig> columnConfigs = createColumnConfigs();
		configs.addAll(columnConfigs);

		RowAction actEdit = null, actDelete = null;
		if (isEditable()) {
			actEdit = new RowAction("./img/hd/icon_edit.gif") {
				// The row bean only supplies the user name; the full User is fetched from the
				// service before editing, and a null result shows the getUserFailed alert.
				public void onClick(GridEvent ge) {
					BeanModel bm = (BeanModel) ge.getGrid().getStore()
							.getAt(ge.getRowIndex());
					final ModelUser mdTech = bm.getBean();

					ServiceProvider.getInstance().getUserService().getUser(mdTech.getUserName(),
							new LogoutCallback<User>() {
								@Override
								public void onFailure(Throwable throwable) {
									AppGlobal.handleRequestException(throwable);
								}

								@Override
								public void doSuccess(User user) {
									if (user != null) {
										editUser(user);
									} else {
										AppGlobal.alert(AppGlobal
												.getAppConstants()
												.getUserFailed());
									}
								}
							});
				}
			};
			configs.add(actEdit);
		}
		if (isDeletable()) {
			actDelete = new RowAction("./img/hd/icon_delete.gif") {
				public void onClick(GridEvent ge) {
					// When demoCheck returns false the deletion stops before any check or prompt.
					if (!ClientState.getInstance().demoCheck())
						return;

					BeanModel bm = (BeanModel) ge.getGrid().getStore()
							.getAt(ge.getRowIndex());
					ModelUser mdTech = bm.getBean();
					// Users cannot delete their own account; a row counts as their own only when
					// both the customer ID and the name match the current user. For example, the
					// same name under another customer ID can still be deleted.
					if (mdTech.getUser().getCustomerID() == AppGlobal
							.getCurrentUser().getCustomerID()
							&& mdTech.getUser().getName()
									.equals(AppGlobal.getCurrentUser().getName())) {
						AppGlobal.alert(AppGlobal.getAppConstants()
								.msgDeleteYourself());
						return;
					}

					// confirm returns the user's choice synchronously, so the deletion only runs
					// after the user agrees.
					if (AppGlobal.confirm(AppGlobal.getAppConstants()
							.confirmDelete())) {
						deleteUser(mdTech.getUser());
					}
				}
			};

			configs.add(actDelete);
		}

		ColumnModel cm = new ColumnModel(configs);

		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		userGrid = new Grid<BeanModel>(store, cm);
		userGrid.setLoadMask(true);
		// The row numberer, the selection model, the check column and the row actions are each
		// registered both as a column and as a grid plugin, because the plugin side handles their
		// grid events.
		userGrid.addPlugin(rowNumberer);

		userGrid.setSelectionModel(selectionModel);
		userGrid.addPlugin(selectionModel);

		userGrid.getView().setShowDirtyCells(false);

		// createColumnConfigs must return at least seven entries, and the seventh must be a
		// CheckColumnConfig; otherwise this throws an IndexOutOfBoundsException or a
		// ClassCastException.
		CheckColumnConfig checkConfig = (CheckColumnConfig) columnConfigs.get(6);
		userGrid.addPlugin(checkConfig);

		if (actEdit != null) {
			userGrid.addPlugin(actEdit);
		}
		if (actDelete != null) {
			userGrid.addPlugin(actDelete);
		}

		// The fit layout makes the grid fill the center region, and the paging toolbar sits
		// beneath it.
		ContentPanel cp = new ContentPanel(new FitLayout());
		cp.setHeaderVisible(false);
		cp.add(userGrid);
		cp.setBottomComponent(pagingToolBar);

		add(cp, centerData);
	}

	protected abstract boolean isEditable();

	protected abstract boolean isDeletable();

	protected abstract RpcProxy getProxy();

	/**
	 * Works on the checked rows; an empty selection returns without prompting.
	 */
	protected void deleteUsers() {
		List<BeanModel> items = userGrid.getSelectionModel()
				.getSelectedItems();
		if (items.size() == 0)
			return;

		if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
			final ArrayList<User> users = new ArrayList<User>();
			for (BeanModel bm : items) {
				ModelUser md = bm.getBean();
				users.add(md.getUser());
			}

			ServiceProvider.getInstance().getUserService().deleteUsers(users,
					new LogoutCallback<String>() {
						@Override
						public void onFailure(Throwable throwable) {
							String message = throwable.getMessage();
							// The server reports an attempt to delete one's own account through
							// the message "user_delete_yourself"; every other failure goes to the
							// general handler.
							if ("user_delete_yourself".equals(message)) {
								AppGlobal.alert(AppGlobal.getAppConstants()
										.msgDeleteYourself());
							} else {
								AppGlobal.handleRequestException(throwable);
							}
						}

						@Override
						public void doSuccess(String s) {
							if ("succeed".equals(s)) {
								// The ticket tab's agents menu is reloaded only if at least one
								// deleted user is an admin or a technician.
								boolean hasAgent = false;
								for (User u : users) {
									if (u.getRole() == User.ROLE_ADMIN || u.getRole() == User.ROLE_TECHNICIAN) {
										hasAgent = true;
										break;
									}
								}
								if (hasAgent) {
									TabTicket tab = (TabTicket) ((AdminMainTabs) HelpDesk
											.getMainPanel().getMainTabs())
											.getTabPanel("ticket");
									tab.reloadAgentsMenu();
								}
								// Refreshing reloads the current page with the reused load config,
								// so the active search stays applied.
								pagingToolBar.refresh();
							} else {
								AppGlobal.alert(AppGlobal.getAppConstants()
										.deleteFailed());
							}
						}
					});
		}
	}

	protected void deleteUser(final User user) {
		if (user == null) {
			return;
		}

		ServiceProvider.getInstance().getUserService().deleteUser(user, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				// For any role other than end user, the agents menu is reloaded before the result
				// string is checked, and this is skipped when the ticket tab is not found.
				if (user.getRole() != User.ROLE_ENDUSER) {
					TabTicket tab = (TabTicket) ((AdminMainTabs) HelpDesk
							.getMainPanel().getMainTabs())
							.getTabPanel("ticket");
					if (tab != null) {
						tab.reloadAgentsMenu();
					}
				}

				if ("succeed".equals(s)) {
					TabUserBase.this.pagingToolBar.refresh();
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
				}
			}
		});
	}

	/**
	 * The panel is chosen by role: end user, admin or root, then technician. Any other role yields
	 * no panel, so no dialog opens.
	 */
	private void editUser(User user) {
		UserPanelBase up = null;
		if (user.isEndUser()) {
			up = new EndUserPanel(user) {
				@Override
				public void submitCallback(User user) {
					TabUserBase.this.pagingToolBar.refresh();
					confirmDialogEditUser.setVisible(false);
				}
			};
		} else if (user.getRole() == User.ROLE_ADMIN || user.getRole() == User.ROLE_ROOT) {
			up = new AdminUserPanel(user) {
				@Override
				public void submitCallback(User user) {
					TabUserBase.this.pagingToolBar.refresh();
					confirmDialogEditUser.setVisible(false);
				}
			};
		} else if (user.getRole() == User.ROLE_TECHNICIAN) {
			up = new UserPanel(user) {
				@Override
				public void submitCallback(User user) {
					TabUserBase.this.pagingToolBar.refresh();
					confirmDialogEditUser.setVisible(false);
				}
			};
		}

		if (up != null) {
			final UserPanelBase userPanel = up;

			LayoutContainer c = new LayoutContainer();
			c.add(userPanel);
			c.setLayoutOnChange(true);

			// OK submits the panel, and the panel's submitCallback then refreshes the grid and
			// hides this dialog.
			confirmDialogEditUser = new ConfirmDialog(c, true) {
				@Override
				public void doOk() {
					userPanel.doSubmit();
				}
			};

			confirmDialogEditUser
					.setHeadingHtml(user == null ? AppGlobal.getAppConstants()
							.txtAddUser() : AppGlobal.getAppConstants()
							.editProfile());

			// Technicians get a fixed 700×560 dialog whose content always scrolls; other roles get
			// a 700-pixel width with automatic height.
			if (user.getRole() == User.ROLE_TECHNICIAN) {
				c.setScrollMode(Style.Scroll.ALWAYS);
				confirmDialogEditUser.setAutoSize(false);
				confirmDialogEditUser.setLayout(new FitLayout());
				confirmDialogEditUser.setSize(700, 560);
			} else {
				confirmDialogEditUser.setAutoWidth(false);
				confirmDialogEditUser.setWidth(700);
			}

			confirmDialogEditUser.show();
		}
	}

	/**
	 * Toggles the west search panel rather than running a search.
	 */
	protected void searchUser() {
		collapseSearchPanel(false);
	}

	protected ToolBar getToolBar() {
		return new ToolBar();
	}

	protected Button getItemSearch() {
		Button itemSearch = new Button(AppGlobal.getAppConstants().txtSearch(),
				new SelectionListener<ButtonEvent>() {
					public void componentSelected(ButtonEvent event) {
						searchUser();
					}
				});
		itemSearch.setIconStyle("icon-btn-search");

		return itemSearch;
	}

	protected String getDialogHeading() {
		return AppGlobal.getAppConstants().txtAddUser();
	}

	/**
	 * Replaces the loader's config with one built from the condition; because the config is
	 * reused, later paging and refreshes keep these criteria.
	 */
	protected void doSubmit(UserSearchCondition condition) {
		BasePagingLoadConfig config = getPagingLoadConfig(condition);
		loader.useLoadConfig(config);
		loader.load();
	}

	protected abstract BasePagingLoadConfig getPagingLoadConfig(
			UserSearchCondition condition);

	/**
	 * When forceCollapse is true the panel always collapses; when it is false the panel toggles,
	 * collapsing if expanded and expanding if collapsed.
	 */
	public void collapseSearchPanel(boolean forceCollapse) {
		BorderLayout layout = (BorderLayout) getLayout();
		if (forceCollapse) {
			layout.collapse(Style.LayoutRegion.WEST);
		} else {
			if (searchPanel.isExpanded()) {
				layout.collapse(Style.LayoutRegion.WEST);
			} else {
				layout.expand(Style.LayoutRegion.WEST);
			}
		}
	}

	/**
	 * Before setup, the request is recorded and replayed by the render callback; after setup, it
	 * loads with the current config.
	 */
	public void load() {
		if (!complete) {
			setData("load", "true");
		} else {
			loader.load();
		}
	}
}
