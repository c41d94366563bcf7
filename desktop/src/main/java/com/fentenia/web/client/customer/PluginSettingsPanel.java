/*
 * Builds a form for configuring an embeddable feedback tab and turns the chosen settings into an
 * HTML snippet that loads a feedback script and calls its tab function. The constructor lays out
 * fixed fields for tab text, color, side, top offset, captcha and fixed positioning. It then asks
 * the ticket service for custom attributes and, when the reply arrives, appends a collapsible
 * field set of extra-field checkboxes. generateCode reads every field, and getExtraFieldsOptions
 * with getCustomAttributes turns the checked extras into a comma-separated list while adding to
 * the shared height counter. Those helpers read the field set and the priority and category boxes,
 * so generateCode needs the attribute reply to have arrived first.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.core.client.GWT;
import com.fentenia.data.CustomAttribute;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ColorPicker;

import java.util.ArrayList;
import java.util.List;

public class PluginSettingsPanel extends FormPanel {

    private ComboBox<BaseModel> textCombo;
    private TextField<String> colorField;
    private RadioGroup positionRadioGroup;
    private NumberField offsetField;
    private CheckBox fixedCheck;
    private CheckBox captchaCheck;
    private CheckBox priorityCheck;
    private CheckBox categoryCheck;

    private FieldSet _customAttributesFieldSet;

    private List<CheckBox> customAttributeChecks = new ArrayList<CheckBox>();
    /**
     * Popup height in pixels. Each generateCode call resets it to 510, then getExtraFieldsOptions
     * and the captcha check raise it, so it only holds a meaningful value during that call.
     */
    private int height;

    public PluginSettingsPanel() {
        super();

        setHeaderVisible(false);
        buildUI();
    }

    private void buildUI() {
        setLabelWidth(150);

        textCombo = new ComboBox<BaseModel>();
        textCombo.setFieldLabel(AppGlobal.getAppConstants().tabText());

        // Each store entry keeps its code under "value" and its caption under "label". The combo
        // shows the label, while generateCode uses the value to pick the tab image, so choosing
        // Ask Us yields ask_us.png.
        ListStore<BaseModel> store = new ListStore<BaseModel>();

        BaseModel ask = new BaseModel();
        ask.set("value", "ask_us");
        ask.set("label", "Ask Us");
        store.add(ask);

        BaseModel contact = new BaseModel();
        contact.set("value", "contact");
        contact.set("label", "Contact");
        store.add(contact);

         BaseModel feedback = new BaseModel();
        feedback.set("value", "feedback");
        feedback.set("label", "Feedback");
        store.add(feedback);

        BaseModel help = new BaseModel();
        help.set("value", "help");
        help.set("label", "Help");
        store.add(help);

        BaseModel questions = new BaseModel();
        questions.set("value", "questions");
        questions.set("label", "Questions");
        store.add(questions);

        BaseModel service = new BaseModel();
        service.set("value", "service");
        service.set("label", "Service");
        store.add(service);

        BaseModel support = new BaseModel();
        support.set("value", "support");
        support.set("label", "Support");
        store.add(support);

        textCombo.setStore(store);
        textCombo.setDisplayField("label");
        textCombo.setValue(ask);
        // The combo is not editable, and TriggerAction.ALL lists every entry on each trigger click
        // instead of filtering by typed text, so the choice comes from the store.
        textCombo.setEditable(false);
        textCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        add(textCombo);
        
        MultiField colorFieldWrapper = new MultiField();
        colorFieldWrapper.setFieldLabel(AppGlobal.getAppConstants().tabColor());

        colorField = new TextField<String>();
        colorField.setWidth(190);
        colorFieldWrapper.add(colorField);

        final ColorPicker colorPicker = new ColorPicker();

        colorFieldWrapper.add((Field) new AdapterField(colorPicker));
        // Picking a color copies it into the text field, which is what generateCode reads as
        // backColor.
        colorPicker.addColorSelectedListener(new Listener<ComponentEvent>() {

            public void handleEvent(ComponentEvent componentEvent) {
                colorField.setValue(colorPicker.getColor());
            }
        });


        // The default is set on the text field first and then pushed into the picker, so both
        // start with the same color.
        colorField.setValue("#0000FF");
        colorPicker.setColor(colorField.getValue());

        add(colorFieldWrapper);

        positionRadioGroup = new RadioGroup();
        positionRadioGroup.setFieldLabel(AppGlobal.getAppConstants().tabPosition());

        Radio leftRadio = new Radio();
        leftRadio.setBoxLabel(AppGlobal.getAppConstants().left());
        // The side sent to the script comes from this "value" data, not from the localized box
        // label, so the snippet gets left or right in any language.
        leftRadio.setData("value", "left");
        positionRadioGroup.add(leftRadio);

        Radio rightRadio = new Radio();
        rightRadio.setBoxLabel(AppGlobal.getAppConstants().right());
        rightRadio.setData("value", "right");
        positionRadioGroup.add(rightRadio);

        positionRadioGroup.setValue(leftRadio);
        add(positionRadioGroup);

        offsetField = new NumberField();
        // The Integer property editor keeps the offset a whole number. generateCode writes it as
        // the top value with a px suffix, so 200 becomes '200px'.
        offsetField.setPropertyEditorType(Integer.class);
        offsetField.setFieldLabel(AppGlobal.getAppConstants().tabOffset());
        offsetField.setValue(200);
        add(offsetField);

        captchaCheck = new CheckBox();
        captchaCheck.setLabelSeparator(" ");
        captchaCheck.setBoxLabel(AppGlobal.getAppConstants().withCaptcha());
        add(captchaCheck);

        fixedCheck = new CheckBox();
        fixedCheck.setLabelSeparator(" ");
        fixedCheck.setBoxLabel(AppGlobal.getAppConstants().fixedPosition());
        fixedCheck.setValue(true);
        add(fixedCheck);

        addCustomFields();
    }

    /**
     * Runs asynchronously: buildUI returns before the reply, so the field set, priorityCheck and
     * categoryCheck stay null until doSuccess runs. On failure the error goes to the global
     * request handler and no field set is added.
     */
    private void addCustomFields() {
        ServiceProvider.getInstance().getTicketService().getAllCustomAttributes(new LogoutCallback<ArrayList<CustomAttribute>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<CustomAttribute> customAttributes) {
                _customAttributesFieldSet = new FieldSet();
                _customAttributesFieldSet.setHeadingHtml("Add More Fields to Feedback Form");
                FormLayout layout = new FormLayout();

                _customAttributesFieldSet.setLayout(layout);

                CheckBoxGroup group = new CheckBoxGroup();
                group.setHideLabel(true);
                group.setOrientation(Style.Orientation.VERTICAL);

                // The Priority and Category boxes are added on every success, even when the
                // attribute list is null or empty.
                priorityCheck = new CheckBox();
                priorityCheck.setBoxLabel("Priority");
                group.add(priorityCheck);

                categoryCheck = new CheckBox();
                categoryCheck.setBoxLabel("Category");
                group.add(categoryCheck);

                if (customAttributes != null && customAttributes.size() > 0) {
                    for (CustomAttribute c : customAttributes) {
                        // Only attributes visible to users get a box. Each box carries its
                        // attribute under "d" so getCustomAttributes can read it back, and
                        // customAttributeChecks keeps the boxes in the order received.
                        if (c.isVisibleToUser()) {
                            CheckBox check = new CheckBox();
                            check.setBoxLabel(c.getName());
                            check.setData("d", c);
                            group.add(check);
                            customAttributeChecks.add(check);
                        }
                    }
                }

                _customAttributesFieldSet.add(group);
                // The field set starts collapsed with a toggle checkbox. Expanding it is what
                // turns extras on, since both helpers ignore every box while it is collapsed.
                _customAttributesFieldSet.setCheckboxToggle(true);
                _customAttributesFieldSet.collapse();
                PluginSettingsPanel.this.add(_customAttributesFieldSet);
                // The field set is added after the constructor has finished, so the form must lay
                // itself out again to show it.
                PluginSettingsPanel.this.layout();
            }
        });
    }

    /**
     * Returns the attributes of checked custom boxes. While the field set is collapsed it returns
     * an empty list, whatever boxes are checked.
     */
    private List<CustomAttribute> getCustomAttributes() {
        List<CustomAttribute> cs = new ArrayList<CustomAttribute>();
        if (_customAttributesFieldSet.isExpanded()) {
            for (CheckBox c : customAttributeChecks) {
                if (c.getValue()) {
                    cs.add((CustomAttribute) c.getData("d"));
                }
            }
        }

        return cs;
    }

    /**
     * Builds the ext parameter and adds to height as it goes: priority and category add 60 each,
     * and each custom attribute adds 130 if its type is 5 and 30 otherwise. With priority,
     * category, attribute 7 (type 5) and attribute 9 checked, the result is
     * "priority,category,7,9" and height grows by 280.
     */
    private String getExtraFieldsOptions() {
        StringBuilder sb = new StringBuilder();

        if (priorityCheck.getValue() && _customAttributesFieldSet.isExpanded()) {
            sb.append("priority,");
            height += 60;
        }

        if (categoryCheck.getValue() && _customAttributesFieldSet.isExpanded()) {
            sb.append("category,");
            height += 60;
        }

        List<CustomAttribute> customAttributes = getCustomAttributes();
        for (CustomAttribute c : customAttributes) {
            sb.append(c.getID()).append(',');
            height += c.getType() == 5 ? 130 : 30;
        }

        // Drops the trailing comma left by the last append. An empty builder is left as is, giving
        // an empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Assembles the embed snippet: a script tag for plugin/feedback.js under the host page base
     * URL, then an iHelpdesk.tab call with fixed width 620, the computed height, the form URL, and
     * the tab's image, color, offset, side and fixed flag. Height starts at 510, so captcha alone
     * gives 620 and captcha plus an expanded, checked priority box gives 680.
     */
    public String generateCode() {
        int width = 620;
        height = 510;
        // This call must come after height is reset, because it adds to height; calling it before
        // the reset would lose its increments.
        String ext = getExtraFieldsOptions();
        StringBuilder sb = new StringBuilder();
        String urlBase = GWT.getHostPageBaseURL();
        if (captchaCheck.getValue()) {
            height += 110;
        }

        StringBuffer url = new StringBuffer();
        // The customer's URL tail becomes cid, and when the tail is null cid stays "0".
        String cid =  "0";
        String tail = AppGlobal.getCustomer().getUrlTail();
        if(tail != null){
            cid = tail;
        }
        // The ext parameter is added only when some extra field was chosen, so a plain form URL
        // ends at the ca flag, as in .../plugin/form.jsp?cid=0&ca=false.
        url.append(urlBase).append("plugin/form.jsp?cid=").append(cid).append("&ca=").append(captchaCheck.getValue()).append(ext.length() > 0 ? ("&ext=" + ext) : "");

        sb.append("<script src='").append(urlBase).append("plugin/feedback.js' type='text/javascript'></script>\n")
                .append("<script type=\"text/javascript\">\n")
                .append("iHelpdesk.tab({\n")
                .append("width : ").append(width).append(",\n")
                .append("height : ").append(height).append(",\n")
                .append("url : '").append(url).append("',\n")
                .append("img : '").append(urlBase).append("plugin/images/").append((Object) textCombo.getValue().get("value")).append(".png',\n")
                .append("closeImg : '").append(urlBase).append("plugin/images/close.png',\n")
                .append("backColor : '").append(colorField.getValue()).append("',\n")
                .append("top : '").append((Object) offsetField.getValue()).append("px',\n")
                .append("position: '").append((Object) positionRadioGroup.getValue().getData("value")).append("',\n")
                .append("fixedPosition : ").append(fixedCheck.getValue()).append("\n")
                .append("});\n").append("</script>");

        return sb.toString();
    }
}
