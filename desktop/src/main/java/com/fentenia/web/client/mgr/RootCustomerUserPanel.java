/*
 * Reuses the customer user grid to list root administrators. The overridden proxy sends each load
 * config as it is, so the filters come only from load(), which asks for role "0". The grid loads
 * itself once rendered, unlike the parent. Every edit opens a RootUserPanel, whatever the user's
 * role.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RootUserPanel;

import java.util.HashMap;
import java.util.Map;

public class RootCustomerUserPanel extends CustomerUserPanel {
    public void onRender(Element element, int index) {
        super.onRender(element, index);
        // The parent never loads by itself, so this first load runs as soon as the panel has been
        // rendered.
        load();
    }

    @Override
    protected RpcProxy getProxy() {
        // Unlike the parent proxy, this one adds no roles, group or customerID keys; whatever
        // properties the config carries are sent unchanged.
        return new RpcProxy () {
            @Override
            protected void load(Object object, AsyncCallback async) {
                ServiceProvider.getInstance().getUserService().getUsers((BasePagingLoadConfig) object, AppGlobal.getAsyncCallback(async));
            }
        };
    }


    @Override
    protected void editUser(final User user) {
        // There is no role dispatch here; every user is edited in a RootUserPanel, whose submit
        // refreshes the grid and hides this dialog.
        final RootUserPanel p = new RootUserPanel(user) {
            @Override
            public void submitCallback(User user) {
                editUserCallback(user);
                RootCustomerUserPanel.this.confirmDialogEdit.setVisible(false);
            }
        };
        confirmDialogEdit = new ConfirmDialog(p,true) {
            public void doOk() {
                p.doSubmit();
            }
        };
        confirmDialogEdit.setHeadingHtml(AppGlobal.getAppConstants().txtEditUser());
		confirmDialogEdit.setAutoWidth(false);
        confirmDialogEdit.setWidth(700);
        confirmDialogEdit.show();
    }

    @Override
    public void load() {
        // First page of 30 rows that keeps the loader's current sort. Only the roles filter is
        // set, with no group or customerID.
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, 30);
		config.setSortDir(loader.getSortDir());
		config.setSortField(loader.getSortField());
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("roles", "0");//get root admin
		config.setProperties(props);
        loader.load(config);
    }
}
