/*
 * Shows the outgoing SMTP settings in a grid inside a panel, with a toolbar add button and an edit
 * and a delete icon on each row. Rows are fetched through an RpcProxy that calls getAllSMTPs,
 * caches the list in _settingList and feeds it to a BeanModelReader-backed loader and store.
 * Adding and editing open a ConfirmDialog around a settings form, which calls addSMTP or
 * updateSMTP; every successful add, update or remove calls refresh to reload the grid. createGrid
 * must run before load because it assigns _loader, and the constructor keeps that order.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.SMTPSettings;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.IconHelper;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.SplitButton;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.RowNumberer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.MailConfig;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.comm.InputDialog;
import com.fentenia.web.client.comm.RowAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The _settingList cache decides which SMTPSettingsFieldSet constructor the add/edit dialog uses.
 */
public class EmailOutgoingSettingsPanel extends ContentPanel {

    /**
     * Assigned only in createGrid, so it is null until the grid exists.
     */
    private BaseListLoader<ListLoadResult<BeanModel>> _loader;
    /**
     * The last list returned by getAllSMTPs. It is null before the first load completes and is
     * replaced, not merged, on each reload.
     */
    private List<SMTPSettings> _settingList;

    public EmailOutgoingSettingsPanel() {
        setHeight(300);
        setHeadingHtml(AppGlobal.getAppConstants().outgoingSettings());
        setLayout(new FitLayout());

        setTopComponent(createToolbar());
        Grid<BeanModel> _grid = createGrid();
        add(_grid);

        // The load is asynchronous, so the grid stays empty until the server replies.
        load();
    }

    /**
     * Yields a plain Button when no guide mail has an SMTP part, otherwise a SplitButton whose
     * menu has one item per such guide. Example: three guide mails, one with a null SMTP part,
     * give a split button with two menu items.
     */
    private ToolBar createToolbar() {
        final ToolBar toolBar = new ToolBar();

        boolean withMenu = false;
        final Menu menu = new Menu();
        // A null or empty guide map skips the loop, leaving withMenu false.
        if (AppGlobal.getGuideMails() != null && AppGlobal.getGuideMails().size() > 0) {
            for (final Map.Entry<String, MailConfig> entry : AppGlobal.getGuideMails().entrySet()) {
                // Entries without an SMTP part are left out, and only an added item sets withMenu.
                if ( entry.getValue().getSmtp() != null ) {
                    withMenu = true;
                    // The item is labelled with the map key, and its listener reads the captured
                    // entry when clicked.
                    MenuItem item = new MenuItem(entry.getKey(), new SelectionListener<MenuEvent>() {
                        public void componentSelected(MenuEvent menuEvent) {
                            createGuideSmtp(entry.getValue().getSmtp());
                        }
                    });
                    menu.add(item);
                }
            }
        }

        // In both branches the main click opens an empty add dialog.
        if ( ! withMenu ) {
            Button addItem = new Button(AppGlobal.getAppConstants().txtAdd(), IconHelper.create("img/add.gif"),
                    new SelectionListener<ButtonEvent>() {
                        public void componentSelected(ButtonEvent event) {
                            showSMTPDetailsWindow(null, false);
                        }
                    });
            toolBar.add(addItem);
        } else {
            SplitButton addItem = new SplitButton(AppGlobal.getAppConstants().txtAdd(),
                    new SelectionListener<ButtonEvent>() {
                        @Override
                        public void componentSelected(ButtonEvent event) {
                            showSMTPDetailsWindow(null, false);
                        }
                    });
            addItem.setIcon(IconHelper.create("img/add.gif"));

            addItem.setMenu(menu);
            toolBar.add(addItem);
        }

        return toolBar;
    }

