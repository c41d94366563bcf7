/*
 * Supplies the concrete user grid and the add/modify dialog for user management. createGrid wires
 * a paging loader whose proxy pulls users from the main service and shows name, email, a customer
 * link, role, and row edit and delete actions, then binds the paging toolbar.
 * showUserEditingPanelWindow opens a modal window with a UserEditingPanel. On OK it validates the
 * form and calls addUser or modifyUser, and a true result hides the window and refreshes the
 * toolbar to reload the grid.
 */
package com.allarel.web.client.user;

import com.common.client.data.Customer;
import com.common.client.ui.LogoutCallback;
import com.allarel.user.User;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.CustomerDetailsPanel;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.HyperlinkColumnConfig;
import com.allarel.web.client.MainServiceAsync;
import com.allarel.web.client.RowAction;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.CustomerConfig;
import com.allarel.web.common.ProxyInfo;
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
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.CheckBoxSelectionModel;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class UserManagementPanel extends BaseUserManagementPanel {

    /**
     * isAddUser picks the heading and which service call OK makes. user prefills the form and, for
     * a modify, is sent unchanged as the original record.
     */
    protected void showUserEditingPanelWindow(final boolean isAddUser, final User user) {
        final Window w = new Window();
        w.setLayout(new FitLayout());
		final UserEditingPanel userPanel = new UserEditingPanel(isAddUser, user);
		if(isAddUser) {
			w.setHeadingHtml(AppGlobal.getConstants().add_user());
		} else {
			w.setHeadingHtml(AppGlobal.getConstants().modify_user());
		}
		w.add(userPanel);
		w.setSize(400, 400);
		w.setModal(true);
		Button okBtn = new Button(AppGlobal.getConstants().ok());
		okBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {
			public void handleClickEvent(ButtonEvent event) {
				// An invalid form does nothing, and the window stays open so the input can be
				// corrected.
				if (userPanel.validate()) {
					if (isAddUser) {
						MainServiceAsync msa = ServiceProvider.getInstance().getMainService();
						msa.addUser(userPanel.getUser(), new LogoutCallback<Boolean>() {
							@Override
							public void doFailure(Throwable throwable) {
								String message = throwable.getMessage();
								// Only a failure whose message is exactly exist is shown as user
								// exists. Any other failure, including one with a null message, is
								// shown as the license message.
								if("exist".equals(message)) {
									MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().user_exists(), null);
								} else {
									MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().new_user_is_not_allowed_under_current_license(), null);									
								}
	            }

	            public void doSuccess(Boolean aBoolean) {
									if(aBoolean) {
										w.hide();
										// Refreshing the toolbar reloads the current page through
										// its bound loader, so the new user appears.
										_usersGridPagingToolBar.refresh();
									} else {
										MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().failed_to_add(), null);
									}
	            }
	        });
					} else {
						MainServiceAsync msa = ServiceProvider.getInstance().getMainService();
						// Sends both the original user and the one rebuilt from the form. Unlike
						// the add branch, this does not override doFailure.
						msa.modifyUser(user, userPanel.getUser(), new LogoutCallback<Boolean>() {
							@Override
							public void doSuccess(Boolean aBoolean) {
								if(aBoolean) {
									w.hide();
									_usersGridPagingToolBar.refresh();
								} else {
									MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().failed_to_update(), null);
								}
							}
						});
					}
				}
			}
		});
		w.addButton(okBtn);
		// Cancel only hides the window and makes no service call.
		w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				w.hide();
			}
		}));
		w.setButtonAlign(Style.HorizontalAlignment.CENTER);
		w.show();
	}

    protected RpcProxy<PagingLoadResult<User>> createProxy() {
        return new RpcProxy<PagingLoadResult<User>>() {
            // GXT passes the paging state as an untyped object, so it is cast to PagingLoadConfig
            // for getUsers. Only success is forwarded to the loader's callback, so nothing here
            // calls its onFailure.
            public void load(Object loadConfig, AsyncCallback<PagingLoadResult<User>> callback) {
                ServiceProvider.getInstance().getMainService().getUsers((PagingLoadConfig) loadConfig, new LogoutCallback<PagingLoadResult<User>>() {
                    public void doSuccess(PagingLoadResult<User> o) {
                        callback.onSuccess(o);
                    }
                });
            }
        };
    }

    protected void createGrid() {
        RpcProxy<PagingLoadResult<User>> proxy = createProxy();
        // BeanModelReader wraps each User in a BeanModel, which is why the store, renderer and
        // link handler work with BeanModel and call getBean.
        BasePagingLoader<PagingLoadResult<ModelData>> loader = new BasePagingLoader<PagingLoadResult<ModelData>>(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

        CheckBoxSelectionModel<BeanModel> selectionMode = new CheckBoxSelectionModel<BeanModel>();
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The checkbox column comes from the selection model, which is also set on the grid and
        // added as a plugin below.
        configs.add(selectionMode.getColumn());
        configs.add(new ColumnConfig("name", AppGlobal.getConstants().user_name(), 150));
        configs.add(new ColumnConfig("primaryEmailAccount", AppGlobal.getConstants().email(), 150));

        HyperlinkColumnConfig customerColumn = new HyperlinkColumnConfig("customer", AppGlobal.getConstants().customer(), 100) {
            protected void init() {
                setRenderer(new GridCellRenderer<BeanModel>() {
                    public String render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
                                         ListStore<BeanModel> listStore, Grid<BeanModel> grid) {
                        User user = model.getBean();
						// A customer ID of 0 renders an empty cell, so there is no link to click.
						if(user.getCustomerID() == 0) {
							return "";
						}
                        // The customer name is HTML-escaped because it goes into raw markup;
                        // String.valueOf turns a null name into the text null.
                        return "<a class='" + _linkID + "' href='javascript:void(0)'> " + SafeHtmlUtils.htmlEscape(String.valueOf(user.getCustomerName())) + "</a>";
                    }
                });
            }

            public void linkClicked(GridEvent event) {
                // Takes the clicked row's User and fetches its full customer record before opening
                // the details window.
                BeanModel bm = (BeanModel) event.getGrid().getStore().getAt(event.getRowIndex());
                User user = bm.getBean();
                ServiceProvider.getInstance().getMainService().getCustomer(user.getCustomerID(), new LogoutCallback<Customer>() {
                    public void doSuccess(Customer customer) {
                        final Window w = new Window();
                        w.setWidth(500);
                        w.setAutoHeight(true);
                        w.setModal(true);
                        w.setHeadingHtml(AppGlobal.getConstants().customer_details());
                        w.setLayout(new FitLayout());
                        // The cast assumes the service returns a DesktopCustomer. A missing config
                        // leaves proxy null, and that null is passed to the details panel.
                        DesktopCustomer c = (DesktopCustomer) customer;
                        CustomerConfig config = c.getConfig();
                        ProxyInfo proxy = null;
                        if (config != null) {
                            proxy = config.getProxy();
                        }
                        w.add(new CustomerDetailsPanel(customer, proxy));
                        w.show();
                    }
                });
            }
        };
        configs.add(customerColumn);

        ColumnConfig roleColumn = new ColumnConfig("role", AppGlobal.getConstants().role(), 100);
        roleColumn.setRenderer(createRoleRenderer());
        configs.add(roleColumn);


        RowAction editAction = createUserEditRowAction();
        RowAction deleteAction = createUserGridDeleteAction();
        configs.add(editAction);
        configs.add(deleteAction);

        // Built after the edit and delete actions are added: the ColumnModel copies the list.
        ColumnModel columnModel = new ColumnModel(configs);

        // Binding lets the toolbar drive the loader, which the refresh calls in the edit dialog
        // rely on.
        _usersGridPagingToolBar.bind(loader);
        _grid = new Grid<BeanModel>(store, columnModel);
        _grid.setSelectionModel(selectionMode);
        // The selection model, customer link and row actions are each registered as grid plugins
        // so they receive grid events.
        _grid.addPlugin(selectionMode);
        _grid.addPlugin(customerColumn);
        _grid.addPlugin(editAction);
        _grid.addPlugin(deleteAction);


        _grid.setLoadMask(true);
        // The name column takes up any remaining width.
        _grid.setAutoExpandColumn("name");
        add(_grid);
        setBottomComponent(_usersGridPagingToolBar);
    }
}
