/*
 * Shows a paged, server-sorted grid of one customer's users, with edit and delete actions on each
 * row. The constructor wires the RpcProxy from getProxy into a BasePagingLoader. That loader is
 * bound to both the paging toolbar and the grid store, and the proxy stamps the roles, group and
 * customerID filters onto each request before it calls the user service. customerID starts at -1
 * and should be set through setCustomerID before load(), because user loads, group loads and
 * reply-email lookups all read it at request time. Editing opens a role-specific panel in
 * confirmDialogEdit, and a successful edit or delete refreshes the toolbar, which reloads the
 * current page.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.CheckColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AdminUserPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.EndUserPanel;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.comm.UserGridBase;
import com.fentenia.web.client.comm.UserPanel;
import com.fentenia.web.client.comm.UserPanelBase;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerUserPanel extends UserGridBase {
    protected BasePagingLoader loader;
    protected PagingToolBar pagingToolBar;
    /**
     * Stays -1 until setCustomerID is called, and is sent as a string in each request's
     * properties, so a load made before then sends "-1".
     */
    private long customerID = -1;

    /**
     * Replaced on every editUser call; the panels' submit callbacks hide the dialog through this
     * field, so they close whichever dialog was opened last.
     */
    protected ConfirmDialog confirmDialogEdit;

    public CustomerUserPanel() {
        this.setHeaderVisible(false);
        this.setLayout(new FitLayout());
        // getProxy is overridable and is called here in the constructor, so an override in a
        // subclass runs before that subclass's own field initializers.
        RpcProxy proxy = getProxy();
        loader = new BasePagingLoader(proxy, new BeanModelReader());
        pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        pagingToolBar.bind(loader);
        UIUtils.setRefreshButtonText(pagingToolBar);
        // Sorting is done by the server: clicking a column header reloads through the proxy with
        // the new sort field instead of sorting the loaded page in place.
        loader.setRemoteSort(true);
        //default sort on the first column
        loader.setSortDir(Style.SortDir.ASC);
        // columnNames is inherited from UserGridBase; its first entry becomes the initial sort
        // field sent with each request.
        loader.setSortField(columnNames[0]);
        //create grid
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        //add row number column
        RowNumberer rowNumberer = new RowNumberer();
        // The same RowNumberer instance is also registered as a grid plugin further down so it can
        // render the numbers in this column.
        configs.add(rowNumberer);
        List<ColumnConfig> columnConfigs = createColumnConfigs();
        configs.addAll(columnConfigs);
        //add action column
        //edit
        RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final ModelUser mdUser = (ModelUser) bm.getBean();
                // End users are edited at once. Other roles first fetch their reply emails, attach
                // them to the user and then open the editor. A null list shows the get-user-failed
                // alert, and no editor opens.
                if(mdUser.getUser().getRole() == User.ROLE_ENDUSER) {
                    editUser(mdUser.getUser());
                } else {
                    ServiceProvider.getInstance().getEmailService().getUserReplyEmails(mdUser.getUser(), new LogoutCallback<ArrayList<ReplyEmail>>() {
                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
                            if(replyEmails != null) {
                                mdUser.getUser().setReplyEmails(replyEmails);
                                editUser(mdUser.getUser());
                            } else {
                                AppGlobal.alert(AppGlobal.getAppConstants().getUserFailed());
                            }
                        }
                    });
                }
            }
        };
        configs.add(actEdit);
        //delete
        RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                final ModelUser mdUser = (ModelUser) bm.getBean();
                // Stops the logged-in user from deleting themselves; a row counts as the current
                // user only when both the customerID and the name match.
                if(mdUser.getUser().getCustomerID() == AppGlobal.getCurrentUser().getCustomerID() &&
                        mdUser.getUser().getName().equals(AppGlobal.getCurrentUser().getName())) {
                    AppGlobal.alert(AppGlobal.getAppConstants().msgDeleteYourself());
                    return;
                }
                // The delete request is sent only after the user accepts the confirmation.
                if(AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
                    ServiceProvider.getInstance().getUserService().deleteUser(mdUser.getUser(), new LogoutCallback<String>() {

                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        public void doSuccess(String s) {
                            // The service signals success with the exact string "succeed"; any
                            // other reply, including null, shows the delete-failed alert.
                            if("succeed".equals(s)) {
                                deleteUserCallback();
                            } else {
                                AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                            }
                        }
                    });
				}
			}
		};
		configs.add(actDelete);

		ColumnModel cm = new ColumnModel(configs);
		// The store is fed by the loader, so every load replaces the grid rows with the page that
		// the proxy returned.
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		
		final Grid<BeanModel> userGrid = new Grid<BeanModel>(store, cm);
		userGrid.setLoadMask(true);
		userGrid.addPlugin(rowNumberer);
		// Takes index 6 of the list from createColumnConfigs and casts it, so reordering those
		// columns would make this cast throw ClassCastException. The column is also added as a
		// plugin so it can handle clicks on its cells.
		CheckColumnConfig checkConfig = (CheckColumnConfig) columnConfigs.get(6);
		userGrid.addPlugin(checkConfig);
		userGrid.addPlugin(actEdit);
		userGrid.addPlugin(actDelete);
		userGrid.getView().setShowDirtyCells(false);
		add(userGrid);
		setBottomComponent(pagingToolBar);
	}
	
	/**
	 * Picks the edit panel by role: EndUserPanel for end users, UserPanel for technicians and
	 * AdminUserPanel for admins. Any other role returns without opening anything. The technician
	 * and admin panels load groups through getGroupProxy and reply emails for this panel's
	 * customerID, and every panel's submitCallback refreshes the grid and hides the dialog.
	 */
	protected void editUser(final User user) {
        UserPanelBase up = null;
        if(user.isEndUser()) {
            up = new EndUserPanel(user) {
                public void submitCallback(User user) {
                    editUserCallback(user);
                    confirmDialogEdit.setVisible(false);
                }
            };
        } else if (user.getRole() == User.ROLE_TECHNICIAN) {
            up = new UserPanel(user) {
                public void submitCallback(User user) {
                    editUserCallback(user);
                    confirmDialogEdit.setVisible(false);
                }

                public RpcProxy getGroupProxy() {
                    return CustomerUserPanel.this.getGroupProxy();
                }

                protected void initReplyEmails() {
                    ServiceProvider.getInstance().getEmailService().getReplyEmails(CustomerUserPanel.this.customerID, new LogoutCallback<ArrayList<ReplyEmail>>() {
                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
                            handleGetReplyEmails(replyEmails);
                        }
                    });
                }
            };
        } else if (user.getRole() == User.ROLE_ADMIN) {
            up = new AdminUserPanel(user) {
                public void submitCallback(User user) {
                    editUserCallback(user);
                    confirmDialogEdit.setVisible(false);
                }

                public RpcProxy getGroupProxy() {
                    return CustomerUserPanel.this.getGroupProxy();
                }

                protected void initReplyEmails() {
                    ServiceProvider.getInstance().getEmailService().getReplyEmails(CustomerUserPanel.this.customerID, new LogoutCallback<ArrayList<ReplyEmail>>() {
                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
                            handleGetReplyEmails(replyEmails);
                        }
                    });
                }
            };
		}
		if(up == null) return;
		// The final copy lets the anonymous dialog's doOk reach the chosen panel.
		final UserPanelBase p = up;
        LayoutContainer c = new LayoutContainer();
        c.add(p);
        // Lays the container out again whenever its children change, so content the panel adds
        // after opening is displayed.
        c.setLayoutOnChange(true);
        confirmDialogEdit = new ConfirmDialog(c,true) {
            public void doOk() {
                // OK delegates to the panel's doSubmit; the submit callbacks above are what hide
                // the dialog.
                p.doSubmit();
            }
        };
        confirmDialogEdit.setHeadingHtml(AppGlobal.getAppConstants().txtEditUser());
		// Technicians get a fixed 700x560 dialog with a fit layout and vertical scrolling of its
		// content. The other roles get a width of 700 and their natural height.
		if (user.getRole() == User.ROLE_TECHNICIAN) {
            c.setScrollMode(Style.Scroll.AUTOY);
            confirmDialogEdit.setAutoWidth(false);
            confirmDialogEdit.setLayout(new FitLayout());
            confirmDialogEdit.setSize(700, 560);
        } else {
            confirmDialogEdit.setAutoWidth(false);
            confirmDialogEdit.setWidth(700);
        }
		confirmDialogEdit.show();
	}
	
	protected void editUserCallback(User user) {
		// Refreshing reloads the current page through the loader, so the edited row shows the
		// values the server saved.
		this.pagingToolBar.refresh();
    }

    protected void deleteUserCallback() {
		this.pagingToolBar.refresh();
    }
	/**
	 * Copies customerID into the load config's properties, then asks the main service for groups;
	 * the technician and admin edit panels use this proxy. Being final, it cannot be overridden by
	 * subclasses.
	 */
	final RpcProxy getGroupProxy() {
        return new RpcProxy() {
            protected void load(Object o, AsyncCallback asyncCallback) {
                BasePagingLoadConfig c = (BasePagingLoadConfig) o;
                Map<String, Object> props = c.getProperties();
                // Reuses the existing map when there is one, so other keys already on the config
                // are kept.
                if(props == null) props = new HashMap<String, Object>();
                props.put("customerID", customerID + "");
                c.setProperties(props);
                ServiceProvider.getInstance().getMainService().getGroups(c, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };
    }
	
	/**
	 * For every load, including paging, sorting and toolbar refreshes, this overwrites roles with
	 * "1,2,3", group with "-1" and customerID with the current value, then calls getUsers. The
	 * result reaches the loader through AppGlobal.getAsyncCallback. customerID is read at call
	 * time, so a later setCustomerID takes effect on the next reload.
	 */
	protected RpcProxy getProxy() {
        return new RpcProxy() {
            protected void load(Object o, AsyncCallback asyncCallback) {
                BasePagingLoadConfig c = (BasePagingLoadConfig) o;
                Map<String, Object> props = c.getProperties();
                if(props == null) props = new HashMap<String, Object>();
                props.put("roles", "1,2,3");
                props.put("group", "-1");
                props.put("customerID", customerID + "");
                c.setProperties(props);
                ServiceProvider.getInstance().getUserService().getUsers((BasePagingLoadConfig) o, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };
    }
	
    public BasePagingLoader getLoader() {
        return loader;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }
    /**
     * Starts a fresh first page of PAGE_LIMIT rows that keeps the loader's current sort, using a
     * new property map. For example, with customerID 42 the properties are roles "1,2,3", group
     * "-1" and customerID "42".
     */
    public void load() {
		BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
		config.setSortDir(loader.getSortDir());
		config.setSortField(loader.getSortField());
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("roles", "1,2,3");
		props.put("group", "-1");
		props.put("customerID", customerID + "");
		config.setProperties(props);
        loader.load(config);
	}
}
