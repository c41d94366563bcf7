/*
 * Wraps a GlobalNotification's customer-created notification setting in one editor item, shown
 * inside a 500px-wide, vertically scrolling form panel. The item is built from the notification's
 * value at construction. getNotifications first calls updateValue on the item and then returns the
 * same GlobalNotification instance, so edits are read back through that call.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.GlobalNotification;

public class NotificationSettingsPanel extends LayoutContainer {

    private GlobalNotification _notification;
    /**
     * The item class is nested in the customer package's panel of the same simple name, which is
     * why it is written fully qualified.
     */
    private com.fentenia.web.client.customer.NotificationSettingsPanel.NotificationItem _customerRegister;

    public NotificationSettingsPanel(GlobalNotification notification) {
        _notification = notification;
        setLayout(new FitLayout());
        final ContentPanel general = new ContentPanel(new FormLayout());
        general.setHeaderVisible(false);
        general.setWidth(500);
        general.setBodyStyle("padding: 10px");
        general.setScrollMode(Style.Scroll.AUTOY);

        _customerRegister = new com.fentenia.web.client.customer.NotificationSettingsPanel.NotificationItem("",notification.getCustomerCreatedNotifications());
        _customerRegister.setBorders(false);
        general.add(_customerRegister);
        add(general);
    }


    /**
     * Switches the item's editor into source editing mode.
     */
    public void setSrcEditMode(){
        _customerRegister.getEditor().setSourceEditMode();
    }

    public GlobalNotification getNotifications() {
        _customerRegister.updateValue();
        return _notification;
    }
}
