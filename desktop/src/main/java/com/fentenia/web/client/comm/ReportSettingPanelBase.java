/*
 * Builds a form for common report settings: a required title, a period that is either relative (a
 * preset choice) or absolute (from and to dates), and a date format. The constructor only creates
 * the widgets with their defaults. initData copies a ReportSettingBase into the fields,
 * checkFields validates what was entered, and initReportSetting writes the entries back into a
 * setting object. A Change listener on the period radio switches between the preset combo and the
 * two date fields.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.Period;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.web.client.AppGlobal;

import java.util.Date;

public class ReportSettingPanelBase extends LayoutContainer{
	
	public static final String LAST_7_DAYS=AppGlobal.getAppConstants().last7Days();
	public static final String LAST_30_DAYS=AppGlobal.getAppConstants().last30Days();
	public static final String LAST_90_DAYS=AppGlobal.getAppConstants().last90Days();
	
	private TextField<String> _titleField;
	private Radio _relativeRadio;
	private Radio _absoluteRadio;
	private RadioGroup _periodGroup;
	private SimpleComboBox2<Integer> _relativePeriodCombo;
	private DateField _fromField;
	private DateField _toField;
	private SimpleComboBox2<String> _dateFormatCombo;
	
	/**
	 * Only its id is used after construction: initReportSetting copies the id onto the target
	 * setting when this field is not null.
	 */
	protected ReportSettingBase setting;

	public ReportSettingPanelBase(ReportSettingBase setting){
		this.setting=setting;
		createPanel();
	}
	
	private void createPanel(){
		setLayout(new FormLayout());
		setStyleAttribute("padding", "10px");
		setScrollMode(Style.Scroll.AUTO);
		
		_titleField=new TextField<String>();
		_titleField.setFieldLabel(AppGlobal.getAppConstants().reportTitle());
		_titleField.setAllowBlank(false);
		add(_titleField);
		
		_relativeRadio=new Radio();
		_relativeRadio.setBoxLabel(AppGlobal.getAppConstants().relative());
		_absoluteRadio=new Radio();
		_absoluteRadio.setBoxLabel(AppGlobal.getAppConstants().absolute());
		
		_periodGroup=new RadioGroup();
		_periodGroup.setFieldLabel(AppGlobal.getAppConstants().period());
		_periodGroup.add(_relativeRadio);
		_periodGroup.add(_absoluteRadio);
		add(_periodGroup);
		
		// Each key becomes the stored day count. 7, 30 and 90 are literal spans of days, while -1,
		// -2 and -3 are the last-month, this-month and this-week entries.
		_relativePeriodCombo=new SimpleComboBox2<Integer>();
		_relativePeriodCombo.add(7, LAST_7_DAYS);
		_relativePeriodCombo.add(30, LAST_30_DAYS);
		_relativePeriodCombo.add(90, LAST_90_DAYS);
		_relativePeriodCombo.add(-1, AppGlobal.getAppConstants().txtLastMonth().toLowerCase());
		_relativePeriodCombo.add(-2, AppGlobal.getAppConstants().thisMonth());
		_relativePeriodCombo.add(-3, AppGlobal.getAppConstants().thisWeek());
		_relativePeriodCombo.setSimpleValue(7);
		_relativePeriodCombo.setEditable(false);
		_relativePeriodCombo.setLabelSeparator("");
		add(_relativePeriodCombo);
		
		_fromField=new DateField();
		_fromField.setFieldLabel(AppGlobal.getAppConstants().from());
		_fromField.setAllowBlank(false);
		// The max is set to the construction time, so future dates are rejected; the to field also
		// defaults to that day.
		_fromField.setMaxValue(new Date());
		
		_toField=new DateField();
		_toField.setAllowBlank(false);
		_toField.setValue(new Date());
		_toField.setFieldLabel(AppGlobal.getAppConstants().to());
		_toField.setMaxValue(new Date());
		
		add(_fromField);
		add(_toField);
		_fromField.setVisible(false);
		_toField.setVisible(false);
		
		// Relative mode shows the preset combo, and absolute mode shows the two date fields in its
		// place.
		_periodGroup.addListener(Events.Change, new Listener<FieldEvent>(){
			public void handleEvent(FieldEvent be) {
				boolean relative=_periodGroup.getValue()==_relativeRadio;
				_relativePeriodCombo.setVisible(relative);
				_fromField.setVisible(!relative);
				_toField.setVisible(!relative);
			}			
		});
		_periodGroup.setValue(_relativeRadio);
		
		_dateFormatCombo =new SimpleComboBox2<String>();
		_dateFormatCombo.setFieldLabel(AppGlobal.getAppConstants().dateFormat());
		_dateFormatCombo.setAllowBlank(false);
		_dateFormatCombo.setForceSelection(true);
		
		_dateFormatCombo.add("yyyy-MM-dd", "yyyy-MM-dd");
		_dateFormatCombo.add("dd-MM-yyyy", "dd-MM-yyyy");
		_dateFormatCombo.add("MM-dd-yyyy", "MM-dd-yyyy");
		_dateFormatCombo.add("yyyy/MM/dd", "yyyy/MM/dd");
		_dateFormatCombo.add("dd/MM/yyyy", "dd/MM/yyyy");
		_dateFormatCombo.add("MM/dd/yyyy", "MM/dd/yyyy");
		_dateFormatCombo.add("yyyy.MM.dd", "yyyy.MM.dd");
		_dateFormatCombo.add("dd.MM.yyyy", "dd.MM.yyyy");
		_dateFormatCombo.add("MM.dd.yyyy", "MM.dd.yyyy");
		_dateFormatCombo.setSimpleValue("yyyy-MM-dd");
		add(_dateFormatCombo);
	}
	
	/**
	 * Loads a saved setting into the fields. A null period leaves the relative default in place.
	 * For a relative period, only the six day counts the combo offers get selected; any other
	 * count, say 14, leaves the combo on its current value (7 on a fresh panel), and that value is
	 * what would be saved next. An absolute period is cast to AbsolutePeriod, and visibility is
	 * set directly here as well.
	 */
	protected void initData(ReportSettingBase setting){
		_titleField.setValue(setting.getName());
		
		Period period=setting.getPeriod();
		
		if(period != null){
			if(period instanceof Period.RelativePeriod){
				_periodGroup.setValue(_relativeRadio);
				int days=((Period.RelativePeriod)period).getDays();
				if(days==7){
					_relativePeriodCombo.setSimpleValue(7);
				}else if(days==30){
					_relativePeriodCombo.setSimpleValue(30);
				}else if(days==90){
					_relativePeriodCombo.setSimpleValue(90);
				}else if(days==-1){
					_relativePeriodCombo.setSimpleValue(-1);
				}else if(days==-2){
					_relativePeriodCombo.setSimpleValue(-2);
				}else if(days==-3){
					_relativePeriodCombo.setSimpleValue(-3);
				}
			}else{
				_periodGroup.setValue(_absoluteRadio);
				_relativePeriodCombo.setVisible(false);
				_fromField.setVisible(true);
				_toField.setVisible(true);
				Period.AbsolutePeriod absolutePeriod=(Period.AbsolutePeriod)period;
				_fromField.setValue(absolutePeriod.getFrom());
				_toField.setValue(absolutePeriod.getTo());
			}
		}
		
		_dateFormatCombo.setSimpleValue(setting.getDateFormat());
	}
	
	/**
	 * Returns false at the first failing check. The title must be non-blank, and the date fields
	 * are validated only in absolute mode, because they are not read in relative mode.
	 */
	protected boolean checkFields(){
		if(!_titleField.validate()) return false;
		if(_periodGroup.getValue()==_absoluteRadio){
			if(!_fromField.validate() || !_toField.validate()) return false;
		}
		return true;
	}
	
	/**
	 * Writes the current entries into the given setting, which may be a different object from the
	 * constructor's; null is ignored. In relative mode the selected combo entry's key becomes the
	 * day count, so choosing the last-30-days entry stores 30.
	 */
	protected void initReportSetting(ReportSettingBase setting){
		if(setting==null) return;
		setting.setName(_titleField.getValue());
		if(_periodGroup.getValue()==_relativeRadio){
			Period.RelativePeriod period=new Period.RelativePeriod();
			period.setDays((Integer)((SimpleComboStore)_relativePeriodCombo.getValue()).getValue());
			setting.setPeriod(period);
		}else{
			Period.AbsolutePeriod period=new Period.AbsolutePeriod();
			period.setFrom(_fromField.getValue());
			period.setTo(_toField.getValue());
			setting.setPeriod(period);
		}
		// Carries over the id of the setting this panel was built with. With no constructor
		// setting, the target keeps whatever id it already had.
		if(this.setting!=null) setting.setId(this.setting.getId());
		setting.setDateFormat(_dateFormatCombo.getSimpleValue());
	}
	
	public void setReportTitle(String title){
		_titleField.setValue(title);
	}
	
}
