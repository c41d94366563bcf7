/*
 * Shows the incoming mailboxes in a paged grid, with a toolbar for adding, removing and setting
 * how often mail is checked. Data flows from the email service's getEmails call through an
 * RpcProxy and a paging loader into a ListStore of MailBoxModel rows. Every add, update or remove
 * goes through the same service and then calls refresh on the shared paging toolbar, so the grid
 * reloads the current page. The constructor must build the grid before calling load, because
 * createGrid is what creates that toolbar.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.PagingDataReader;
import com.common.client.data.SMTPSettings;
import com.common.client.ui.AppCallback;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.MailBox;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.RowAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmailIncomingSettingsPanel extends ContentPanel {
	/**
	 * Created in createGrid and used by the toolbar handlers, the dialogs and load/refresh to
	 * reload the grid; it is null until createGrid runs.
	 */
	private PagingToolBar _pagingToolbar;
	private Grid<MailBoxModel> _grid;	
    /**
     * Minutes between mail checks, as last read from or sent to the server; the check panel's
     * label and field are filled from it.
     */
    private int _checkInterval;


    /**
     * The toolbar is built first, but its handlers only read _grid and _pagingToolbar when
     * clicked, after both have been assigned below.
     */
    public EmailIncomingSettingsPanel() {
        this.setHeight(300);
        this.setHeadingHtml(AppGlobal.getAppConstants().incomingSettings());
        this.setLayout(new FitLayout());

        this.setTopComponent(createToolbar());

        _grid = createGrid();
        this.add(_grid);

		// Must come after createGrid, since load calls first() on the paging toolbar that
		// createGrid creates.
		load();       
    }


    /**
     * Builds the Add control, the Remove button and the check-interval panel, in that order from
     * left to right.
     */
    private ToolBar createToolbar() {
        ToolBar toolBar = new ToolBar();

        // guide mails
        final Menu menu = new Menu();
        // Becomes true once at least one guide config with an incoming protocol has been added to
        // the menu; it decides between a plain button and a split button.
        boolean withMenu = false;
        if (AppGlobal.getGuideMails() != null && AppGlobal.getGuideMails().size() > 0) {
            for (final Map.Entry<String, MailConfig> entry : AppGlobal.getGuideMails().entrySet()) {
                // skip configs without any incoming protocol
                if (entry.getValue().getPop() == null && entry.getValue().getImap() == null)
                    continue;
                withMenu = true;

                MenuItem item = new MenuItem(entry.getKey(), new SelectionListener<MenuEvent>() {
                    public void componentSelected(MenuEvent menuEvent) {
                        // Each item keeps its own loop entry, so selecting it opens the guide
                        // dialog for that config.
                        createGuideMailBox(entry.getValue());
                    }
                });
                menu.add(item);
            }
        }


        // When there are no usable guide configs, Add is a plain button that opens an empty
        // mailbox form.
        if (!withMenu) {
            Button addItem = new Button(AppGlobal.getAppConstants().txtAdd(),
                    IconHelper.create("img/add.gif"),
                    new SelectionListener<ButtonEvent>() {
                        public void componentSelected(ButtonEvent event) {
                                        showMailBoxDetailWindow(null);
                        }
                    });
            toolBar.add(addItem);
        }
        else {
            // The main part of the split button opens the empty form, and the arrow opens the menu
            // of guide configs.
            SplitButton addItem = new SplitButton(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
            		public void componentSelected(ButtonEvent event) {
                        showMailBoxDetailWindow(null);
            		}
				});
        	addItem.setIcon(IconHelper.create("img/add.gif"));
        	addItem.setMenu(menu);
            toolBar.add(addItem);
        }
        
        Button removeItem = new Button(AppGlobal.getAppConstants().txtRemove(),
                                       IconHelper.create("img/delete.gif"),
                                       new SelectionListener<ButtonEvent>() {
                                           public void componentSelected(ButtonEvent event) {
                                           		// The selection is taken when Remove is clicked and
                                           		// kept final, so the confirm listener below deletes
                                           		// exactly these rows.
                                           		final List<MailBoxModel> selectedItems = _grid.getSelectionModel().getSelectedItems();
                                               if (selectedItems.size()>0) {
                                               	MessageBox.confirm(AppGlobal.getAppConstants().confirm(), AppGlobal.getAppConstants().confirmDelete(),
                                               							new Listener<MessageBoxEvent>() {
                                               									public void handleEvent(MessageBoxEvent event) {
                                                                               // Only the Yes button goes ahead; any other choice
                                                                               // closes the box and changes nothing.
                                                                               if (event.getButtonClicked().getItemId().equals("yes")) {
                                                                               	ArrayList<String> emails = new ArrayList<String>();
														                              for (MailBoxModel item : selectedItems) {
                                                                                   // Hosted edition: mailboxes on the vendor domain other than support@ and sales@ are not removed
                                                                                   if (ClientState.getInstance().isHostedEdition()) {
                                                                                       // In the hosted edition, a row is left out of the
                                                                                       // request when its username contains the vendor
                                                                                       // domain after its first character and starts with
                                                                                       // neither support@ nor sales@. The other selected
                                                                                       // rows are still removed.
                                                                                       String username = item.getEmail().getUsername();
                                                                                       if (username != null && username.indexOf("@vendor.example")>0  && !username.startsWith("support@")  && !username.startsWith("sales@"))
                                                                                           continue;
                                                                                   }
														                               	// The service is given email addresses, not the
														                               	// model objects.
														                               	emails.add(item.getEmail().getEmail()); 
														                              }
                                                                             	ServiceProvider.getInstance().getEmailService().removeEmail(emails, new AppCallback() {
                                                                                      public void onSuccess(Object o) {
                                                                                          // Reloads the current page so the removed rows
                                                                                          // disappear.
                                                                                          _pagingToolbar.refresh();
                                                                                      }
                                                                                   });
                                                                               }
                                               									}
                                               								});
                                               }
                                           }
                                    });
        toolBar.add(removeItem);

        Component checkPanel = createCheckPanel();
        toolBar.add(checkPanel);

        return toolBar;
    }

    /**
     * Returns the panel at once while it is still empty; its children are added only when the
     * getCheckInterval call comes back.
     */
    private Component createCheckPanel()
    {
        final HorizontalPanel checkPanel = new HorizontalPanel();
        checkPanel.setSpacing(5);
        ServiceProvider.getInstance().getEmailService().getCheckInterval(new LogoutCallback<Integer>() {
            @Override
            public void onFailure(Throwable throwable) {
                // If the interval cannot be read, the panel shows only this red message, with no
                // field or update button.
                Text errorMsg = new Text(AppGlobal.getAppConstants().getCheckIntervalFailed());
                errorMsg.setStyleAttribute("color", "red");
                checkPanel.add(errorMsg);
                checkPanel.layout();
            }

            @Override
            public void doSuccess(Integer interval) {
                // The server returns -1 to mean no interval is set, and this is shown as 1 minute.
                // For example, -1 becomes 1, while 15 stays 15.
                if (interval == -1)
                    interval = 1;
                
                _checkInterval = interval;
                checkPanel.add(new Text(AppGlobal.getAppConstants().checkMailEvery()));

                final Text label = new Text(String.valueOf(_checkInterval));
                label.setStyleAttribute("color", "red");
                label.setStyleAttribute("font-weight", "bold");
                checkPanel.add(label);

                // Editor for the interval. It is hidden until Change is clicked, must not be
                // blank, and takes whole minutes of at least 1.
                final NumberField field = new NumberField();
                field.setPropertyEditorType(Integer.class);
                field.setAllowBlank(false);
                field.setMinValue(1); //minutes
                field.setWidth(25);
                field.setValue(_checkInterval);
                checkPanel.add(field);
                field.setVisible(false);

                checkPanel.add(new Text(" minutes. "));
                final Anchor changeLink = new Anchor();
                changeLink.setText(AppGlobal.getAppConstants().change());
                changeLink.setStyleName("hyperlink-hover");
                checkPanel.add(changeLink);
                final Button updateButton = new Button(AppGlobal.getAppConstants().update());
                checkPanel.add(updateButton);

                // Change swaps the read-only label and the link for the editable field and the
                // Update button.
                changeLink.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        label.setVisible(false);
                        field.setVisible(true);
                        changeLink.setVisible(false);
                        updateButton.setVisible(true);
                    }
                });
                updateButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent buttonEvent) {
                        // Nothing is sent if the field is blank or below the minimum of 1.
                        if (field.validate()) {
                            // The field is set to Integer, but getValue is read as a Number, so
                            // intValue gives the minute count.
                            _checkInterval = field.getValue().intValue();

                            // _checkInterval already holds the new value before the server
                            // replies; the label and view mode are updated only on success.
                            ServiceProvider.getInstance().getEmailService().setCheckInterval(_checkInterval, new AppCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    label.setText(String.valueOf(_checkInterval));
                                    label.setVisible(true);
                                    field.setVisible(false);
                                    updateButton.setVisible(false);
                                    changeLink.setVisible(true);
                                }
                            });
                        }
                    }
                });

                // The panel starts in view mode, and layout is needed because these widgets are
                // added after the toolbar may already have been rendered.
                updateButton.setVisible(false);
                checkPanel.layout();
            }
        });

        return checkPanel;
    }


    /**
     * Fetches the list of SMTP settings first, because the guide panel needs them to build its
     * form.
     */
    private void createGuideMailBox(final MailConfig mail) {
    	ServiceProvider.getInstance().getEmailService().getAllSMTPs(new AppCallback<ArrayList<SMTPSettings>>() {
    		public void onSuccess(ArrayList<SMTPSettings> smtpSettingses) {
    			createMailBoxGuidePanel(smtpSettingses, mail);
    		}
    	});
    }

    /**
     * Opens a dialog with the guide panel already filled from the chosen config; OK adds a new
     * mailbox.
     */
    private void createMailBoxGuidePanel(List<SMTPSettings> settingList, final MailConfig mail) {
        final SupportMailGuidePanel panel = new SupportMailGuidePanel(settingList, mail);

        ConfirmDialog d = new ConfirmDialog(panel, true) {
            public void doOk() {
                MailBox mailBox = panel.getEmailIncomeSettings();
                // If the panel returns no mailbox, or one without SMTP settings, the dialog stays
                // open and nothing is sent.
                if (mailBox!=null && mailBox.getSmtpSettings()!=null) {
                	ServiceProvider.getInstance().getEmailService().addEmail(mailBox, new AppCallback() {
                        public void doFailure(Throwable throwable) {
                            AppGlobal.handleRequestException(throwable);
                        }

                        public void onSuccess(Object o) {
                            _pagingToolbar.refresh();
                        }
                    });
                    // The dialog is hidden as soon as the request is sent, without waiting for the
                    // reply; the grid refreshes when addEmail succeeds.
                    this.setVisible(false);
                }
            }

        };

        // The title starts with the guide config's name, so the user can see which provider the
        // form was filled for.
        d.setHeadingHtml(mail.getName() + " - " + AppGlobal.getAppConstants().incomingSettings());
        d.setSize(440, 500);

        d.setLayout(new FitLayout());
        d.setScrollMode(Style.Scroll.AUTOY);

        d.show();
    }


    /**
     * Both Add (with a null mailbox) and the row edit action go through here, so the SMTP list is
     * loaded before the form opens.
     */
    private void showMailBoxDetailWindow(final MailBox mail) {
    	ServiceProvider.getInstance().getEmailService().getAllSMTPs(new AppCallback<ArrayList<SMTPSettings>>() {
    		public void onSuccess(ArrayList<SMTPSettings> smtpSettingses) {
    			showMailBoxDetail(mail, smtpSettingses);
    		}
    	});
    }

    /**
     * A null mail gives an empty form for a new mailbox; otherwise the form is filled from the
     * existing mailbox.
     */
    private void showMailBoxDetail(final MailBox mail, List<SMTPSettings> smtpSettingses) {
        final SupportMailPanel content = mail==null?
                                  new SupportMailPanel(smtpSettingses) : new SupportMailPanel(smtpSettingses, mail);

        ConfirmDialog d = new ConfirmDialog(content, true) {
            public void doOk() {
                MailBox mailBox = content.getEmailIncomeSettings();
                // Nothing is sent unless the form returns a mailbox that has SMTP settings, and in
                // that case the dialog stays open.
                if (mailBox!=null && mailBox.getSmtpSettings()!=null) {
                    // Whether mail is null decides between add and update. For example, from the
                    // Add button mail is null, so addEmail is called.
                    if (mail == null)
                        ServiceProvider.getInstance().getEmailService().addEmail(mailBox, new AppCallback() {
                            public void doFailure(Throwable throwable) {
                                AppGlobal.handleRequestException(throwable);
                            }

                            public void onSuccess(Object o) {
                                _pagingToolbar.refresh();
                            }
                        });
                    else
                        ServiceProvider.getInstance().getEmailService().updateEmail(mailBox, new AppCallback<Void>() {
                            public void doFailure(Throwable throwable) {
                                AppGlobal.handleRequestException(throwable);
                            }

                            public void onSuccess(Void o) {
                                _pagingToolbar.refresh();
                            }
                        });

                    // Hidden right after the request is sent; the grid reloads from the service
                    // callback.
                    this.setVisible(false);
                }
            }

        };

        d.setHeadingHtml(AppGlobal.getAppConstants().incomingSettings());
        d.setSize(500, 400);
        
        d.setLayout(new FitLayout());
        d.setScrollMode(Style.Scroll.AUTOY);
        
        d.show();
    }

    /**
     * Builds the columns, the paging pipeline from the service to the store, and the bottom paging
     * toolbar, and returns the grid. It also sets the _pagingToolbar field as a side effect.
     */
    private Grid<MailBoxModel> createGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        
        RowNumberer rowNumberer = new RowNumberer();
        configs.add(rowNumberer);

        // The ids "email" and "protocol" are the model properties the columns read, and "email" is
        // also the auto-expand column set further down.
        ColumnConfig column = new ColumnConfig("email", AppGlobal.getAppConstants().labelEmail(), 300);
        configs.add(column);

        column = new ColumnConfig("protocol", AppGlobal.getAppConstants().protocol(), 100);
        configs.add(column);

        RowAction editAct = new RowAction("img/hd/icon_edit.gif") {
			public void onClick(GridEvent ge) {
                // Reads the mailbox from the store row at the clicked index.
                MailBox mailBox = ((MailBoxModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getEmail();

                // Hosted edition: mailboxes on the vendor domain other than support@ and sales@ are not editable
                if (ClientState.getInstance().isHostedEdition()) {
                    String username = mailBox.getUsername();
                    // The same hosted-edition rule as bulk removal: vendor-domain mailboxes other
                    // than support@ and sales@ get an alert instead of the edit form.
                    if (username != null && username.indexOf("@vendor.example")>0  && !username.startsWith("support@")  && !username.startsWith("sales@"))
                    {
                        AppGlobal.alert("Cannot edit");
                        return;
                    }
                }
				showMailBoxDetailWindow(mailBox);
			}
        };
        configs.add(editAct);

        RowAction deleteAct = new RowAction("img/delete.gif") {
			public void onClick(final GridEvent ge) {
                        // The hosted-edition check runs before the confirm box, so blocked rows
                        // never ask the user to confirm.
                        if (ClientState.getInstance().isHostedEdition()) {
                            MailBox mailBox = ((MailBoxModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getEmail();
                            // mailboxes on the vendor domain other than support@ and sales@ cannot be deleted
                            String username = mailBox.getUsername();
                            if (username != null && username.indexOf("@vendor.example")>0  && !username.startsWith("support@")  && !username.startsWith("sales@"))
                            {
                                AppGlobal.alert("Cannot delete");
                                return;
                            }
                        }
                        MessageBox.confirm(AppGlobal.getAppConstants().confirm(),
                                AppGlobal.getAppConstants().confirmDelete(),
                                new Listener<MessageBoxEvent>() {
                                    public void handleEvent(MessageBoxEvent event) {
                                        if (event.getButtonClicked().getItemId().equals("yes")) {
                                            ArrayList<String> emails = new ArrayList<String>();
                                            // The row is read again from the store at the event's
                                            // row index when Yes is clicked, not when the icon was
                                            // clicked.
                                            MailBox mailBox = ((MailBoxModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getEmail();
                                            emails.add(mailBox.getEmail());

                                            ServiceProvider.getInstance().getEmailService().removeEmail(emails, new AppCallback() {
                                                public void onSuccess(Object o) {
                                                    _pagingToolbar.refresh();
                                                }
                                            });
                                        }
                                    }
                                });
			}
        };
		configs.add(deleteAct);

        final RpcProxy<PagingLoadResult<MailBox>> proxy = new RpcProxy<PagingLoadResult<MailBox>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<MailBox>> listAsyncCallback) {
                ServiceProvider.getInstance().getEmailService()
                        .getEmails((BasePagingLoadConfig) loadConfig, new AppCallback<PagingLoadResult<MailBox>>() {
                            public void onSuccess(PagingLoadResult<MailBox> result) {
                                listAsyncCallback.onSuccess(result);
                            }
                        });
            }
        };


        final BasePagingLoader<PagingLoadResult<MailBoxModel>> loader =
                new BasePagingLoader<PagingLoadResult<MailBoxModel>>(proxy, new PagingDataReader<MailBoxModel, MailBox>(){
                    @Override
                    protected MailBoxModel toModel(MailBox data) {
                        return new MailBoxModel(data);
                    }
                });

        ListStore<MailBoxModel> store = new ListStore<MailBoxModel>(loader);
		

        // Pages of 50 rows. For example, page 2 asks the service for offset 50 and limit 50.
        _pagingToolbar = new PagingToolBar(50);
        // Binding lets the toolbar's first, refresh and page buttons drive the loader that fills
        // the store.
        _pagingToolbar.bind(loader);
        UIUtils.setRefreshButtonText(_pagingToolbar);
        this.setBottomComponent(_pagingToolbar);

        ColumnModel cm = new ColumnModel(configs);

        Grid<MailBoxModel> grid = new Grid<MailBoxModel>(store, cm);
        grid.setAutoExpandColumn("email");
        // The row numberer and both row actions are columns and also grid plugins, so each is
        // added to the column list above and as a plugin here.
        grid.addPlugin(rowNumberer);
        grid.addPlugin(editAct);
        grid.addPlugin(deleteAct);

        grid.setStripeRows(true);
		
		return grid;
	}
	
	/**
	 * Loads the first page, at offset 0.
	 */
	public void load() {
		_pagingToolbar.first();
	}

	/**
	 * Reloads the page now shown, keeping the current offset.
	 */
	public void refresh() {
		_pagingToolbar.refresh();
	}

}
