/*
 * Form field set for editing a web server address, port and an optional force-HTTPS flag, read
 * back as a Site through getSite. The constructor fills in localhost and port 80, then takes
 * values from a given site; createWindow wraps the panel in a modal dialog whose OK button
 * validates, stores the site in MainPanel and saves it through the main RPC service.
 */
package com.allarel.web.client;

import com.common.client.data.Site;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class ServerSitePanel extends FieldSet {
    private TextField<String> _serverField;
    private NumberField _portField;
    /**
     * Created with the field rather than in the constructor, so it exists and is read by getSite
     * even when showSSL is false and it is never added to the form.
     */
    private CheckBox _useSSL = new CheckBox();

    public ServerSitePanel(Site site, boolean showSSL) {
        FormLayout fl = new FormLayout();
        // Wide enough for the labels, which the nowrap styles below also keep on one line.
        fl.setLabelWidth(160);
        this.setLayout(fl);

        _serverField = new TextField<String>();
        _serverField.setFieldLabel(DesktopConstants.INSTANCE.site_server());
        _serverField.setAllowBlank(false);
        _serverField.setValue("localhost");
        this.add(_serverField);

        _portField = new NumberField();
        // Makes the field's value an Integer, which getPort unboxes.
        _portField.setPropertyEditorType(Integer.class);
        _portField.setLabelStyle("white-space:nowrap");
        _serverField.setLabelStyle("white-space:nowrap");
        _portField.setFieldLabel(DesktopConstants.INSTANCE.site_port());
        _portField.setAllowBlank(false);
        _portField.setValue(80);
        this.add(_portField);

        if (showSSL) {
            // The box label is HTML, hence the br tag splitting it over two lines.
            _useSSL.setBoxLabel("Force agents to use https connection?<br>" +
                                "(port must be changed to https port too)");
            _useSSL.setFieldLabel("");
            _useSSL.setLabelSeparator("&nbsp;");
            this.add(_useSSL);

            _useSSL.addListener(Events.Change, new Listener<FieldEvent>() {
                public void handleEvent(FieldEvent event) {
                    // The port is switched only in the hosted edition: ticking gives 443,
                    // unticking gives 80; elsewhere the port is left to the user.
                    if (ClientState.getInstance().isHostedEdition()) {
                        Boolean b = _useSSL.getValue();
                        if (b) {
                            _portField.setValue(443);
                        } else {
                            _portField.setValue(80);
                        }
                    }
                }
            });
        }

        // Runs after the defaults so a given site overrides them.
        if (site != null) {
            _serverField.setValue(site.getServer());
            _portField.setValue(site.getPort());
            _useSSL.setValue(site.isSSL());
        }
    }

    public String getServer() {
        return _serverField.getValue();
    }

    public int getPort() {
        // Throws if the port field is empty, since the null value cannot be unboxed.
        return _portField.getValue().intValue();
    }

    public Site getSite() {
        Site s = new Site();
        s.setServer(getServer());
        s.setPort(getPort());
        // With showSSL false the box was never shown, so this still carries site.isSSL() from the
        // constructor, and a site edited through createWindow keeps its SSL flag.
        s.setSSL(_useSSL.getValue());
        return s;
    }

    public static Window createWindow(Site site) {
        final Window w = new Window();
        w.setHeadingHtml(AppGlobal.getConstants().web_server_info());
        w.setLayout(new FitLayout());
        w.setHeight(180);
        w.setWidth(480);

        // SSL is hidden in this dialog; the listeners can reach the panel's private fields because
        // they sit inside the same class.
        final ServerSitePanel fieldset = new ServerSitePanel(site, false);
        fieldset.setBorders(false);
        w.add(fieldset);

        w.setModal(true);

        w.setButtonAlign(Style.HorizontalAlignment.CENTER);

        Button okBtn = new Button(AppGlobal.getConstants().ok());
        okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // Invalid input returns early and leaves the window open so the user can correct
                // it.
                if (!fieldset._serverField.validate() || !fieldset._portField.validate()) {
                    return;
                }
                final Site s = fieldset.getSite();

                // The site is stored locally before the server call and the window hides at once;
                // the success box appears only when the RPC returns, and a failed save does not
                // undo the local change.
                MainPanel.setServerSite(s);

                ServiceProvider.getInstance().getMainService().setSite(s, new LogoutCallback<Boolean>() {
                    @Override
                    public void doSuccess(Boolean aBoolean) {
                        MessageBox.info(AppGlobal.getConstants().success(), AppGlobal.getConstants().saved_successfully(), null);
                    }
                });

                w.hide();
            }
        });

        Button cancelBtn = new Button(AppGlobal.getConstants().cancel());

        cancelBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                w.hide();
            }
        });

        w.addButton(okBtn);
        w.addButton(cancelBtn);

        return w;
    }
}
