/*
 * Drives a GXT user grid: the RPC proxy fetches pages of users from the user service, and every
 * load sends a paging config whose properties hold a "roles" filter, a "group" of "-1" and, for
 * searches, a "condition". The role split button and its menu items each replace the loader's
 * config with a new one at offset 0 and reload, and the split button keeps the chosen role in its
 * "roles" data so a click on its main part repeats that filter. Add, import and delete actions
 * open a ConfirmDialog whose OK calls the embedded panel's doSubmit. The panel's callback then
 * hides the dialog and refreshes pagingToolBar. The dialog fields are reassigned on every open, so
 * each callback acts on the dialog created last.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.ClientState;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AdminUserPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.EndUserPanel;
import com.fentenia.web.client.comm.TabUserBase;
import com.fentenia.web.client.comm.UserPanel;
import com.fentenia.web.client.comm.UserPanelBase;

import java.util.HashMap;
import java.util.Map;

public class TabUser extends TabUserBase {
    /**
     * The callbacks read these fields when they fire, not when the panel is built, which is why
     * each open method assigns the field before showing the dialog.
     */
    ConfirmDialog confirmDialogImportAd;
    ConfirmDialog confirmDialogImportCsv;
    protected ConfirmDialog confirmDialogAddUser;

    /**
     * Both overrides return true unconditionally, so rows in this tab are always editable and
     * deletable.
     */
    protected boolean isEditable() {
        return true;
    }

    protected boolean isDeletable() {
        return true;
    }

    /**
     * Each fetch passes the loader's config, cast to BasePagingLoadConfig, to getUsers, with the
     * grid's callback wrapped by AppGlobal.getAsyncCallback.
     */
    protected RpcProxy getProxy() {
        return new RpcProxy() {
            @Override
            protected void load(Object loadConfig, AsyncCallback callback) {
                ServiceProvider.getInstance().getUserService().getUsers((BasePagingLoadConfig) loadConfig, AppGlobal.getAsyncCallback(callback));
            }
        };
    }

    protected BasePagingLoadConfig getPagingLoadConfig(UserSearchCondition condition) {
        // Reuses the loader's last config so a new search keeps the current page size, starting again at offset 0.
        // A fresh config of offset 0 and 30 rows is built only before the first load.
        BasePagingLoadConfig config = (BasePagingLoadConfig) loader.getLastConfig();
        if (config == null) {
            config = new BasePagingLoadConfig(0, PAGE_LIMIT);
        }
        config.setOffset(0);
        // Sort direction and field are copied from the loader so a search keeps the grid's current
        // sort.
        config.setSortDir(loader.getSortDir());
        config.setSortField(loader.getSortField());
        // Removing the old condition first means a null condition clears an earlier search instead
        // of leaving it in place. Other properties on a reused config, such as "roles" and
        // "group", are kept, so a search stays inside the current role filter.
        config.remove("condition");
        if (condition != null) {
            Map<String, Object> props = config.getProperties();
            // If the config has no property map yet, a new one is started; otherwise the condition
            // is added to the existing map.
            if (props == null) {
                props = new HashMap<String, Object>();
            }
            props.put("condition", condition);
            config.setProperties(props);
        }
        return config;
    }

    protected ToolBar getToolBar() {
        final ToolBar toolbar = new ToolBar();

        // Clicking the main part of the split button repeats the last role filter from the
        // button's "roles" data. String.valueOf turns the stored Integer 2 into "2", the same text
        // the menu item sent. After "All" that data is null, so only "group" is sent.
        final SplitButton splitBtn = new SplitButton(AppGlobal.getAppConstants().txtAll(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // This new config carries no sort field and no search condition, so both are
                // dropped on this reload.
                BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
                Map<String, Object> props = new HashMap<String, Object>();
                if (event.getButton().getData("roles") != null) {
                    props.put("roles", String.valueOf((Object) event.getButton().getData("roles")));
                }
                props.put("group", "-1");
                config.setProperties(props);
                loader.useLoadConfig(config);
                loader.load();
            }
        });
        splitBtn.setIconStyle("icon-btn-user");
        Menu menu = new Menu();

        // Each menu item builds a fresh config, replaces the loader's last config with it and
        // reloads from offset 0, then relabels the split button with the item's text and icon.
        MenuItem itemAll = new MenuItem(AppGlobal.getAppConstants().txtAll(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("group", "-1");
                config.setProperties(props);
                loader.useLoadConfig(config);
                loader.load();
                splitBtn.setText(((MenuItem) menuEvent.getItem()).getHtml());
                splitBtn.setIconStyle("icon-btn-user");
                // Clearing the stored role makes a later click on the main button load every role.
                splitBtn.setData("roles", null);
            }
        });
        itemAll.setIconStyle("icon-btn-user");
        menu.add(itemAll);

        menu.add(new SeparatorMenuItem());

        MenuItem itemAdmin = new MenuItem(AppGlobal.getAppConstants().txtAdmin(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
                Map<String, Object> props = new HashMap<String, Object>();
                // Admins are requested as "1", technicians as "2" and end users as "3". The
                // matching int is stored on the button so the main click sends the same value.
                props.put("roles", String.valueOf(1));
                props.put("group", "-1");
                config.setProperties(props);
                loader.useLoadConfig(config);
                loader.load();
                splitBtn.setText(((MenuItem) menuEvent.getItem()).getHtml());
                splitBtn.setIconStyle("icon-btn-tech");
                splitBtn.setData("roles", 1);
            }
        });
        itemAdmin.setIconStyle("icon-btn-tech");
        menu.add(itemAdmin);

        MenuItem itemTechnicians = new MenuItem(AppGlobal.getAppConstants().labelTechnician(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("roles", String.valueOf(2));
                props.put("group", "-1");
                config.setProperties(props);
                loader.useLoadConfig(config);
                loader.load();
                splitBtn.setText(((MenuItem) menuEvent.getItem()).getHtml());
                splitBtn.setIconStyle("icon-btn-tech");
                splitBtn.setData("roles", 2);
            }
        });
        itemTechnicians.setIconStyle("icon-btn-tech");
        menu.add(itemTechnicians);

        MenuItem itemEndUser = new MenuItem(AppGlobal.getAppConstants().txtEndUser(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent event) {
                BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("roles", String.valueOf(3));
                props.put("group", "-1");
                config.setProperties(props);
                loader.useLoadConfig(config);
                loader.load();
                splitBtn.setText(((MenuItem) event.getItem()).getHtml());
                splitBtn.setIconStyle("icon-btn-client");
                splitBtn.setData("roles", 3);
            }
        });
        itemEndUser.setIconStyle("icon-btn-client");
        menu.add(itemEndUser);

        splitBtn.setMenu(menu);
        toolbar.add(splitBtn);

        toolbar.add(new SeparatorToolItem());

        toolbar.add(getItemAdd());

        toolbar.add(new SeparatorToolItem());

        toolbar.add(getItemSearch());

        // The import button is added only when user import is enabled and the signed-in user is an
        // admin.
        if (ClientState.getInstance().userImportEnabled() && ClientState.getInstance().isAdmin()) {
            final Button btnImport = new Button(AppGlobal.getAppConstants().bulkImport());
            btnImport.setIconStyle("icon-btn-bulk-import");
            Menu importMenu = new Menu();
            MenuItem itemCsv = new MenuItem(AppGlobal.getAppConstants().importFromCsv(), new SelectionListener<MenuEvent>() {
                public void componentSelected(MenuEvent menuEvent) {
                    bulkImportCsv();
                }
            });
            itemCsv.setIconStyle("icon-btn-csv");
            importMenu.add(itemCsv);

            // A SeparatorToolItem is used here as the divider between the two import entries.
            importMenu.add(new SeparatorToolItem());

            MenuItem itemAd = new MenuItem(AppGlobal.getAppConstants().importFromAd(), new SelectionListener<MenuEvent>() {
                public void componentSelected(MenuEvent menuEvent) {
                    bulkImportAd();
                }
            });
            itemAd.setIconStyle("icon-btn-ad");
            importMenu.add(itemAd);

            btnImport.setMenu(importMenu);

            toolbar.add(new SeparatorToolItem());

            toolbar.add(btnImport);
        }

        // Delete delegates to the inherited deleteUsers.
        Button btnDelete = new Button(AppGlobal.getAppConstants().txtDelete(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                deleteUsers();
            }
        });
        btnDelete.setIconStyle("icon-btn-delete");

        toolbar.add(new SeparatorToolItem());

        toolbar.add(btnDelete);

        UIUtils.attachHelp(toolbar, "doc/helpdesk/help/users.html");

        return toolbar;
    }

    /**
     * The panel is created before the dialog, but its callback reads confirmDialogImportAd only
     * when the import finishes. At that point it hides the dialog and refreshes the current page.
     */
    private void bulkImportAd() {
        final ImportUserPanelAD p = new ImportUserPanelAD() {
            protected void importCallback() {
                confirmDialogImportAd.setVisible(false);
                pagingToolBar.refresh();
            }
        };

        confirmDialogImportAd = new ConfirmDialog(p, true) {
            public void doOk() {
                // OK only submits the panel; the dialog stays open until importCallback runs.
                p.doSubmit();
            }
        };
        confirmDialogImportAd.setHeadingHtml(AppGlobal.getAppConstants().bulkImport());
        confirmDialogImportAd.setAutoWidth(false);
        confirmDialogImportAd.setWidth(420);
        confirmDialogImportAd.show();
    }

    /**
     * Works like bulkImportAd, but also attaches a help page on the CSV format and uses a wider
     * dialog of 570 pixels.
     */
    private void bulkImportCsv() {
        final ImportUserPanelCsv p = new ImportUserPanelCsv() {
            protected void importCallback() {
                confirmDialogImportCsv.setVisible(false);
                pagingToolBar.refresh();
            }
        };

        confirmDialogImportCsv = new ConfirmDialog(p, true) {
            public void doOk() {
                p.doSubmit();
            }
        };
        UIUtils.attachHelp(confirmDialogImportCsv, "doc/helpdesk/help/csv_format.html");
        confirmDialogImportCsv.setHeadingHtml(AppGlobal.getAppConstants().bulkImport());
        confirmDialogImportCsv.setAutoWidth(false);
        confirmDialogImportCsv.setWidth(570);
        confirmDialogImportCsv.show();
    }

    /**
     * Every entry passes a null user, so this menu always opens a form for a new user of the
     * chosen role.
     */
    protected Button getItemAdd() {
        final Button itemAdd = new Button(AppGlobal.getAppConstants().txtAddUser());
        Menu menu = new Menu();
        itemAdd.setMenu(menu);

        MenuItem miAdmin = new MenuItem(AppGlobal.getAppConstants().addAdmin(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                addUser(null, User.ROLE_ADMIN);
            }
        });
        menu.add(miAdmin);

        MenuItem miTechnician = new MenuItem(AppGlobal.getAppConstants().addTechnician(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                addUser(null, User.ROLE_TECHNICIAN);
            }
        });
        menu.add(miTechnician);

        MenuItem miEndUser = new MenuItem(AppGlobal.getAppConstants().addEndUser(), new SelectionListener<MenuEvent>() {
            public void componentSelected(MenuEvent menuEvent) {
                addUser(null, User.ROLE_ENDUSER);
            }
        });
        menu.add(miEndUser);

        itemAdd.setIconStyle("icon-btn-add-user");
        return itemAdd;
    }

    /**
     * Chooses the form from the user and the role. An existing end user always gets EndUserPanel,
     * whatever role is passed; for example, addUser(endUser, ROLE_ADMIN) opens the end-user form.
     * Otherwise the role picks the form, and a role outside the three constants leaves p null, so
     * no dialog opens.
     */
    protected void addUser(User user, int role) {
        UserPanelBase p = null;

        if (user != null && user.isEndUser()) {
            p = new EndUserPanel(user) {
                public void submitCallback(User user) {
                    // The grid is refreshed before the dialog is hidden; both steps run only after
                    // a successful submit reaches this callback.
                    pagingToolBar.refresh();
                    confirmDialogAddUser.setVisible(false);
                }
            };
        } else if (role == User.ROLE_ADMIN) {
            p = new AdminUserPanel(user) {
                public void submitCallback(User user) {
                    pagingToolBar.refresh();
                    confirmDialogAddUser.setVisible(false);
                }
            };
        } else if (role == User.ROLE_TECHNICIAN) {
            p = new UserPanel(user) {
                public void submitCallback(User user) {
                    pagingToolBar.refresh();
                    confirmDialogAddUser.setVisible(false);
                }
            };
        } else if (role == User.ROLE_ENDUSER) {
            p = new EndUserPanel(user) {
                public void submitCallback(User user) {
                    pagingToolBar.refresh();
                    confirmDialogAddUser.setVisible(false);
                }
            };
        }

        if (p != null) {
            // A final copy is needed so the anonymous dialog's doOk can call the panel.
            final UserPanelBase userPanel = p;

            final LayoutContainer container = new LayoutContainer();
            container.add((Widget) userPanel);
            // The container re-runs its layout whenever its contents change, so a panel that grows
            // or shrinks gets laid out again.
            container.setLayoutOnChange(true);

            confirmDialogAddUser = new ConfirmDialog(container, true) {
                public void doOk() {
                    userPanel.doSubmit();
                }
            };
            confirmDialogAddUser.setHeadingHtml(getDialogHeading());
            // The technician form gets a fixed 700 by 560 dialog with FitLayout and vertical
            // scrolling in the container. The other forms keep automatic height at a fixed width
            // of 700.
            if (role == User.ROLE_TECHNICIAN) {
                container.setScrollMode(Style.Scroll.AUTOY);
                confirmDialogAddUser.setAutoSize(false);
                confirmDialogAddUser.setLayout(new FitLayout());
                confirmDialogAddUser.setSize(700, 560);
            } else {
                confirmDialogAddUser.setAutoWidth(false);
                confirmDialogAddUser.setWidth(700);
            }
            confirmDialogAddUser.show();
        }
    }

    /**
     * Runs the first query: offset 0, the loader's sort, every role and group "-1". It passes the
     * config straight to loader.load instead of calling useLoadConfig first.
     */
    public void load() {
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
        config.setSortDir(loader.getSortDir());
        config.setSortField(loader.getSortField());
        Map<String, Object> props = new HashMap<String, Object>();
        // When the signed-in user's id is 0, role "0" is added to the list, so rows with that role
        // are listed too.
        if (ClientState.getInstance().getUser().getId() == 0) {
            props.put("roles", "1,2,3,0");
        } else {
            props.put("roles", "1,2,3");
        }
        props.put("group", "-1");
        config.setProperties(props);
        loader.load(config);
    }
}
