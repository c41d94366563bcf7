/*
 * Builds an administration tab that lists customers in a paged, remotely sorted grid. A
 * collapsible search panel sits on the west side, and a split center area shows the users of the
 * clicked customer next to the grid. The constructor adds only the toolbar; the search panel,
 * loader, grid and user panel are created in render, which then loads the first page and collapses
 * the search panel. Cell links and row icons open dialogs (add admin, edit, settings,
 * sub-customers) or call remote services (delete, rebuild indexes), and most successful actions
 * refresh the paging toolbar to reload the current page. The shared currentRowIndex links grid row
 * clicks to the user panel.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.LoadEvent;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.LoadListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.AdminUserPanel;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;
import com.fentenia.web.client.comm.SplitPanel;
import com.fentenia.web.client.customer.CustomerSettingsPanel;
import com.fentenia.web.client.data.ModelCustomer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabCustomer extends ContentPanel {

    /**
     * Created in createMainPanel, so it is null until render has run. It reuses its load config,
     * so a later load() or toolbar refresh repeats the last search condition and page.
     */
    private BasePagingLoader _loader;
    /**
     * Bound to _loader; calling refresh() on it reloads the current page, and most dialogs use
     * that after a successful change.
     */
    private PagingToolBar _pagingToolBar;
    /**
     * Stays null until render; collapseSearchPanel checks it before toggling.
     */
    private CustomerSearchPanel _searchPanel;
    /**
     * The secondary widget of the split panel. reloadCustomerUsers drives its loader, and its
     * load() is called after user edits, user deletes and customer deletes.
     */
    CustomerUserPanel customerUserPanel;

    /**
     * Page size for the paging toolbar and for search loads; reloadCustomerUsers uses its own
     * literal 30.
     */
    private static final int PAGE_LIMIT = 30;

    /**
     * Index of the grid row whose users are shown in customerUserPanel, or -1 when none is. It
     * lets a second click on the same row skip reloading the user list, and it is reset to -1
     * after a delete or any grid load so the next click always reloads.
     */
    private int currentRowIndex = -1;
    /**
     * Each dialog field is reassigned every time its dialog opens. The anonymous callbacks read
     * the field when they run, so they always hide the most recently opened dialog.
     */
    private ConfirmDialog confirmDialogSubCategories;

    /**
     * Package-private and read from the AdminUserPanel callback in addUserToCustomer to hide the
     * dialog after a submit.
     */
    ConfirmDialog confirmDialogAdmin;
    private ConfirmDialog confirmDialogEditCustomer;
    private ConfirmDialog confirmDialogAddCustomer;
    private ConfirmDialog confirmDialogCustomerSettings;

    
    /**
     * Only the toolbar is built here; _loader is created in render, so loadCustomers must not be
     * called before the panel is rendered.
     */
    public TabCustomer() {
        setHeaderVisible(false);
        setLayout(new BorderLayout());
        setStyleName("customer-panel");
        
        ToolBar toolbar = createToolBar();
        setTopComponent(toolbar);
    }

    @Override
    public void render(Element target, int index) {
        super.render(target, index);
        
        createSearchPanel();
        createMainPanel();
        
        loadCustomers();
        
        collapseSearchPanel(true);
    }

    /**
     * West region 193 pixels wide and collapsible. The anonymous subclass routes the panel's
     * submit to searchCustomers(condition).
     */
    private void createSearchPanel() {
        BorderLayoutData westData = new BorderLayoutData(Style.LayoutRegion.WEST, 193);
        westData.setCollapsible(true);
        westData.setMargins(new Margins(1));
        
        _searchPanel = new CustomerSearchPanel() {
            @Override
            public void doSubmit(CustomerSearchCondition condition) {
                searchCustomers(condition);
            }
        };

        add(_searchPanel, westData);
    }

    /**
     * Assembles the column model, the RPC loader, the store, the user panel and the grid, and
     * places the grid on the main side of the split panel. render ignores the returned panel.
     */
    private SplitPanel createMainPanel() {
        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        centerData.setMargins(new Margins(1));

        SplitPanel splitPanel = new SplitPanel();
        add(splitPanel, centerData);
        
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        
        // The numberer is both a column and a grid plugin (see addPlugin below); actEdit and
        // actDelete are handled the same way so they receive row events.
        RowNumberer rowNumberer = new RowNumberer();
        configs.add(rowNumberer);
        
        ColumnConfig nameConfig = new ColumnConfig("name", AppGlobal.getAppConstants().labelCustomerName(), 120);
        configs.add(nameConfig);

        ColumnConfig superConfig = new ColumnConfig("root", AppGlobal.getAppConstants().labelSuper(), 80);
        configs.add(superConfig);
        
        // Three cases: a super customer gets a clickable link that opens manageSubCategories, a
        // sub customer gets green text, and any other customer gets red "no" text. bm is final so
        // each link's handler captures its own row's customer.
        superConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String property,
                                 ColumnData config, int rowIndex, int colIndex,
                                 ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
                final ModelCustomer bm = model.getBean();
                if (bm.getCustomer().isSuper()) {
                    Anchor lnk = new Anchor("<span style=\"color:blue;font-weight:bold\">"
                            + AppGlobal.getAppConstants().yes() + "</span>", true);
                    lnk.addClickHandler(new ClickHandler() {
                        @Override
                        public void onClick(ClickEvent clickEvent) {
                            manageSubCategories(bm.getCustomer());
                        }
                    });
                    return lnk;
                } else if (bm.getCustomer().isSub()) {
                    return "<span style=\"color:green\">Sub</span>";
                } else {
                    return "<span style=\"color:red\">" + AppGlobal.getAppConstants().no() + "</span>";
                }
            }
        });
        
        // The edition column exists only in the hosted edition, so the positions of the columns
        // that follow shift by one depending on the edition.
        if (ClientState.getInstance().isHostedEdition()) {
        	ColumnConfig editionConfig = new ColumnConfig("edition", "Edition", 80);
            editionConfig.setRenderer(new GridCellRenderer<BeanModel>() {
    
    			@Override
    			public Object render(BeanModel beanModel, String property,
    					ColumnData columnData, int rowIndex, int colIndex,
    					ListStore listStore,
    					Grid grid) {
    				ModelCustomer bm = beanModel.getBean();
    				short edition = bm.getEdition();
    				// Codes 0 to 3 map to fixed labels, and any other value falls to the unknown
    				// label; for example, an edition of 2 renders the enterprise label.
    				switch(edition) {
    				case 0:
    					return AppGlobal.getAppConstants().free();
    				case 1:
    					return AppGlobal.getAppConstants().professional();
    				case 2:
    					return AppGlobal.getAppConstants().enterprise();
    				case 3:
    					return "MSP Trial Edition";
    				default:
    					return AppGlobal.getAppConstants().unknown();
    				}
    			}
            });
            configs.add(editionConfig);
        }
        
        ColumnConfig numUsersConfig = new ColumnConfig("numUsers", AppGlobal.getAppConstants().numUsers(), 80);
        configs.add(numUsersConfig);

        ColumnConfig numTickets = new ColumnConfig("numTickets", AppGlobal.getAppConstants().numTickets(), 80);
        configs.add(numTickets);

        ColumnConfig usedStorage = new ColumnConfig("usedStorage", AppGlobal.getAppConstants().usedStorage(), 90);
        configs.add(usedStorage);

        ColumnConfig dateConfig = new ColumnConfig("createDate", AppGlobal.getAppConstants().labelRegisterDate(), 120);
        configs.add(dateConfig);
        
        ColumnConfig statusConfig = new ColumnConfig("status", AppGlobal.getAppConstants().labelStatus(), 60);
        configs.add(statusConfig);
        
        ColumnConfig addUserConfig = new ColumnConfig("addUser", AppGlobal.getAppConstants().actions(), 160);
        // The renderer ignores the cell's property value and builds one link per row that opens
        // the add-admin dialog for that row's customer.
        addUserConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel beanModel, String property, ColumnData columnData, int i, int i1, ListStore listStore, Grid grid) {
                final ModelCustomer bm = beanModel.getBean();
                Anchor lnk = new Anchor("<span style=\"text-align:center;font-size:10px;font-weight:bold;color:blue;text-decoration:underline\">"
                        + AppGlobal.getAppConstants().addAdminToCustomer() + "</span>", true);
                lnk.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        addUserToCustomer(bm.getCustomer());
                    }
                });
                return lnk;
            }
        });
        addUserConfig.setSortable(false);
        configs.add(addUserConfig);

        ColumnConfig loginConfig = new ColumnConfig("login", AppGlobal.getAppConstants().customerLoginURL(), 240);
        // A blank or null urlTail falls back to the server URL with the customer id. For example,
        // id 42 with tail "   " gives serverURL + "?cid=42", while tail "acme" gives baseURL +
        // "helpdesk.html?c=acme". The URL is HTML-escaped in both the href and the text. The
        // "customer-login" class lets the row click listener ignore clicks on this link.
        loginConfig.setRenderer(new GridCellRenderer<BeanModel>() {
            public Object render(BeanModel model, String s, ColumnData columnData, int i, int i1, ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
                ModelCustomer bm = model.getBean();
                String urlTail = bm.getCustomer().getUrlTail();
                String url;
                if (urlTail == null || urlTail.trim().length() == 0) {
                    url = AppGlobal.getServerURL() + "?cid=" + bm.getCustomer().getId();
                } else {
                    url = AppGlobal.getBaseURL() + "helpdesk.html?c=" + urlTail;
                }
                return new Html("<div><a class=\"customer-login\" href=\"" + SafeHtmlUtils.htmlEscape(url) + "\">" + SafeHtmlUtils.htmlEscape(url) + "</a></div>");
            }
        });
        loginConfig.setSortable(false);
        configs.add(loginConfig);

        // customer settings
        ColumnConfig settingsConfig = new ColumnConfig("settings", "&nbsp;", 80);
        // The raw renderer receives ModelData, which is cast to BeanModel to reach the wrapped
        // ModelCustomer.
        settingsConfig.setRenderer(new GridCellRenderer() {
            @Override
            public Object render(ModelData model, String s, ColumnData columnData, int i, int i1, ListStore listStore, Grid grid) {
                final ModelCustomer md = ((BeanModel) model).getBean();
                Anchor lnk = new Anchor("Other settings");
                lnk.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        editCustomerSettings(md.getCustomer());
                    }
                });
                return lnk;
            }
        });
        settingsConfig.setSortable(false);
        configs.add(settingsConfig);

        // rebuild indexes
        ColumnConfig rebuildIndexConfig = new ColumnConfig("Index", "&nbsp;", 90);
        rebuildIndexConfig.setRenderer(new GridCellRenderer() {
            @Override
            public Object render(ModelData model, String s, ColumnData columnData, int i, int i1, ListStore listStore, Grid grid) {
                final ModelCustomer md = ((BeanModel) model).getBean();
                Anchor lnk = new Anchor("Rebuild Indexes");
                lnk.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        rebuildIndex(md.getCustomer());
                    }
                });
                return lnk;
            }
        });
        rebuildIndexConfig.setSortable(false);
        configs.add(rebuildIndexConfig);

        // The customer is read from the grid store at the clicked row index when the icon is
        // clicked, not when the column is built.
        RowAction actEdit = new RowAction("./img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                ModelCustomer mdCustomer = bm.getBean();
                editCustomer(mdCustomer.getCustomer());
            }
        };
        configs.add(actEdit);
        
        RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // The browser confirm blocks until the user answers; the row is read again from
                // the store only after confirmation.
                if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete() + " [ " + ((ModelCustomer)((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean()).getCustomer().getName() + " ]")) {
                    BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                    ModelCustomer mdCustomer = bm.getBean();
                    deleteCustomer(mdCustomer.getCustomer());
                }
            }
        };
        configs.add(actDelete);
        
        ColumnModel cm = new ColumnModel(configs);

        // Passes the loader's PagingLoadConfig (offset, limit, sort and any search properties)
        // straight to getCustomers. The callback is wrapped by AppGlobal.getAsyncCallback before
        // the reply reaches the loader.
        RpcProxy prox = new RpcProxy() {
            protected void load(Object o, final AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getMainService().getCustomers(
                        (PagingLoadConfig) o, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        _loader = new BasePagingLoader(prox, new BeanModelReader());
        // Sorting runs on the server; the initial order is name descending. Reusing the load
        // config makes refreshes and the no-argument load() keep the current page, sort and search
        // condition.
        _loader.setRemoteSort(true);
        _loader.setSortField("name");
        _loader.setSortDir(Style.SortDir.DESC);
        _loader.setReuseLoadConfig(true);
        // Every load (paging, sorting, searching or refresh) can put different customers at the
        // same row indices, so the remembered row is cleared and the next click always reloads
        // users.
        _loader.addLoadListener(new LoadListener() {
            @Override
            public void loaderLoad(LoadEvent le) {
                currentRowIndex = -1;
            }
        });

        _pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        _pagingToolBar.bind(_loader);
        UIUtils.setRefreshButtonText(_pagingToolBar);

        ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);

        // After a user is edited or deleted, the panel reloads with whichever customer ID it
        // currently holds.
        customerUserPanel = new CustomerUserPanel() {
			@Override
			protected void editUserCallback(User user) {
	            customerUserPanel.load();
			}
			@Override
			protected void deleteUserCallback() {
				customerUserPanel.load();
			}
        };

        final Grid<BeanModel> customerGrid = new Grid<BeanModel>(store, cm);
        customerGrid.addPlugin(rowNumberer);
        customerGrid.addPlugin(actEdit);
        customerGrid.addPlugin(actDelete);
        customerGrid.setLoadMask(true);
        // A click on the login link is ignored so following it does not also load users. A click
        // on the row already shown is skipped. For example, clicking row 3 twice loads once, but
        // after a page change currentRowIndex is -1 and row 3 loads again.
        customerGrid.addListener(Events.RowClick, new Listener<GridEvent>() {
            public void handleEvent(GridEvent gridEvent) {
                if ("customer-login".equals(gridEvent.getTarget().getClassName()))
                    return;
                Grid<BeanModel> g = gridEvent.getGrid();
                BeanModel bm = g.getStore().getAt(gridEvent.getRowIndex());
                // The null check covers an index outside the store.
                if (bm != null && gridEvent.getRowIndex() != currentRowIndex) {
                    currentRowIndex = gridEvent.getRowIndex();

                    ModelCustomer mc = bm.getBean();

                    // load user of this customer
                    customerUserPanel.setCustomerID(mc.getId());
                    reloadCustomerUsers(mc.getId());
                }
            }
        });

        // FitLayout stretches the grid over the panel, and the paging toolbar sits at its bottom.
        ContentPanel cp = new ContentPanel(new FitLayout());
        cp.setHeaderVisible(false);
        cp.setBottomComponent(_pagingToolBar);
        cp.add(customerGrid);
        
        splitPanel.setMainWidget(cp);
        splitPanel.setSecondaryWidget(customerUserPanel);
        
        return splitPanel;
    }

    /**
     * Opens a selector for the super customer and, on OK, sends the selected customers to
     * setSubCustomers. On success the dialog is hidden and the page is refreshed so the super and
     * sub markers update. On failure the dialog stays open and the error goes to
     * handleRequestException.
     */
    private void manageSubCategories(final Customer customer) {
        final CustomerSelector sel = new CustomerSelector(customer);
        confirmDialogSubCategories = new ConfirmDialog(sel, true) {
            @Override
            public void doOk() {
                ArrayList<Customer> l = sel.getSelectedCustomers();
                if (l.size() >= 0) {
                    ServiceProvider.getInstance().getMainService().setSubCustomers(customer, l, new LogoutCallback<String>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        @Override
                        public void doSuccess(String s) {
                            confirmDialogSubCategories.hide();
                            _pagingToolBar.refresh();
                        }
                    });
                } else {
                    confirmDialogSubCategories.hide();
                }
            }
        };
        confirmDialogSubCategories.setAutoSize(false);
        confirmDialogSubCategories.setSize(700, 530);
        confirmDialogSubCategories.show();
    }

    /**
     * The add button passes null to addCustomer, while editCustomer passes the row's customer. The
     * search button only toggles the west panel.
     */
    private ToolBar createToolBar() {
        ToolBar toolbar = new ToolBar();
        
        Button itemAdd = new Button(AppGlobal.getAppConstants().txtAddCustomer(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                addCustomer(null);
            }
        });
        itemAdd.setIconStyle("icon-btn-add");
        toolbar.add(itemAdd);

        Button itemSearch = new Button(AppGlobal.getAppConstants().txtSearch(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                searchCustomers();
            }
        });
        itemSearch.setIconStyle("icon-btn-search");
        toolbar.add(new SeparatorToolItem());
        toolbar.add(itemSearch);

        return toolbar;
    }

    /**
     * Toggles the search panel open or closed; the actual search runs when the panel submits.
     */
    private void searchCustomers() {
        collapseSearchPanel(false);
    }

    /**
     * Always starts at offset 0 with PAGE_LIMIT rows. When condition is non-null, it is sent with
     * "all" set to "true" as load properties; a null condition loads the first page without
     * properties. The loader reuses this config, so later refreshes repeat the same search.
     */
    private void searchCustomers(CustomerSearchCondition condition) {
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, PAGE_LIMIT);
        if (condition != null) {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("condition", condition);
            props.put("all", "true");
            config.setProperties(props);
        }
        _loader.load(config);
    }


    /**
     * Opens an AdminUserPanel scoped to one customer: group lookups, reply emails, the default
     * time zone and the submitted user are all tied to customer. The null guard returns before any
     * dialog is built.
     */
    private void addUserToCustomer(final Customer customer) {
        if (customer == null)
            return;
        
        AdminUserPanel p = new AdminUserPanel() {
        	@Override
        	protected RpcProxy getGroupProxy() {
        		return new RpcProxy() {
                    protected void load(Object loadConfig, AsyncCallback asyncCallback) {
                        // The panel's own paging config is extended rather than replaced, and a
                        // new map is created when it has no properties, so paging values survive.
                        // The customer ID is stored as a string.
                        BasePagingLoadConfig config = (BasePagingLoadConfig) loadConfig;
                        Map<String, Object> props = config.getProperties();
                        if (props == null)
                        	props = new HashMap<String, Object>();
                        props.put("customerID", customer.getId() + "");
                        
                        config.setProperties(props);
                        ServiceProvider.getInstance().getMainService().getGroups(config, AppGlobal.getAsyncCallback(asyncCallback));
                    }
                };
        	}
        	protected void initReplyEmails() {
        		ServiceProvider.getInstance().getEmailService().getReplyEmails(customer.getId(), new LogoutCallback<ArrayList<ReplyEmail>>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}
					
					@Override
					public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
						handleGetReplyEmails(replyEmails);
					}
				});
        	}
            // Stamps the customer ID and the validated flag onto the user built by the panel; a
            // null user is returned unchanged.
            public User getUser() {
                User user = super.getUser();
                if (user != null) {
                    user.setCustomerID(customer.getId());
                    user.setValidated(true);
                }
                return user;
            }
            @Override
            public void submitCallback(User user) {
                customerUserPanel.load();
                confirmDialogAdmin.setVisible(false);
            }
            
            protected void initTimezone() {
        		_timeZoneCombo.setSimpleValue(customer.getTimeZoneData());
        	}
        };
        confirmDialogAdmin = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        // The heading is set as HTML, so the customer name is escaped before it is concatenated.
        confirmDialogAdmin.setHeadingHtml(AppGlobal.getAppConstants().txtAddUser() + " - " + SafeHtmlUtils.htmlEscape(customer.getName()));
        confirmDialogAdmin.setAutoWidth(false);
        confirmDialogAdmin.setWidth(700);
        confirmDialogAdmin.show();
    }

    /**
     * Same dialog pattern as addCustomer, but the panel is filled from the existing customer; a
     * successful submit refreshes the current page and hides the dialog.
     */
    private void editCustomer(final Customer customer) {
        AddCustomerPanel p = new AddCustomerPanel(customer) {
            @Override
            public void submitCallback() {
                _pagingToolBar.refresh();
                confirmDialogEditCustomer.setVisible(false);
            }
        };
        confirmDialogEditCustomer = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        confirmDialogEditCustomer.setHeadingHtml(AppGlobal.getAppConstants().editCustomer());
        confirmDialogEditCustomer.setLayout(new FitLayout());
        confirmDialogEditCustomer.setAutoSize(false);
        confirmDialogEditCustomer.setSize(700, 400);
        confirmDialogEditCustomer.show();
    }

    /**
     * Only the reply "succeed" counts as success; any other string shows the delete-failed alert
     * and leaves the grid unchanged. On success the page is refreshed, the user panel is cleared
     * by loading it with ID -1, and currentRowIndex is reset right away instead of waiting for the
     * load listener.
     */
    private void deleteCustomer(Customer customer) {
        if (customer == null)
            return;
        
        ServiceProvider.getInstance().getMainService().deleteCustomer(customer, new LogoutCallback<String>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(String s) {
                if ("succeed".equals(s)) {
                    _pagingToolBar.refresh();
                    customerUserPanel.setCustomerID(-1L);
                    customerUserPanel.load();
                    currentRowIndex = -1;
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
                }
            }
        });

    }

    /**
     * Opens the customer form in a 700 by 400 dialog; on submit the current page is refreshed so a
     * new customer appears if it falls on that page.
     */
    private void addCustomer(Customer customer) {
        AddCustomerPanel p = new AddCustomerPanel(customer) {
            @Override
            public void submitCallback() {
                _pagingToolBar.refresh();
                confirmDialogAddCustomer.setVisible(false);
            }

            @Override
            public Customer getCustomer() {
                Customer customer = super.getCustomer();
                // new customers start with status 1
                customer.setStatus(Customer.STATUS_NORMAL);
                return customer;
            }
        };
        confirmDialogAddCustomer = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };
        confirmDialogAddCustomer.setHeadingHtml(AppGlobal.getAppConstants().addCustomer());
        confirmDialogAddCustomer.setLayout(new FitLayout());
        confirmDialogAddCustomer.setAutoSize(false);
        confirmDialogAddCustomer.setSize(700, 400);
        confirmDialogAddCustomer.show();
    }

    /**
     * Without an argument the loader uses its reused config, so after a search this reloads the
     * search results rather than the full list.
     */
    public void loadCustomers() {
        _loader.load();
    }
    /**
     * With forceCollapse the west region is collapsed whatever its state. Otherwise the region is
     * toggled from the search panel's expanded state, and nothing happens while _searchPanel is
     * null.
     */
    public void collapseSearchPanel(boolean forceCollapse) {
        BorderLayout layout = (BorderLayout) getLayout();
        if (forceCollapse) {
            layout.collapse(Style.LayoutRegion.WEST);
            return;
        }
        if (_searchPanel != null) {
            if (_searchPanel.isExpanded())
                layout.collapse(Style.LayoutRegion.WEST);
            else
                layout.expand(Style.LayoutRegion.WEST);
        }
    }

    /**
     * Replaces the user panel loader's config with a new one for the first 30 users of the
     * customer, passing the ID as a string property. This discards any page or sort the user panel
     * had.
     */
    private void reloadCustomerUsers(long customerID) {
        BasePagingLoader loader = customerUserPanel.getLoader();
        BasePagingLoadConfig config = new BasePagingLoadConfig(0, 30);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("customerID", customerID + "");
        config.setProperties(props);
        loader.load(config);
    }

    /**
     * Opens the settings panel for one customer in a fixed 680 by 560 dialog. A successful submit
     * only hides the dialog; the grid is not refreshed.
     */
    private void editCustomerSettings(final Customer customer) {
        CustomerSettingsPanel p = new CustomerSettingsPanel(customer) {
            @Override
            protected void submitCallback() {
                confirmDialogCustomerSettings.setVisible(false);
            }
        };
        confirmDialogCustomerSettings = new ConfirmDialog(p, true) {
            @Override
            public void doOk() {
                p.doSubmit();
            }
        };

        confirmDialogCustomerSettings.setAutoSize(false);
        confirmDialogCustomerSettings.setLayout(new FitLayout());
        confirmDialogCustomerSettings.setSize(680, 560);
        confirmDialogCustomerSettings.setHeadingHtml(AppGlobal.getAppConstants().customerSettings());
        confirmDialogCustomerSettings.show();
    }

    // manually rebuilds the indexes of the given customer
    private void rebuildIndex(final Customer customer){
        // Unlike the other calls here, a failure shows a fixed alert instead of going through
        // handleRequestException. Success reports the customer's name, and nothing in the grid is
        // reloaded.
        ServiceProvider.getInstance().getMainService().rebuildIndex(customer, new LogoutCallback<Void>() {

            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.alert("Failed to rebuild index.");
            }

            @Override
            public void doSuccess(Void aVoid) {
                AppGlobal.alert("Indexes have been rebuilt for customer "+customer.getName());
            }
        });
    }
}
