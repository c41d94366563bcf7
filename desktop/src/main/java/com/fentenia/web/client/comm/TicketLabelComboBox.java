/*
 * A combo box that lists one user's ticket labels, loaded from the label service each time the
 * user is set. Setting the user clears the choices and the value, then sends a request tagged with
 * a sequence number. The store is filled only when the reply to the latest request arrives.
 * setTicketLabel only records a label, and each completed load then selects it.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;

public class TicketLabelComboBox extends SimpleComboBox2<TicketLabel> {
    private User user = null;
    private String userName = null;
    private TicketLabel _label;
    /**
     * This counter goes up on each request, and replies carrying an older number are ignored.
     */
    private int requestSeq = 0;

    public TicketLabelComboBox() {
        super();
        this.setDisplayField("name");
        ListStore<SimpleComboStore<TicketLabel>> subStore = new ListStore<SimpleComboStore<TicketLabel>>();
        setStore(subStore);
        setTriggerAction(ComboBox.TriggerAction.ALL);
        setForceSelection(true);
    }

    public void setUser(User user) {
        this.user = user;
        if (this.user != null && this.user.getName() != null) {
            this.userName = user.getName();
        } else {
            this.userName = null;
        }
        refreshStore();
    }

    /**
     * The User field is left as it is, so if userName is null here, refreshStore falls back to
     * that user's name.
     */
    public void setUser(String userName) {
        this.userName = userName;
        refreshStore();
    }

    public TicketLabel getTicketLabel() {
        return getSimpleValue();
    }

    /**
     * This does not change the current selection. The label is applied only when a later
     * refreshStore reply arrives.
     */
    public void setTicketLabel(TicketLabel ticketLabel) {
        this._label = ticketLabel;
    }

    private void refreshStore() {
        store.removeAll();
        // The old value is cleared before loading so the box never shows a label from the previous
        // user's list.
        setValue(null);

        if (userName == null && user != null) {
            userName = user.getName();
        }

        final int seq = ++requestSeq;
        ServiceProvider.getInstance().getLabelService().getLabels(userName,
                new LogoutCallback<ArrayList<ModelTicketLabel>>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        AppGlobal.handleRequestException(throwable);
                    }

                    @Override
                    public void doSuccess(ArrayList<ModelTicketLabel> modelTicketLabels) {
                        // Example: setUser("a") and then setUser("b") give sequence numbers 1 and
                        // 2. If the reply for 1 arrives after 2 was sent, 1 != 2, so it is dropped
                        // and a's labels never appear for b.
                        if (seq != requestSeq) {
                            return;
                        }
                        for (ModelTicketLabel md : modelTicketLabels) {
                            store.add(new SimpleComboStore<TicketLabel>(md.getName(), md.getTicketLabel(), "name"));
                        }
                        // _label is kept after use, so every later load selects it again.
                        if (_label != null) {
                            setSimpleValue(_label);
                        }
                    }
                });
    }
}
