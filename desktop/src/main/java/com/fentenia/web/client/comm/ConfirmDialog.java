/*
 * Provides an OK/Cancel dialog base whose OK click runs the subclass's doOk and whose Cancel click
 * runs doCancel, which by default just hides the dialog. setWidget does all the setup: it creates
 * the buttons, labels them from the app constants, wires both listeners, adds the content widget
 * and fixes the width at 550. The single-argument constructor skips that setup, so the button
 * helpers below depend on setWidget having been called first.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.AppGlobal;

public abstract class ConfirmDialog extends Dialog {

    private Widget _widget;

    /**
     * Only sets modality; buttons, listeners and width stay unconfigured until setWidget is
     * called.
     */
    public ConfirmDialog(boolean modal) {
        setModal(modal);
    }

    public ConfirmDialog(Widget widget, boolean modal) {
        setModal(modal);
        setWidget(widget);
    }

    public Widget getWidget() {
        return _widget;
    }

    public void setWidget(Widget widget) {
        _widget = widget;

        setButtons(OKCANCEL);
        setButtonAlign(Style.HorizontalAlignment.CENTER);

        Button btnOk = this.getOkButton();
        Button btnCancel = this.getCancelButton();
        btnOk.setText(AppGlobal.getAppConstants().ok());
        btnCancel.setText(AppGlobal.getAppConstants().cancel());

        btnOk.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent event) {
                doOk();
            }
        });

        btnCancel.addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent event) {
                doCancel();
            }
        });

        // A null widget still gets buttons and width; only adding the content is skipped.
        if (widget != null) {
            add(widget);
        }

        setAutoWidth(false);
        setWidth(550);

    }


    public Button getOkButton() {
        return this.getButtonById(Dialog.OK);
    }

    public Button getCancelButton() {
        return this.getButtonById(Dialog.CANCEL);
    }

    /**
     * With OK hidden, Cancel is the only remaining action, so its label becomes Close; clicking it
     * still runs doCancel.
     */
    public void hideOkButton(){
        this.getOkButton().setVisible(false);
        this.changeCancelToClose();
    }

    public void hideCancelButton(){
        this.getCancelButton().setVisible(false);
    }

    public void hideButtons(){
        this.getOkButton().setVisible(false);
        this.hideCancelButton();
    }

    public void changeCancelToClose(){
        this.getCancelButton().setText(AppGlobal.getAppConstants().close());
    }

    abstract public void doOk();

    /**
     * The default only hides the dialog; override it to add cleanup or other behaviour.
     */
    public void doCancel() {
        this.setVisible(false);
    }

    public void setAutoSize(boolean autoSize) {
        setAutoWidth(autoSize);
        setAutoHeight(autoSize);
    }
}