    /**
     * Adds an SMTP setting based on a guide mail configuration.
     */
    private void createGuideSmtp( MailConfig.Mail smtp ) {
        // The guide panel builds the settings. A null result from getSMTPSettings means the input
        // is not usable, and doOk returns with the dialog still open.
        final SMTPGuidePanel panel = new SMTPGuidePanel(smtp);
        final ConfirmDialog d = new ConfirmDialog(panel, true) {
            @Override
            public void doOk() {
                SMTPSettings smtp = panel.getSMTPSettings();
                if (smtp == null)
                    return;

                // The dialog is hidden only in doSuccess, so on failure it stays open with the
                // entered values.
                ServiceProvider.getInstance().getEmailService().addSMTP(smtp,
                        new LogoutCallback<Void>() {
                            public void onFailure(Throwable throwable) {
                                AppGlobal.handleRequestException(throwable);
                            }

                            public void doSuccess(Void val) {
                                setVisible(false);
                                refresh();
                            }
                        });
            }
        };

        // The test-mail button applies the same null check before handing the settings to
        // sendTestMail.
        d.addButton(new Button(AppGlobal.getAppConstants().sendTestMail(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                SMTPSettings smtp = panel.getSMTPSettings();
                if (smtp == null)
                    return;

                sendTestMail(panel.getSMTPSettings());
            }
        }));
        // The heading starts with the guide's name so the user sees which template is being
        // applied.
        d.setHeadingHtml(smtp.getName() + " - " + AppGlobal.getAppConstants().smtpSettings());
        d.setLayout(new FitLayout());
        d.setSize(400, 150);
        d.setScrollMode(Style.Scroll.AUTO);
        d.show();
    }

    /**
     *
     * @param smtp          the setting to edit, or null to add a new one
     * @param onlyAllowBcc  only allow modification of the 'bcc' field. It's used for the hosted edition.
     */
    private void showSMTPDetailsWindow(final SMTPSettings smtp, boolean onlyAllowBcc) {
        // smtp is null when adding and the row's bean when editing.
        SMTPSettingsFieldSet smtpPanel = null;
        // When no settings are cached (null before the first load, or an empty list), the form is
        // built with the boolean constructor and initData receives smtp. Otherwise the
        // SMTPSettings constructor takes smtp directly.
        if (_settingList == null || _settingList.size() == 0) {
            smtpPanel = new SMTPSettingsFieldSet(true);
            smtpPanel.initData( smtp );
        } else {
            smtpPanel = new SMTPSettingsFieldSet(smtp);
        }

        // The anonymous dialog and the button listener below capture this variable, which is why
        // it needs a final copy.
        final SMTPSettingsFieldSet panel = smtpPanel;  // must be 'final'
        // This restriction is applied to the form before the dialog is created and shown.
        if (onlyAllowBcc) {
            smtpPanel.onlyAllowBcc();
        }
        final ConfirmDialog d = new ConfirmDialog(panel, true) {
            @Override
            public void doOk() {
                SMTPSettings settings = panel.getSMTPSettings();
                if (settings == null)
                    return;

                // A null smtp parameter selects addSMTP, anything else updateSMTP. Both send the
                // settings read from the form, not the original object.
                if (smtp == null) {
                    ServiceProvider.getInstance().getEmailService().addSMTP(settings,
                            new LogoutCallback<Void>() {
                                public void onFailure(Throwable throwable) {
                                    AppGlobal.handleRequestException(throwable);
                                }

                                public void doSuccess(Void val) {
                                    refresh();
                                }
                            });
                } else {
                    ServiceProvider.getInstance().getEmailService().updateSMTP(settings,
                            new LogoutCallback<Void>() {
                                public void onFailure(Throwable throwable) {
                                    AppGlobal.handleRequestException(throwable);
                                }

                                public void doSuccess(Void val) {
                                    refresh();
                                }
                            });
                }

                // Unlike the guide dialog, this one hides as soon as the request is sent. Failures
                // go to handleRequestException, and the grid refreshes only on success.
                setVisible(false);
            }
        };

        d.addButton(new Button(AppGlobal.getAppConstants().sendTestMail(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                SMTPSettings smtp = panel.getSMTPSettings();
                if (smtp == null)
                    return;

                sendTestMail(panel.getSMTPSettings());
            }
        }));
        // Attaches a help page to the dialog.
        UIUtils.attachHelp(d, "doc/helpdesk/admin/smtp_settings.html");
        d.setHeadingHtml(AppGlobal.getAppConstants().smtpSettings());
        d.setLayout(new FitLayout());
        d.setSize(600, 300);
        d.setScrollMode(Style.Scroll.AUTO);
        d.show();
    }

    /**
     * The From field is prefilled with the username only if it contains "@". Example: "admin"
     * leaves the field empty, while "a@b" prefills "a@b".
     */
    private void sendTestMail(final SMTPSettings setting) {
        String email = setting.getUsername();
        if (!email.contains("@")) {
            email = null;
        }

        // Created before the dialog so okPressed can read it. It is added to the dialog's form
        // only after construction.
        final TextField<String> toField = new TextField<String>();
        final InputDialog dlg = new InputDialog(AppGlobal.getAppConstants().sendTestMail(),
                350, 160, AppGlobal.getAppConstants().from(), email) {

            @Override
            protected void okPressed() {
                final TextField<String> fromField = getFirstField();
                // Both fields must validate. toField disallows blank input, so an empty recipient
                // stops the send.
                if (!fromField.validate())
                    return;
                if (!toField.validate())
                    return;

                String from = fromField.getValue();
                String receiver = toField.getValue();
                // Writes the chosen sender into the settings object passed in, which is the one
                // built by the form.
                setting.setFrom(from);

                // Sends to a single recipient with a fixed subject and body.
                ServiceProvider.getInstance().getEmailService().sendMail(setting, new String[]{receiver},
                        "test", "This is a test mail. Please just ignore it.",
                        new LogoutCallback<Boolean>() {
                            public void onFailure(Throwable throwable) {
                                AppGlobal.handleRequestException(throwable);
                            }

                            public void doSuccess(Boolean aBoolean) {
                                // The window hides on any server reply. The Boolean only chooses
                                // between the success info box and the failure alert.
                                getWindow().hide();

                                if (aBoolean) {
                                    MessageBox.info(AppGlobal.getAppConstants().succeed(), AppGlobal.getAppConstants().sendSucceed(), null);
                                } else {
                                    MessageBox.alert(AppGlobal.getAppConstants().failure(), AppGlobal.getAppConstants().sendFailed(), null);
                                }
                            }
                        });
            }
        };

        FormPanel form = dlg.getFormPanel();
        toField.setFieldLabel(AppGlobal.getAppConstants().toInEmail());
        toField.setAllowBlank(false);
        form.add(toField);

        // Shown only after the recipient field has been added.
        dlg.setVisible(true);
    }

    /**
     * Columns are a row number, host, port and username, then the edit and delete actions. The row
     * numberer and both actions are also registered as plugins below.
     */
    private Grid<BeanModel> createGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        RowNumberer rowNumberer = new RowNumberer();
        configs.add(rowNumberer);
        ColumnConfig column = new ColumnConfig("host", AppGlobal.getAppConstants().server(), 200);
        configs.add(column);
        column = new ColumnConfig("port", AppGlobal.getAppConstants().port(), 100);
        configs.add(column);
        column = new ColumnConfig("username", AppGlobal.getAppConstants().user(), 100);
        configs.add(column);

        RowAction editAct = new RowAction("img/hd/icon_edit.gif") {
            @Override
            public void onClick(GridEvent ge) {
                // Reads the SMTPSettings bean wrapped in the clicked row's BeanModel.
                SMTPSettings smtpSettings = (SMTPSettings) ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                // In the MSP edition, global settings can be neither edited nor deleted. The same
                // check appears in the delete action.
                if ( AppGlobal.getEdition().isMsp() && smtpSettings.isGlobal() ) {
                    AppGlobal.alert(AppGlobal.getAppConstants().globalSmtpCannotModifiedOrDelete());
                    return;
                }

                boolean onlyAllowBcc = false;
                // In the hosted edition, a username that contains the hosted domain suffix after
                // its first character, and does not start with either exempted prefix, opens the
                // dialog in bcc-only mode. Example: "x" plus the suffix gives an indexOf of 1,
                // which is greater than 0, so onlyAllowBcc is set.
                if (ClientState.getInstance().isHostedEdition() &&
                        smtpSettings.getUsername().indexOf("@helpdesk.example") > 0 &&
                        !smtpSettings.getUsername().startsWith("support@") &&  // support@ and sales@ stay fully editable
                        !smtpSettings.getUsername().startsWith("sales@")) {
                    onlyAllowBcc = true;
                }

                showSMTPDetailsWindow(smtpSettings, onlyAllowBcc);
            }
        };
        configs.add(editAct);

        RowAction deleteAct = new RowAction("img/delete.gif") {
            @Override
            public void onClick(GridEvent ge) {
                final SMTPSettings smtp = (SMTPSettings) ((BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex())).getBean();
                if ( AppGlobal.getEdition().isMsp() && smtp.isGlobal() ) {
                    AppGlobal.alert(AppGlobal.getAppConstants().globalSmtpCannotModifiedOrDelete());
                    return;
                }

                // The same hosted-username test as the edit action, but here it blocks deletion
                // completely.
                if (ClientState.getInstance().isHostedEdition() &&
                        smtp.getUsername().indexOf("@helpdesk.example") > 0 &&
                        !smtp.getUsername().startsWith("support@") &&
                        !smtp.getUsername().startsWith("sales@")) {
                    AppGlobal.alert("Cannot delete");
                    return;
                }

                // The confirm box is asynchronous. removeSMTP runs only when the clicked button's
                // item id is "yes".
                MessageBox.confirm(AppGlobal.getAppConstants().confirm(), AppGlobal.getAppConstants().confirmDelete(), new Listener<MessageBoxEvent>() {
                    public void handleEvent(MessageBoxEvent be) {
                        if (be.getButtonClicked().getItemId().equals("yes")) {
                            ServiceProvider.getInstance().getEmailService().removeSMTP(smtp,
                                    new LogoutCallback<Void>() {
                                        public void onFailure(Throwable throwable) {
                                            AppGlobal.handleRequestException(throwable);
                                        }

                                        public void doSuccess(Void aVoid) {
                                            refresh();
                                        }
                                    });
                        }
                    }
                });
            }
        };
        configs.add(deleteAct);

        // The load config argument is ignored, and every load fetches the full list.
        RpcProxy<List<SMTPSettings>> proxy = new RpcProxy<List<SMTPSettings>>() {
            @Override
            protected void load(Object o, final AsyncCallback<List<SMTPSettings>> listAsyncCallback) {
                ServiceProvider.getInstance().getEmailService().getAllSMTPs(new LogoutCallback<ArrayList<SMTPSettings>>() {
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    public void doSuccess(ArrayList<SMTPSettings> o) {
                        // The cache is set before the loader gets the rows, so any dialog opened
                        // after the grid fills sees the current list.
                        _settingList = o;
                        listAsyncCallback.onSuccess(o);
                    }
                });
            }
        };

        // BeanModelReader wraps each SMTPSettings as a BeanModel, so the column ids host, port and
        // username are read as bean properties.
        _loader = new BaseListLoader<ListLoadResult<BeanModel>>(proxy, new BeanModelReader());
        ListStore<BeanModel> store = new ListStore<BeanModel>(_loader);

        ColumnModel cm = new ColumnModel(configs);
        Grid<BeanModel> grid = new Grid<BeanModel>(store, cm);
        // The host column takes the remaining width.
        grid.setAutoExpandColumn("host");
        // Without these plugin registrations, the numbers and action icons would not react or
        // render in the grid.
        grid.addPlugin(rowNumberer);
        grid.addPlugin(editAct);
        grid.addPlugin(deleteAct);
        grid.setStripeRows(true);
        return grid;
    }

    /**
     * Asynchronous: it returns before the rows arrive.
     */
    public void load() {
        _loader.load();
    }

    /**
     * Called by every successful add, update and remove callback to reload the grid.
     */
    public void refresh() {
        load();
    }
}
