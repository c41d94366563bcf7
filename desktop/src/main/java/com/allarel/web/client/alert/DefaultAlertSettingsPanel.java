/*
 * Fetches the default alert settings from the alert service, and only when they arrive builds a
 * form holding an AlertSettingPanel editor and an apply button that saves the edited settings
 * back. If the fetch fails, only a message text is added. refresh clears the panel's children and
 * repeats the whole request, so its content always comes from a fresh call.
 */
package com.allarel.web.client.alert;

import com.common.client.ui.CommonConstants;
import com.common.client.ui.LogoutCallback;
import com.allarel.alert.AlertSettings;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;

public class DefaultAlertSettingsPanel extends ContentPanel implements Refreshable {

    public DefaultAlertSettingsPanel()
    {
        setHeaderVisible(false);
        setScrollMode(Style.Scroll.AUTOY);
        buildUI();
    }

    private void buildUI()
    {
        // Children are added inside this asynchronous callback, after construction, so layout() is
        // called at the end to show them.
        ServiceProvider.getInstance().getAlertService().getDefaultAlertSettings(new LogoutCallback<AlertSettings>() {
            @Override
            public void doFailure(Throwable throwable) {
                addText(AppGlobal.getMessages().failed_to_get_data());
            }

            @Override
            public void doSuccess(AlertSettings alertSettings) {

                FormPanel form = new FormPanel();
                form.setHeaderVisible(false);
                form.setBodyBorder(false);
                form.setStyleAttribute("background", "white");
                form.add(new Html(AppGlobal.getMessages().applied_to_new_agents()));

                final AlertSettingPanel panel;
                // With no stored defaults, the editor is created empty instead of from a settings
                // object.
                if (alertSettings != null)
                {
                    panel = new AlertSettingPanel(alertSettings);
                }
                else
                {
                    panel = new AlertSettingPanel();
                }
                panel.setBodyBorder(false);

                form.add(panel);

                form.setButtonAlign(Style.HorizontalAlignment.CENTER);
                form.addButton(new Button(CommonConstants.INSTANCE.apply(), new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent buttonEvent) {
                        // Saving happens only when validation passes. A null reply means success;
                        // any non-null string is treated as a failure.
                        if (panel.validateFields())
                        {
                            ServiceProvider.getInstance().getAlertService().saveDefaultAlertSettings(panel.getAlertSettings(), new LogoutCallback<String>() {
                                @Override
                                public void doSuccess(String result) {
                                    if (result == null)
                                    {
                                        MessageBox.info(AppGlobal.getConstants().information(), AppGlobal.getConstants().updated_successfully(), null);
                                    }
                                    else
                                    {
                                        MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_save(), null);
                                    }
                                }
                            });
                        }
                    }
                }));

                add(form);
                layout();

            }
        });
    }

    public void refresh() {
        // Clearing first keeps the rebuilt form from stacking beneath the old one or beneath an
        // earlier error text.
        removeAll();
        buildUI();
    }
}
