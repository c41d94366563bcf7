/*
 * Collects the scope of an export as a form: either all records or a range. A range is either a
 * named preset or custom from/to dates. Two listeners keep the preset combo and the date box shown
 * or hidden according to the radio and combo choices. getQueryString reads those choices and that
 * visibility to pick one of three query strings. validate checks only the custom dates, and only
 * while they are shown.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.DateRangeBox;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.fentenia.web.client.AppGlobal;

public class ExportOptionsPanel extends FormPanel {
    private RadioGroup radioGroup;
    private Radio all;
    private Radio range;

    private ComboBox<BaseModel> rangeCombo;
    private DateRangeBox rangeBox;


    public ExportOptionsPanel(){
        setHeaderVisible(false);

        radioGroup = new RadioGroup();
        radioGroup.setHideLabel(true);
        radioGroup.setOrientation(Style.Orientation.VERTICAL);
        all = new Radio();
        all.setBoxLabel(AppGlobal.getAppConstants().all());
        radioGroup.add(all);

        range = new Radio();
        range.setBoxLabel("Range");
        radioGroup.add(range);

        // All is the starting choice, so the combo and the date box start hidden.
        radioGroup.setValue(all);
        add(radioGroup);

        rangeCombo = new ComboBox<BaseModel>();
        rangeCombo.setHideLabel(true);
        rangeCombo.setTriggerAction(ComboBox.TriggerAction.ALL);

        ListStore<BaseModel> store = new ListStore<BaseModel>();
        // Each option keeps "value", the token sent in the query, and "label", the shown text.
        BaseModel lastDay = new BaseModel();
        lastDay.set("value","last_24_hours");
        lastDay.set("label","Last 24 hours");
        store.add(lastDay);

        BaseModel today = new BaseModel();
        today.set("value","today");
        today.set("label","Today");
        store.add(today);

        BaseModel yesterday = new BaseModel();
        yesterday.set("value","yesterday");
        yesterday.set("label","Yesterday");
        store.add(yesterday);

        BaseModel last7days = new BaseModel();
        last7days.set("value","last_7_days");
        last7days.set("label","Last 7 days");
        store.add(last7days);

        BaseModel last90days = new BaseModel();
        last90days.set("value","last_30_days");
        last90days.set("label","Last 30 days");
        store.add(last90days);

        // Final so both listeners can compare the selection to this exact instance with ==.
        final BaseModel custom = new BaseModel();
        custom.set("value","customize");
        custom.set("label","Customize");
        store.add(custom);

        rangeCombo.setStore(store);
        rangeCombo.setDisplayField("label");
        // Preselected, so choosing Range without touching the combo yields "range=last_24_hours".
        rangeCombo.setValue(lastDay);
        rangeCombo.setEditable(false);
        add(rangeCombo);
        rangeCombo.setVisible(false);

        rangeBox = new DateRangeBox();
        add(rangeBox);
        rangeBox.setVisible(false);


        // The combo shows only for Range. The date box shows only when Range is chosen and the
        // combo still holds Customize, so switching back to Range restores the box if Customize
        // was picked earlier.
        radioGroup.addListener(Events.Change, new Listener<FieldEvent>() {
        	public void handleEvent(FieldEvent fieldEvent) {
				rangeCombo.setVisible(radioGroup.getValue() == range);
				rangeBox.setVisible(radioGroup.getValue() == range && rangeCombo.getValue() == custom);
			}
		});
        // The date box shows only while the combo is visible and Customize is selected.
        rangeCombo.addSelectionChangedListener(new SelectionChangedListener<BaseModel>() {
			public void selectionChanged(SelectionChangedEvent<BaseModel> baseModelSelectionChangedEvent) {
                rangeBox.setVisible(rangeCombo.isVisible() && baseModelSelectionChangedEvent.getSelectedItem() == custom);
			}
		});
    }

    /**
     * Builds the export's query parameters with no leading separator. All gives "". Range with
     * Today gives "range=today". Range with Customize gives "from=" and "to=" dates in the YMD
     * format. The custom branch is chosen by whether the date box is visible, not by reading the
     * combo.
     */
    public String getQueryString(){

        if (radioGroup.getValue() == all){
            return "";
        }

        if (rangeBox.isVisible()){
            return "from=" + AppGlobal.formatDate(rangeBox.getFrom(), AppGlobal.DateFormat.YMD) + "&to=" + AppGlobal.formatDate(rangeBox.getTo(), AppGlobal.DateFormat.YMD);
        }

        return "range=" + rangeCombo.getValue().get("value");
    }

    /**
     * Returns true whenever the date box is hidden. Otherwise it returns the date box's own check.
     */
    public boolean validate(){
        if (rangeBox.isVisible()){
            return rangeBox.validate();
        }

        return true;
    }
}
