/*
 * Builds a stopwatch strip that shows hours, minutes and seconds, with play/pause, reset and an
 * auto-start toggle that is saved to the user's preferences. Each unit has a Text label and a
 * hidden NumberField stacked together. Clicking a label swaps in its field, and Enter or blur
 * swaps back and copies the value. The label texts hold the current time: getTimes parses them for
 * every tick, every edit and every getTime call, and setTime writes them directly. Carry from
 * seconds to minutes to hours happens in updateTimes, after each one-second timer tick and after
 * each edit.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.PrefPersonal;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class TimeSpentPanel extends LayoutContainer {
	private Text _textHour;
	private Text _textMinute;
	private Text _textSecond;
	private Timer _timer;
	/**
	 * 0 while stopped or paused, 1 while the timer repeats; changeTimerMode reads it to decide
	 * whether the play icon starts or pauses.
	 */
	private int _timerMode = 0;
	
	private NumberField _secondField;
	private NumberField _minuteField;
	private NumberField _hourField;
	
	private Anchor _iconPlay;
	private Anchor _iconStop;
	private Anchor _iconAutoStart;
	
	/**
	 * Unit selectors passed to the create and change methods; in createTimeComponent, any value
	 * other than HOUR_TYPE or MINUTE_TYPE gets the seconds tooltip.
	 */
	private static final int  SECOND_TYPE = 2;
	private static final int  MINUTE_TYPE = 1;
	private static final int  HOUR_TYPE =	0;
	
	public TimeSpentPanel() {
		final HorizontalPanel timePanel = new HorizontalPanel();
		timePanel.setLayoutOnChange(true);
		
		String fieldWidth = "25px";
		String labelWidth = "8px";
		String iconWidth = "16px";
		timePanel.add(new Label(AppGlobal.getAppConstants().timeSpend()+": &nbsp;"));
		// A fresh TableData is built for each cell so each cell can carry its own width and
		// alignment.
		TableData td = new TableData(HorizontalAlignment.CENTER,VerticalAlignment.MIDDLE);
		td.setWidth(iconWidth);
		timePanel.setSpacing(0);

		Anchor iconTimer=new Anchor();
		iconTimer.setStyleName("time-spend-icon time-spend-clock");
		iconTimer.setTitle(AppGlobal.getAppConstants().timeSpend());
		timePanel.add(iconTimer,td);

		
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(fieldWidth);

		_textHour=createTimeText(HOUR_TYPE);
		_hourField=createTimeField(HOUR_TYPE);
		// Fields start hidden, and the label shows the value until the user clicks it.
		_hourField.setVisible(false);
		_hourField.setWidth(fieldWidth);
		timePanel.add(createTimeComponent(_textHour,_hourField,HOUR_TYPE),td);
		
		
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(labelWidth);
		timePanel.add(new Html("<span class=\"time-spend-text\">:</span>"),td);
		
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(fieldWidth);
		_textMinute=createTimeText(MINUTE_TYPE);
		_minuteField=createTimeField(MINUTE_TYPE);
		_minuteField.setWidth(fieldWidth);

		_minuteField.setVisible(false);
		timePanel.add(createTimeComponent(_textMinute,_minuteField,MINUTE_TYPE),td);
		
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(labelWidth);
		timePanel.add(new Html("<span class=\"time-spend-text\">:</span>"),td);
		
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(fieldWidth);
		_textSecond=createTimeText(SECOND_TYPE);
		_secondField = createTimeField(SECOND_TYPE);
		_secondField.setWidth(fieldWidth);
		_secondField.setVisible(false);
		
		
		timePanel.add(createTimeComponent(_textSecond,_secondField,SECOND_TYPE),td);
		
		td = new TableData();
		td.setWidth(labelWidth);
		// Empty cells of labelWidth act as spacers between the icons.
		timePanel.add(new Html("<div></div>"),td);

		
		_iconPlay = new Anchor();
		_iconPlay.setStyleName("time-spend-icon");

		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(iconWidth);
		
		timePanel.add(_iconPlay,td);
		_iconPlay.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				changeTimerMode(false);
			}
		});
		
		td = new TableData();
		td.setWidth(labelWidth);
		timePanel.add(new Html("<div></div>"),td);
		
		_iconStop = new Anchor();
		_iconStop.setStyleName("time-spend-icon time-spend-stop");
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(iconWidth);
		timePanel.add(_iconStop,td);
		_iconStop.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				changeTimerMode(true);
			}
		});
		_iconStop.setTitle(AppGlobal.getAppConstants().reset());

		td = new TableData();
		td.setWidth(labelWidth);
		timePanel.add(new Html("<div></div>"),td);

		_iconAutoStart = new Anchor();
		_iconAutoStart.setStyleName("time-spend-icon");
		td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
		td.setWidth(iconWidth);
		timePanel.add(_iconAutoStart,td);
		
		_iconAutoStart.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				changeTimerStartMode();
			}
		});
		// The icon's style class doubles as the toggle state: changeTimerStartMode checks whether
		// it contains the on class to decide which value to save.
		if (AppGlobal.getPrefPersonal().getPrefGeneral().getTimeSpentAutoStart()) {
			_iconAutoStart.addStyleName("time-spend-auto-start-on");
		} else {
			_iconAutoStart.addStyleName("time-spend-auto-start-off");
		}
		
		timePanel.add(new Html("<span class=\"time-spend-label\">"+AppGlobal.getAppConstants().autoStart()+"</span>"),
				new TableData(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE));
				
		add(timePanel);
		// The timer must exist before the auto-start branch below, because changeTimerMode(false)
		// schedules it.
		_timer = new Timer() {
			public void run() {
				//increase timer
				updateTimes(true);
			}
		};
		
		if(AppGlobal.getPrefPersonal().getPrefGeneral().getTimeSpentAutoStart()){
			changeTimerMode(false);
		}else{
			_iconPlay.addStyleName("time-spend-play");
			_iconPlay.setTitle(AppGlobal.getAppConstants().start());
		}
		
	}
	
	/**
	 * Stacks a unit's label and its edit field in one container so both share one tooltip; only
	 * one of the two is visible at a time.
	 */
	private LayoutContainer createTimeComponent(Text text,
			NumberField field, int type) {
		
		LayoutContainer c=new LayoutContainer();
		c.add(text);
		c.add(field);
		String tooltipText="";
		if(type==HOUR_TYPE){
			tooltipText=AppGlobal.getAppConstants().hour();
		}else if(type==MINUTE_TYPE){
			tooltipText=AppGlobal.getAppConstants().minute();
		}else{
			tooltipText=AppGlobal.getAppConstants().second();
		}
		tooltipText+=" (click to modify its value)";
		c.setToolTip(tooltipText);
		return c;
	}
	
	/**
	 * Creates a unit label that starts at 00. OnClick is sunk explicitly so the Text component
	 * receives clicks, and a click opens the field for editing.
	 */
	private Text createTimeText(final int type){
		Text t=new Text("00");
		t.setStyleName("time-spend-text");
		t.sinkEvents(Events.OnClick.getEventCode());
		t.addListener(Events.OnClick, new Listener<ComponentEvent>() {
			public void handleEvent(ComponentEvent componentEvent) {
				changeTextMode(type,false);
			}
		});

		return t;
	}
	
	
	/**
	 * Both Enter and loss of focus commit the edit through changeTextMode(type, true). When Enter
	 * commits first, the blur that follows finds the field already hidden and is ignored.
	 */
	private NumberField createTimeField(final int type){
		NumberField nf=new NumberField();
		nf.setValue(0);

		nf.addKeyListener( new KeyListener() {
			public void componentKeyPress(ComponentEvent evt) {
				if (evt.getKeyCode() == KeyCodes.KEY_ENTER) {
					changeTextMode(type, true);
				}
			}
		});
		
		nf.addListener(Events.OnBlur, new Listener<FieldEvent>() {
			public void handleEvent(FieldEvent be) {
				changeTextMode(type, true);
			}
		});
		
		nf.setBorders(false);
		nf.setWidth(22);
		nf.setStyleName("time-spend-field");
		
		return nf;
		
	}
	
	/**
	 * reset=true (stop icon) cancels the timer, zeroes every label and field, and disables the
	 * stop icon. reset=false (play icon) toggles between running and paused; it keeps the elapsed
	 * time and leaves reset available after a pause.
	 */
	private void changeTimerMode(boolean reset){
		if (reset) {
			_timer.cancel();
			_timerMode = 0;
			clearTimes();
			_iconStop.setEnabled(false);
			_iconPlay.removeStyleName("time-spend-pause");
			_iconPlay.addStyleName("time-spend-play");
			_timerMode=0;
			_iconPlay.setTitle(AppGlobal.getAppConstants().start());
		} else {
			if (_timerMode == 0) {
				// Ticks every 1000 ms, and each tick calls updateTimes(true) to add one second.
				_timer.scheduleRepeating(1000);
				_timerMode=1;
				_iconPlay.removeStyleName("time-spend-play");
				_iconPlay.addStyleName("time-spend-pause");
				_iconStop.setEnabled(true);
				_iconPlay.setTitle(AppGlobal.getAppConstants().pause());
			} else {
				_timer.cancel();
				_timerMode=0;
				_iconPlay.removeStyleName("time-spend-pause");
				_iconPlay.addStyleName("time-spend-play");
				_iconStop.setEnabled(true);
				_iconPlay.setTitle(AppGlobal.getAppConstants().start());
			}
		}
	}
	
	/**
	 * Flips the auto-start preference based on the icon's current class, then saves the whole
	 * personal preferences. The icon changes only after the server answers, using the returned
	 * value; a null result shows the modify-failed alert instead.
	 */
	private void changeTimerStartMode(){
		if (_iconAutoStart.getStyleName().contains("time-spend-auto-start-on")) {
			AppGlobal.getPrefPersonal().getPrefGeneral().setTimeSpentAutoStart(false);
		} else {
			AppGlobal.getPrefPersonal().getPrefGeneral().setTimeSpentAutoStart(true);
		}
		
		ServiceProvider.getInstance().getPrefService().savePrefPersonal(AppGlobal.getPrefPersonal(),PrefPersonal.PREF_GENERAL, new LogoutCallback<PrefPersonal>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(PrefPersonal prefPersonal) {
				if(prefPersonal!=null){
					if (prefPersonal.getPrefGeneral().getTimeSpentAutoStart()) {
						_iconAutoStart.removeStyleName("time-spend-auto-start-off");
						_iconAutoStart.addStyleName("time-spend-auto-start-on");
					} else {
						_iconAutoStart.removeStyleName("time-spend-auto-start-on");
						_iconAutoStart.addStyleName("time-spend-auto-start-off");
					}
				}else{
					AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
				}
			}
		});
	}
	
	
	private void clearTimes(){
		_textHour.setText("00");
		_textMinute.setText("00");
		_textSecond.setText("00");
		_hourField.setValue(0);
		_minuteField.setValue(0);
		_secondField.setValue(0);
	}
	
	/**
	 * complete=false opens the field for editing. complete=true closes it, pads the entered value
	 * to two digits on the label and normalises the whole time. Example: entering 75 in the
	 * seconds field of 00:00:00 first shows 75, then updateTimes(false) carries it to 00:01:15.
	 */
	private void changeTextMode(int type,boolean complete){
		Text label = null;
		NumberField numberField = null;
		if (type == HOUR_TYPE) {
			label = _textHour;
			numberField = _hourField;
		} else if (type == MINUTE_TYPE) {
			label = _textMinute;
			numberField = _minuteField;
		} else if (type == SECOND_TYPE) {
			label = _textSecond;
			numberField = _secondField;
		}

		if (label != null && numberField != null) {
			// Ignores a commit when the field is already closed, such as the blur that follows an
			// Enter.
			if (complete && !numberField.isVisible()) {
				return;
			}
			label.setVisible(complete);
			numberField.setVisible(!complete);
			if (numberField.isVisible()) {
				numberField.focus();
				// The field is emptied so the user types a fresh value instead of editing the old
				// one.
				numberField.setAllowBlank(true);
				numberField.setRawValue("");

			} else {
				int v = numberField.getValue().intValue();
				label.setText(v < 10 ? "0" + v : v + "");
				//update all times
				updateTimes(false);
			}
		}
	}
	
	/**
	 * Reads the current labels, optionally adds one second, then carries overflow upward. Hours
	 * have no cap, so they can grow past two digits. Example: 00:59:59 plus one second gives
	 * is=60, which becomes im=60, is=0, then ih=1, im=0, shown as 01:00:00.
	 */
	private void updateTimes(boolean increaseSecond) {
		int[] times=getTimes();
		int is=times[0];
		int im=times[1];
		int ih=times[2];
		if(increaseSecond){
			is++;
		}
		if (is >= 60) {
			im += is / 60;
			is %= 60;
		}
		if (im >= 60) {
			ih += im / 60;
			im %= 60;
		}

		_textSecond.setText(is < 10 ? "0" + is : is + "");
		// A field open for editing is left alone, so a tick does not overwrite what the user is
		// typing.
		if (!_secondField.isVisible()) {
			_secondField.setValue(is);
		}
		_textMinute.setText(im < 10 ? "0" + im : im + "");
		if (!_minuteField.isVisible()) {
			_minuteField.setValue(im);
		}

		_textHour.setText(ih < 10 ? "0" + ih : ih + "");
		if (!_hourField.isVisible()) {
			_hourField.setValue(ih);
		}

	}
	
	/**
	 * Returns {seconds, minutes, hours}, in that order, parsed from the label texts.
	 */
	private int[] getTimes(){
		String s = _textSecond.getText();
		String m = _textMinute.getText();
		String h = _textHour.getText();
		int is=0;
		int im=0;
		int ih=0;
		try {
			is = Integer.parseInt(s);
			im = Integer.parseInt(m);
			ih = Integer.parseInt(h);
		} catch (NumberFormatException e) {
			// On unparsable text the timer is stopped. Units parsed before the failure keep their
			// value, and the rest stay 0.
			AppGlobal.alert("parse number error");
			_timer.cancel();
		}
		return new int[]{is,im,ih};
	}
	
	
	/**
	 * Splits a count of seconds across the labels only, leaving the fields and the timer state
	 * untouched. Example: 3725 gives h=1, m=125/60=2, s=5, shown as 01:02:05.
	 */
	public void setTime(int time){
		int h = time / 3600;
		int m = (time % 3600) / 60;
		int s = (time % 3600) % 60;
		
		_textHour.setText(h < 10 ? "0" + h : h + "");
		_textMinute.setText(m < 10 ? "0" + m : m + "");
		_textSecond.setText(s < 10 ? "0" + s : s + "");
	}
	
	/**
	 * Total seconds from the labels: 01:02:05 gives 1*3600+2*60+5=3725.
	 */
	public int getTime(){
		int[] times=getTimes();
		return times[2]*3600+times[1]*60+times[0]; 
		
	}
	
}
