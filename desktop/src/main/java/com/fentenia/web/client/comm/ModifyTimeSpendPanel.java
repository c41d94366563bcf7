/*
 * Form for changing the time recorded on a ticket comment, with a reason, and for showing earlier
 * changes below the fields. The constructor builds the time and reason fields and starts an
 * asynchronous fetch of the comment's time-spent history, which is rendered as HTML when it
 * arrives. doSubmit validates the fields, builds a TimeSpent for the comment and sends it. A
 * non-null reply goes to submitCallback, which does nothing here and is overridden by callers to
 * react to success.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TimeSpent;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;

public class ModifyTimeSpendPanel extends FormPanel {
	private NumberField _timeField;
	private TextArea _reasonArea;
	private TicketComment _comment;
	/**
	 * Receives the history block once the service replies. setLayoutOnChange makes the container
	 * lay out again when the Html is added.
	 */
	private LayoutContainer _historyContainer;
	public ModifyTimeSpendPanel(TicketComment comment) {
		setHeaderVisible(false);
		setLabelAlign(FormPanel.LabelAlign.TOP);
		setFieldWidth(264);

		_comment = comment;

		final ListStore<SimpleComboStore<Integer>> store = new ListStore<SimpleComboStore<Integer>>();
		store.add(new SimpleComboStore<Integer>("=", 0, "operator"));
		store.add(new SimpleComboStore<Integer>("+", 1, "operator"));
		store.add(new SimpleComboStore<Integer>("-", 2, "operator"));
		_timeField = new NumberField();
		_timeField.setFieldLabel(AppGlobal.getAppConstants().labelSetTimeSpend() + " (" + AppGlobal.getAppConstants().minutes() + ")");
		_timeField.setWidth(195);
		add(_timeField);
		_reasonArea = new TextArea();
		_reasonArea.setFieldLabel(AppGlobal.getAppConstants().reason());
		add(_reasonArea);
		_historyContainer = new LayoutContainer();
		_historyContainer.setLayoutOnChange(true);
		add(_historyContainer);
		initHistory();
	}

	private void initHistory() {
		ServiceProvider.getInstance().getTicketService().getTimeSpendHistory(_comment, new LogoutCallback<ArrayList<TimeSpent>>() {
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			public void doSuccess(ArrayList<TimeSpent> timeSpents) {
				// A null or empty history adds nothing, leaving the container blank.
				if(timeSpents != null && timeSpents.size() > 0){
					StringBuilder html = new StringBuilder();
					html.append("<div class=\"time-spend-history-title\">").append(AppGlobal.getAppConstants().modifyHistory()).append("</div>");
					html.append("<div class=\"time-spend-separator\"></div>");
					for(TimeSpent timeSpent : timeSpents){
						html.append("<div class=\"time-spend-history\">");
						html.append("<div class=\"time-spend-info\">").append(getModifyInfo(timeSpent)).append("</div>");
						html.append("<div class=\"time-spend-hl\">").append(AppGlobal.getAppConstants().reason()).append("</div>");
						String reason = timeSpent.getReason();
						// The reason text is HTML-escaped before it goes into the markup, because
						// the rest of the string is built as raw HTML.
						html.append("<div class=\"time-spend-reason\">").append(reason == null ? null : SafeHtmlUtils.htmlEscape(reason)).append("</div>");
						html.append("</div>");
					}
					_historyContainer.add(new Html(html.toString()));
				}
			}
		});
	}

	private String getModifyInfo(TimeSpent timeSpent) {
		String v = AppGlobal.getAppConstants().timeSpendInfo();
		// The stored time is divided by 60 and shown with two decimals, so a stored 90 becomes
		// "1.50". The template's _TIME_ and _DATE_ tokens are then replaced with this text and
		// with the formatted date.
		String t = NumberFormat.getFormat("0.00").format(timeSpent.getTime() * 1.0 / 60.0) + "&nbsp;" + AppGlobal.getAppConstants().minutes();
		String d = AppGlobal.formatDate(timeSpent.getDate(), AppGlobal.DateFormat.YMD_HM);
		return v.replace("_TIME_",t).replace("_DATE_",d);
	}

	private boolean checkFields() {
		// A missing value is treated as -1, so it fails the same positive check as zero or
		// negative input.
		float v = _timeField.getValue() == null ? -1 : _timeField.getValue().floatValue();
		if (v <= 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().positiveRequired());
			return false;
		}
		String r = _reasonArea.getValue();
		// A reason made only of whitespace counts as empty.
		if (r == null || r.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().reasonRequired());
			return false;
		}
		return true;
	}

	public void doSubmit() {
		TimeSpent timeSpent = getTimeSpend();
		// Null means validation failed and an alert has already been shown, so nothing is sent.
		if (timeSpent == null) {
			return;
		}
		ServiceProvider.getInstance().getTicketService().modifyCommentTimeSpend(timeSpent, new LogoutCallback<TimeSpent>() {
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			public void doSuccess(TimeSpent timeSpent) {
				// A null reply from the service is treated as a failure.
				if (timeSpent != null) {
					submitCallback(timeSpent);
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
				}
			}
		});
	}

	protected void submitCallback(TimeSpent timeSpent) {
	}

	private TimeSpent getTimeSpend() {
		if (!checkFields()) {
			return null;
		}
		TimeSpent timeSpent = new TimeSpent();
		// The entered number is multiplied by 60 and truncated to int, so 1.5 gives 90 and 0.01
		// gives 0. Validation has already run, so getValue is non-null here.
		timeSpent.setTime((int) (_timeField.getValue().floatValue() * 60));
		timeSpent.setCommentId(_comment.getID());
		timeSpent.setReason(_reasonArea.getValue());
		return timeSpent;
	}
}
