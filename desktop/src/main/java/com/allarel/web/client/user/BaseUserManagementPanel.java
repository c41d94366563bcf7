/*
 * Shows a paged grid of users with add and remove toolbar buttons and per-row edit and delete
 * actions, leaving the grid, the edit window and the data proxy to subclasses. The constructor
 * builds the toolbar, then init creates the paging toolbar, then createGrid runs. createGrid must
 * assign _grid and bind its loader to _usersGridPagingToolBar, because removal and loadData go
 * through them. Every removal path ends in removeUser, which sends the remaining users to the
 * remote removeUsers service and refreshes the page on a true result.
 */
package com.allarel.web.client.user;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.PeriodField;
import com.common.client.ui.UIUtils;
import com.allarel.user.User;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseUserManagementPanel extends ContentPanel {

	protected Grid<BeanModel> _grid;

	protected PagingToolBar _usersGridPagingToolBar;

	public BaseUserManagementPanel() {
		setHeaderVisible(false);
		setLayout(new FitLayout());
		// The toolbar's listeners read _grid only when clicked, so it can be built before the grid
		// exists.
		setTopComponent(createToolBar());
		setScrollMode(Style.Scroll.AUTO);
		// init must come before createGrid, since the subclass grid binds its loader to the paging
		// toolbar created here.
		init();
		createGrid();
	}

	private void init() {
		_usersGridPagingToolBar = new PagingToolBar(AppGlobal.PAGE_LIMIT);
		UIUtils.setRefreshButtonText(_usersGridPagingToolBar);
		// Inserts before the last two toolbar items. With 10 items the separator goes to index 8
		// and the count becomes 11. The PeriodField below then goes to index 9, right after the
		// separator.
		_usersGridPagingToolBar.insert(new SeparatorToolItem(), _usersGridPagingToolBar.getItemCount() - 2);

		_usersGridPagingToolBar.insert(new PeriodField() {

			@Override
			public void doExecuteSchedule() {
				// Each scheduled run of the PeriodField reloads the current page.
				_usersGridPagingToolBar.refresh();
			}

		}, _usersGridPagingToolBar.getItemCount() - 2);

	}

	protected ToolBar createToolBar() {
		ToolBar toolBar = new ToolBar();

		Button addItem = new Button(AppGlobal.getConstants().add());
		addItem.setIconStyle("icon-add");
		addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {

			public void componentSelected(ButtonEvent ce) {
				// true with a null user opens an empty form for a new user.
				showUserEditingPanelWindow(true, null);
			}

		});
		toolBar.add(addItem);

		Button removeItem = new Button(AppGlobal.getConstants().remove());
		removeItem.setIconStyle("icon-delete");
		// The confirmation listener is built once and shared by every click of the remove button.
		final Listener<MessageBoxEvent> removeUsersListener = getRemoveUsersListener();
		removeItem.addSelectionListener(new SelectionListener<ButtonEvent>() {

			public void componentSelected(ButtonEvent event) {
				// With nothing selected, no confirmation is shown.
				if (_grid.getSelectionModel().getSelectedItems().size() == 0) {
					return;
				}

				MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
						removeUsersListener);

			}

		});
		toolBar.add(removeItem);

		// Without full functionality both add and remove are disabled; edit is limited separately
		// in createUserEditRowAction.
		addItem.setEnabled(ClientState.getInstance().isFullyFunctional());
		removeItem.setEnabled(ClientState.getInstance().isFullyFunctional());

		return toolBar;
	}

	protected abstract void createGrid();

	protected abstract void showUserEditingPanelWindow(boolean addUser, User user);

	protected abstract RpcProxy<PagingLoadResult<User>> createProxy();

	protected RowAction createUserEditRowAction() {
		RowAction editAction = new RowAction("./img/task/icon_edit.gif") {

			@Override
			public void onClick(GridEvent be) {
				// The clicked row index picks the BeanModel from the grid's store, and its bean is
				// the User shown in that row.
				BeanModel bm = (BeanModel) be.getGrid().getStore().getAt(be.getRowIndex());
				User user = (User) bm.getBean();

				// Without a full license only the root user may be edited
				if (!ClientState.getInstance().isFullyFunctional() && user.getRole() != 0) {
					MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages()
							.only_one_user_is_allowed_in_free_edition(), null);
					return;
				} 
				showUserEditingPanelWindow(false, user);
			}
		};

		return editAction;
	}

	protected RowAction createUserGridDeleteAction() {
		RowAction deleteAction = new RowAction("./img/task/delete.gif") {

			@Override
			public void onClick(GridEvent be) {
				final BeanModel bm = (BeanModel) be.getGrid().getStore().getAt(be.getRowIndex());

				// Root users are rejected before any confirmation is shown.
				if (((User) bm.getBean()).getRole() == User.ROLE_ROOT) {
					MessageBox.alert(AppGlobal.getConstants().warning(), "Built-in user \"admin\" cannot be removed.",
							null);
					return;
				}

				// The listener keeps the clicked row's model in bm and removes that single user
				// only if the "yes" button was pressed.
				Listener<MessageBoxEvent> removeUserListener = new Listener<MessageBoxEvent>() {
					public void handleEvent(MessageBoxEvent ce) {
						Button btn = ce.getButtonClicked();
						if ("yes".equals(btn.getItemId())) {
							User user = (User) bm.getBean();
							List<User> users = new ArrayList<User>();
							users.add(user);
							removeUser(users);
						}
					}
				};

				MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
						removeUserListener);
			}
		};

		return deleteAction;
	}

	private Listener<MessageBoxEvent> getRemoveUsersListener() {
		return new Listener<MessageBoxEvent>() {
			public void handleEvent(MessageBoxEvent event) {
				Button btn = event.getButtonClicked();

				// Each selected root user is skipped with its own alert while the others are
				// collected. removeUser is called even when nothing is left, and it returns early
				// in that case.
				if ("yes".equals(btn.getItemId())) {
					List<BeanModel> beanModelList = _grid.getSelectionModel().getSelectedItems();
					List<User> userList = new ArrayList<User>();

					for (BeanModel userBean : beanModelList) {
						User um = (User) userBean.getBean();
						if (um.getRole() == User.ROLE_ROOT) {
							MessageBox.alert(AppGlobal.getConstants().warning(),
									"Built-in user \"admin\" cannot be removed.", null);
							continue;
						}
						userList.add(um);
					}
					removeUser(userList);
				}
			}
		};
	}

	/**
	 * Changes the caller's list by dropping users named "admin" through the iterator, which allows
	 * removal while looping. It sends nothing if the list ends up empty. Otherwise it calls the
	 * service, refreshes on true and alerts on false.
	 */
	protected void removeUser(List<User> users) {
		Iterator<User> it = users.iterator();

		while (it.hasNext()) {
			User user = it.next();
			if ("admin".equals(user.getName())) {
				it.remove();
			}
		}

		if (users.size() == 0) {
			return;
		}

		ServiceProvider.getInstance().getMainService().removeUsers(users, new LogoutCallback<Boolean>() {

			@Override
			public void doSuccess(Boolean aBoolean) {
				if (aBoolean) {
					_usersGridPagingToolBar.refresh();
				} else {
					MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getConstants()
							.failed_to_remove(), null);
				}
			}

		});
	}

	public void loadData() {
		// first() loads page one through the loader that createGrid bound to the toolbar.
		_usersGridPagingToolBar.first();
	}

	protected GridCellRenderer<BeanModel> createRoleRenderer() {
		return new GridCellRenderer<BeanModel>() {

			public Object render(BeanModel beanModel, String property, ColumnData columnData, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				// Maps the role number to a label. Root gets the fixed text "Root", and any other
				// value gets the "unknown" label.
				User user = (User) beanModel.getBean();
				if (user.getRole() == User.ROLE_ROOT) {
					return "Root";
				} else if (user.getRole() == User.ROLE_ADMIN) {
					return AppGlobal.getConstants().administrator();
				} else if (user.getRole() == User.ROLE_TECHNICIAN) {
					return AppGlobal.getConstants().technician();
				} else if (user.getRole() == User.ROLE_ENDUSER) {
					return AppGlobal.getConstants().end_user();
				} else {
					return AppGlobal.getConstants().unknown();
				}
			}
		};
	}

}
