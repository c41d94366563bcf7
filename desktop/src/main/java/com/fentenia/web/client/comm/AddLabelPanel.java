/*
 * Builds a form for creating or editing a ticket label: a name field with a color picker, a
 * three-way font size radio group, and, for admin or root users only, a checkbox that makes the
 * label apply to all users. Each change to the name, color or font size calls refreshPreview,
 * which redraws an escaped HTML sample in the east region. getTicketLabel validates the form and
 * turns it into a TicketUserLabel or TicketCustomerLabel. doSubmit sends that as a new label,
 * while modifyLabel sends it carrying the loaded label's ID and then resets the form. The _label
 * field marks the mode (null while adding), and setMode swaps Add for Save and Cancel to match.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.List;

public class AddLabelPanel extends ContentPanel {
    private TextField<String> _labelField;
    private RadioGroup _groupFont;
    private LayoutContainer _previewer;
    private ColorPicker _colorPicker;
    /**
     * Created only for admin and root users, so every use checks it for null first.
     */
    private CheckBox _globalChecker;
    private Button _buttonAdd, _buttonSave, _buttonCancel;
    /**
     * Label being edited, or null while adding; its ID is copied into the submitted label and its
     * presence decides which buttons show at construction.
     */
    private TicketLabel _label;

    public AddLabelPanel() {
        this(null);
    }
    public AddLabelPanel(TicketLabel label) {
        setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);

        _label = label;

        setLayout(new BorderLayout());

        FormPanel left = new FormPanel();
        left.setLabelWidth(120);
        left.setFieldWidth(300);
        left.setHeaderVisible(false);
        left.setBorders(false);
        left.setBodyBorder(false);
        left.setStyleName("label-form-panel");
        left.setStyleAttribute("background", "white");

        _previewer = new LayoutContainer();
        _previewer.setStyleName("label-previewer");

        _labelField = new TextField<String>();
        _labelField.addKeyListener(new KeyListener() {
            @Override
            public void componentKeyPress(ComponentEvent evt) {
                if (evt.getKeyCode() == 13) { // Enter key
                    // Enter calls doSubmit whichever mode is active; getTicketLabel still copies
                    // the loaded ID whenever _label is set.
                    doSubmit();
                }
            }
        });
        // Key-up fires after the typed character reaches the field, so refreshPreview reads the
        // updated text.
        _labelField.addListener(Events.OnKeyUp, new Listener<FieldEvent>() {
            @Override
            public void handleEvent(FieldEvent be) {
                refreshPreview();
            }
        });

        _colorPicker = new ColorPicker();
        // Default color; resetFields restores the same value.
        _colorPicker.setColor("#000080");
        // AdapterField wraps the color picker so it can share one row with the name field under
        // the name caption.
        MultiField mfd = new MultiField(AppGlobal.getAppConstants().name(), _labelField, new AdapterField(_colorPicker));
        left.add(mfd);

        _colorPicker.addColorSelectedListener(new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent be) {
                refreshPreview();
            }
        });

        _groupFont = new RadioGroup();
        _groupFont.setOrientation(Style.Orientation.VERTICAL);
        _groupFont.setSpacing(0);

        Radio radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().small());
        // Each radio stores its font size code as a short under the key font_size; initData,
        // refreshPreview and getTicketLabel read it back with a Short cast, so the stored type
        // must stay short.
        radio.setData("font_size", (short) 0);
        _groupFont.add(radio);
        // Small starts selected, and resetFields reselects the first radio to match.
        _groupFont.setValue(radio);
        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().medium());
        radio.setData("font_size", (short) 1);
        _groupFont.add(radio);
        radio = new Radio();
        radio.setBoxLabel(AppGlobal.getAppConstants().large());
        radio.setData("font_size", (short) 2);
        _groupFont.add(radio);
        _groupFont.setFieldLabel(AppGlobal.getAppConstants().fontSize());

        left.add(_groupFont);

        _groupFont.addListener(Events.Change, new Listener<FieldEvent>() {
            @Override
            public void handleEvent(FieldEvent be) {
                refreshPreview();
            }
        });

        // The role is checked once here, so whether the global checkbox exists is fixed for the
        // panel's lifetime.
        int role = AppGlobal.getCurrentUser().getRole();
        if (role == User.ROLE_ADMIN || role == User.ROLE_ROOT) {
            _globalChecker = new CheckBox();
            _globalChecker.setFieldLabel(AppGlobal.getAppConstants().forAllUsers());
            _globalChecker.setBoxLabel("&nbsp;");
            left.add(_globalChecker);
        }

        _buttonAdd = new Button(AppGlobal.getAppConstants().txtAdd(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                doSubmit();
            }
        });
        left.addButton(_buttonAdd);
        left.setButtonAlign(Style.HorizontalAlignment.LEFT);
        // Initial visibility follows the constructor argument, giving the same result as
        // setMode(label != null).
        _buttonAdd.setVisible(_label == null);

        _buttonSave = new Button(AppGlobal.getAppConstants().save(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                modifyLabel();
            }
        });
        left.addButton(_buttonSave);
        _buttonSave.setVisible(_label != null);

        _buttonCancel = new Button(AppGlobal.getAppConstants().cancel(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                cancelModify();
            }
        });
        left.addButton(_buttonCancel);
        _buttonCancel.setVisible(_label != null);

        BorderLayoutData centerData = new BorderLayoutData(Style.LayoutRegion.CENTER);
        add(left, centerData);

        // The preview gets a fixed 220 pixel east region beside the form.
        BorderLayoutData eastData = new BorderLayoutData(Style.LayoutRegion.EAST, 220f);
        add(_previewer, eastData);

        // Fills the fields from the label passed in; returns at once when adding.
        initData();
    }

    /**
     * Saves edits through the same addLabel call that doSubmit uses, and the request carries the
     * loaded label's ID from getTicketLabel. On success it runs addLabelCallback, then clears the
     * form and returns to add mode; a null reply shows modifyFailed and leaves the edit open.
     */
    private void modifyLabel() {
        if (_label == null)
            return;

        TicketLabel label = getTicketLabel();
        if (label == null)
            return;
        ServiceProvider.getInstance().getLabelService().addLabel(label, new LogoutCallback<TicketLabel>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(TicketLabel ticketLabel) {
                if (ticketLabel != null) {
                    addLabelCallback(ticketLabel);
                    resetFields();
                    setMode(false);
                }
                else {
                    AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
                }
            }
        });
    }

    /**
     * Drops the loaded label, clears the form and switches back to add mode; loadLabel also uses
     * it when it refuses a label.
     */
    public void cancelModify() {
        resetFields();
        setMode(false);
    }

    /**
     * Users who are neither admin nor root cannot edit a global TicketCustomerLabel, so for them
     * the form is cleared instead. Any other label is shown through initData, and Save and Cancel
     * replace Add.
     */
    public void loadLabel(TicketLabel label) {
        int role = AppGlobal.getCurrentUser().getRole();
        if (label instanceof TicketCustomerLabel && role != User.ROLE_ADMIN && role != User.ROLE_ROOT) {
            cancelModify();
            return;
        }

        _label = label;
        initData();

        setMode(true);
    }

    private void resetFields() {
        // Clearing _label makes getTicketLabel build labels without an ID again.
        _label = null;
        _labelField.setValue("");
        _colorPicker.setColor("#000080");
        // Index 0 is the Small radio, the first one added in the constructor.
        _groupFont.setValue((Radio)_groupFont.getAll().get(0));
        if (_globalChecker != null) {
            // Re-enabled because initData disables it while a label is being edited.
            _globalChecker.setEnabled(true);
        }
        refreshPreview();
    }

    /**
     * Only changes button visibility; the caller must keep _label consistent with the chosen mode.
     */
    public void setMode(boolean bModify) {
        _buttonAdd.setVisible(!bModify);
        _buttonSave.setVisible(bModify);
        _buttonCancel.setVisible(bModify);
    }

    private void initData() {
        if (_label == null)
            return;

        _labelField.setValue(_label.getName());
        _colorPicker.setColor(_label.getColor());

        List<Field<?>> radios = _groupFont.getAll();
        // Selects the radio whose font_size code equals the label's font; if none matches, the
        // earlier selection stays.
        for (Field<?> field : radios) {
            Radio radio = (Radio)field;
            short v = (Short)radio.getData("font_size");
            if (v == _label.getFont()) {
                _groupFont.setValue(radio);
                break;
            }
        }

        // A saved label's type is shown here and the checkbox is locked, so the subclass built by
        // getTicketLabel stays the same during editing.
        if (_globalChecker != null) {
            _globalChecker.setValue(_label instanceof TicketCustomerLabel);
            _globalChecker.setEnabled(false);
        }

        refreshPreview();
    }

    /**
     * Rebuilds the preview from scratch each time, and a blank or whitespace-only name leaves it
     * empty. Example: name Bug, color #000080 and Medium give a div styled
     * color:#000080;font-size:14px containing Bug.
     */
    private void refreshPreview() {
        _previewer.removeAll();
        String v = _labelField.getValue();
        if (v == null || v.trim().length() == 0) {
            return;
        }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<div style=\"");
        String color = _colorPicker.getColor();
        // The color is HTML-escaped before it goes into the style attribute, and the name is
        // escaped the same way below.
        stringBuffer.append("color:").append(color == null ? "" : SafeHtmlUtils.htmlEscape(color));
        Radio r = _groupFont.getValue();
        if (r != null) {
            short s = (Short)r.getData("font_size");
            // 14px is the fallback for a code outside 0 to 2.
            String size = "14px";
            switch (s) {
                case 0:
                    size = "12px";
                    break;
                case 1:
                    size = "14px";
                    break;
                case 2:
                    size = "16px";
                    break;
            }
            stringBuffer.append(";font-size:").append(size);
        }
        stringBuffer.append("\">").append(SafeHtmlUtils.htmlEscape(v)).append("</div>");
        _previewer.add(new Html(stringBuffer.toString()));
        _previewer.layout();
    }

    /**
     * Hook that receives the label the server returns after a successful add or save; it does
     * nothing here, so subclasses override it to react.
     */
    protected void addLabelCallback(TicketLabel label) {
        // to be overrided
    }

    /**
     * Validates and sends the form as a label to add. On success only addLabelCallback runs and
     * the fields are kept; a null reply shows addFailed.
     */
    public void doSubmit() {
        TicketLabel label = getTicketLabel();
        if (label == null)
            return;
        ServiceProvider.getInstance().getLabelService().addLabel(label, new LogoutCallback<TicketLabel>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(TicketLabel label) {
                if (label != null) {
                    addLabelCallback(label);
                }
                else {
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                }
            }
        });
    }

    /**
     * Alerts and returns null on a blank name, which stops both callers. The global checkbox picks
     * the class: checked gives TicketCustomerLabel, while unchecked or absent gives
     * TicketUserLabel. The name is stored untrimmed.
     */
    private TicketLabel getTicketLabel() {
        String labelName = _labelField.getValue();
        if (labelName == null || labelName.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().labelNameRequired());
            return null;
        }

        TicketLabel label;
        if (_globalChecker != null && _globalChecker.getValue()) {
            label = new TicketCustomerLabel();
        }
        else {
            label = new TicketUserLabel();
        }
        label.setName(labelName);
        label.setColor(_colorPicker.getColor());
        Radio r = _groupFont.getValue();
        // The font is set only when a radio is selected.
        if (r != null) {
            short font = (Short)r.getData("font_size");
            label.setFont(font);
        }

        // In case of 'modify'
        if (_label != null) {
            label.setID(_label.getID());
        }

        return label;
    }

}
