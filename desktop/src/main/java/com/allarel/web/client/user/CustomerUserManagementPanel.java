/*
 * Manages the users of the current customer. It loads them page by page into a checkbox grid with
 * name, email, role, edit and delete columns. It also opens a modal window to add or modify a
 * user. The OK button validates the form, then calls addUser or modifyUser on the main service. A
 * true result closes the window and refreshes the grid, and a false result shows an error.
 */
package com.allarel.web.client.user;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.allarel.user.User;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MainServiceAsync;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.listener.ClickListener;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class CustomerUserManagementPanel extends BaseUserManagementPanel {

	protected void showUserEditingPanelWindow(final boolean isAddUser, final User user) {
		// A new window and form are built on each call, so nothing carries over between edits.
		final Window w = new Window();
		w.setLayout(new FitLayout());
		final CustomerUserEditingPanel userPanel = new CustomerUserEditingPanel(isAddUser, user);

		if (isAddUser) {
			w.setHeadingHtml(AppGlobal.getConstants().add_user());
		} else {
			w.setHeadingHtml(AppGlobal.getConstants().modify_user());
		}

		w.add(userPanel);
		w.setSize(400, 400);
		w.setModal(true);

		Button okBtn = new Button(AppGlobal.getConstants().ok());
		okBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {

			@Override
			public void handleClickEvent(ButtonEvent event) {
				// If validation fails the window stays open and nothing is sent.
				if (userPanel.validate()) {
					if (isAddUser) {
						MainServiceAsync msa = ServiceProvider.getInstance().getMainService();
						msa.addUser(userPanel.getUser(), new LogoutCallback<Boolean>() {
							@Override
							public void doFailure(Throwable throwable) {
								// Server failures are told apart by message text; "exist" and
								// "exceed_users" get alerts, and other messages show nothing here.
								String message = throwable.getMessage();
								if ("exist".equals(message)) {
									MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages()
											.user_exists(), null);
								} else if ("exceed_users".equals(message)) {
									MessageBox.alert(AppGlobal.getConstants().warning(),
											AppGlobal.getMessages()
													.new_user_is_not_allowed_under_current_license(), null);
								}
							}

							@Override
							public void doSuccess(Boolean aBoolean) {
								if (aBoolean) {
									w.hide();
									_usersGridPagingToolBar.refresh();
								} else {
									MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants()
											.failed_to_add(), null);
								}
							}

						});
					} else {
						MainServiceAsync msa = ServiceProvider.getInstance().getMainService();
						// Sends both the original user and the newly built one, so the service
						// receives the old and new values together.
						msa.modifyUser(user, userPanel.getUser(), new LogoutCallback<Boolean>() {
							@Override
							public void doSuccess(Boolean aBoolean) {
								if (aBoolean) {
									w.hide();
									_usersGridPagingToolBar.refresh();
								} else {
									MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants()
											.failed_to_update(), null);
								}
							}
						});
					}
				}
			}
		});

		w.addButton(okBtn);
		w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent event) {
				w.hide();
			}
		}));
		w.setButtonAlign(Style.HorizontalAlignment.CENTER);
		w.show();
	}

	protected RpcProxy<PagingLoadResult<User>> createProxy() {
		RpcProxy<PagingLoadResult<User>> proxy = new RpcProxy<PagingLoadResult<User>>() {
			@Override
			public void load(Object loadConfig, final AsyncCallback<PagingLoadResult<User>> callback) {
				ServiceProvider.getInstance().getMainService()
						.getUsersByCustomer(ClientState.getInstance().getCurrentCustomer().getId(),
								(PagingLoadConfig) loadConfig, new LogoutCallback<PagingLoadResult<User>>() {
									@Override
									public void doSuccess(PagingLoadResult<User> o) {
										// Only a successful result is passed to the loader's
										// callback.
										callback.onSuccess(o);
									}

								});
			}
		};
		return proxy;
	}

	protected void createGrid() {
		RpcProxy<PagingLoadResult<User>> proxy = createProxy();
		// loader
		BasePagingLoader<PagingLoadResult<ModelData>> loader = new BasePagingLoader(proxy, new BeanModelReader());

		// store
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		// ColumnModel
		CheckBoxSelectionModel<BeanModel> selectionMode = new CheckBoxSelectionModel<BeanModel>();
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		// The checkbox column comes first; the same selection model is also added as a plugin
		// below so its checkboxes react to clicks.
		configs.add(selectionMode.getColumn());
		configs.add(new ColumnConfig("name", AppGlobal.getConstants().user_name(), 150));
		// Column ids name bean properties of User, read from each BeanModel.
		configs.add(new ColumnConfig("primaryEmailAccount", AppGlobal.getConstants().email(), 150));

		ColumnConfig roleColumnConfig = new ColumnConfig("role", AppGlobal.getConstants().role(), 100);
		roleColumnConfig.setRenderer(createRoleRenderer());
		configs.add(roleColumnConfig);

		// Row action
		RowAction editAction = createUserEditRowAction();
		RowAction deleteAction = createUserGridDeleteAction();
		// Row actions are added as columns here and as grid plugins below so their icons receive
		// clicks.
		configs.add(editAction);
		configs.add(deleteAction);

		ColumnModel columnModel = new ColumnModel(configs);

		// User grid
		_usersGridPagingToolBar.bind(loader);

		_grid = new Grid<BeanModel>(store, columnModel);
		_grid.setSelectionModel(selectionMode);
		_grid.addPlugin(selectionMode);
		_grid.addPlugin(editAction);
		_grid.addPlugin(deleteAction);
		_grid.setLoadMask(true);
		// The name column takes the width left over by the other columns.
		_grid.setAutoExpandColumn("name");

		add(_grid);
		setBottomComponent(_usersGridPagingToolBar);
	}

}
