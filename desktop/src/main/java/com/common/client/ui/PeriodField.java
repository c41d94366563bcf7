package com.common.client.ui;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.ToggleButton;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.toolbar.LabelToolItem;
import com.google.gwt.user.client.Timer;

/**
 * Class to represents a simple component which consists of a <code>Label</code>, a <code>NumberField</code>
 * and a <code>Button</code>. The default layout is a <code>HorizontalPanel</code>.<br> 
 * 
 * <br>
 * Note:<br>
 * The enum <code>Unit</code> will decide what <code>PeriodNumber</code> can be for. If <code>PeriodNumber</code> is 
 * <code>10</code>, then <code>10000</code> millisecond will be the time, if <code>Unit.SECOND</code> has been specified, 
 * or <code>10 * 1000 * 60</code> will be the time, if <code>Unit.MINUTE</code> has been specified.
 * 
 * Override {@link #doExecuteSchedule()} to add the behavior you want the button to do and 
 * override {@link #doCancelSchedule()} to add the behavior if the timer is cancelled.
 */
public abstract class PeriodField extends HorizontalPanel {
	/**
	 * Read once when the class loads, so later locale changes do not affect these labels.
	 */
	private static final String DEFAULT_DISPLAY_TEXT = CommonConstants.INSTANCE.refresh_period() + ": ";
	private static final String DEFAULT_UNIT_TEXT = CommonConstants.INSTANCE.seconds() + ". ";
	private static final String MINUTE_UNIT_TEXT = CommonConstants.INSTANCE.minutes() + ". ";
	
	/**
	 * Enum to define period unit types
	 */
	public static enum Unit {
		SECOND, MINUTE
	}

	private LabelToolItem _labelToolItem;
	private LabelToolItem _unitLabelToolItem;
	private NumberField _periodNumField;
	private ToggleButton _actionBtn;
	private Timer _timer;
	private Unit _unit = Unit.SECOND;

	public PeriodField() {
		this(Unit.SECOND);
	}
	
	/**
	 * Order matters: innerInit creates the widgets that init, build and layout then use, so
	 * subclass init() may configure them.
	 */
	public PeriodField(Unit unit) {
		this._unit = unit;
		innerInit();
		init();
		build();
		layout();
	}

	/**
	 * set the display text for <code>PeriodField</code>
	 * 
	 * @param text
	 */
	public void setHintText(String text) {
		_labelToolItem.setHtml(text);
	}
	
	/**
	 * the build sequence of PeriodField (_labelToolItem + _periodNumField + _unitLabelToolItem + _actionBtn).
	 */
	private void build() {
		add(_labelToolItem);
		add(_periodNumField);
		add(_unitLabelToolItem);
		add(_actionBtn);
	}
	
	/**
	 * Set the value in number field. Default value is <code>5</code>.
	 * 
	 * @param value
	 */
	public void setPeriodNumValue(int value){
		_periodNumField.setValue(value);
	}
	
	/**
	 * Set <code>maxValue</code> for number field.
	 * 
	 * @param maxValue
	 */
	public void setPeriodNumMaxValue(int maxValue) {
		_periodNumField.setMaxValue(maxValue);
	}
	
	/**
	 * Set <code>minValue</code> for number field.
	 * 
	 * @param minValue
	 */
	public void setPeriodNumMinValue(int minValue) {
		_periodNumField.setMinValue(minValue);
	}
	
	/**
	 * Set number field width
	 * 
	 * @param width
	 */
	public void setPeriodNumFieldWidth(int width) {
		_periodNumField.setWidth(width);
	}
	
	/**
	 * Set the text in the button "Apply".
	 * 
	 * @param text
	 */
	public void setButtonDisplayText(String text) {
		_actionBtn.setText(text);
	}
	
	/**
	 * The subclass should override this method to add the behavior if the timer is fired.
	 */
	public abstract void doExecuteSchedule();
	
	protected void doCancelSchedule() {
	}
	
	protected void init() {
	}

	/**
	 * Init widgets' properties and values
	 */
	private void innerInit() {
		setSpacing(2);
		_labelToolItem = new LabelToolItem(DEFAULT_DISPLAY_TEXT);
		_labelToolItem.setStyleAttribute("color", "blue");
		
		//Add unit text based on unit type
		switch(_unit) {
		case MINUTE:
			_unitLabelToolItem = new LabelToolItem(MINUTE_UNIT_TEXT);
			break;
		case SECOND:
			_unitLabelToolItem = new LabelToolItem(DEFAULT_UNIT_TEXT);
			break;
		}
		
		_unitLabelToolItem.setStyleAttribute("color", "blue");
		_periodNumField = new NumberField();
		_periodNumField.setPropertyEditorType(Integer.class);
		_periodNumField.setAllowBlank(false);
		// A minimum of 1 keeps the period from being 0, which would make the repeating timer fire
		// continuously.
		_periodNumField.setMinValue(1);
		_periodNumField.setValue(5);
		_periodNumField.setWidth(25);
		_actionBtn = new ToggleButton(
				CommonConstants.INSTANCE.apply());
		_actionBtn.addListener(Events.Toggle, new Listener<ButtonEvent>() {
			@Override
			public void handleEvent(ButtonEvent event) {
				// An invalid number un-presses the button, so the timer never starts with a bad
				// period.
				if (_periodNumField.validate()) {
					if (_actionBtn.isPressed()) {
						_periodNumField.setEnabled(false);
						setButtonDisplayText(CommonConstants.INSTANCE.stop());
						startTimer();
					} else {
						_periodNumField.setEnabled(true);
						setButtonDisplayText(CommonConstants.INSTANCE.apply());
						stopTimer();
					}
				} else {
					_actionBtn.toggle(false);
				}
			}
		});
	}

	protected int convertToMilliseconds() {
		if (_unit == Unit.MINUTE) {
			// With the default value 5: minutes gives 5 * 1000 * 60 = 300000 ms, seconds gives
			// 5000 ms.
			return (((Number) _periodNumField.getValue()).intValue() * 1000 * 60);
		} else {
			return ((Number) _periodNumField.getValue()).intValue() * 1000;
		}
	}
	
	private void stopTimer() {
		// doCancelSchedule only runs if a timer was ever started.
		if (_timer != null) {
			_timer.cancel();
			
			doCancelSchedule();
		}
	}

	private void startTimer() {
		// The timer is created once and rescheduled on each start, replacing the previous schedule
		// with the current period.
		if (_timer == null) {
			_timer = new Timer() {
				@Override
				public void run() {
					doExecuteSchedule();
					// Keeps the number field locked while the schedule runs.
					_periodNumField.setEnabled(false);
				}
			};
		}
		_timer.scheduleRepeating(convertToMilliseconds());
	}
	
	/**
	 * Executes the schedule.
	 */
	public void apply() {
		_periodNumField.setEnabled(false);
		setButtonDisplayText(CommonConstants.INSTANCE.stop());
		_actionBtn.toggle(true);
		startTimer();
	}
}
