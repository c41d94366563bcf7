/*
 * Shows a time-spent chart as a server-rendered image below a toolbar of filters. The constructor
 * builds the toolbar (grouping, unit, from and to dates, a go button and a closed-only checkbox)
 * and an empty content area. rebuildContent reads those fields, encodes them into a ChartServlet
 * request URL and puts a new image into the content area. Changing either combo or clicking the
 * checkbox reloads at once. New dates take effect only through the go button or a refreshContent
 * call.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PortletContentPanel;

import java.util.Date;

public class PortletTimeSpendPanel extends PortletContentPanel {
	/**
	 * Cleared and refilled with one chart image on every rebuild.
	 */
	private LayoutContainer content;
	private SimpleComboBox2<Integer> comboReportBy;
	private SimpleComboBox2<Integer> comboUnit;
	private DateField startDateField;
	private DateField endDateField;
	private CheckBox _checkBox;

	public PortletTimeSpendPanel() {
		setHeaderVisible(false);
		setScrollMode(Style.Scroll.AUTO);
		setStyleName("portlet-time-spend-panel");
		setHeaderVisible(false);
		setScrollMode(Style.Scroll.AUTO);
		setStyleName("portlet-priority-panel");
		HorizontalPanel hp = new HorizontalPanel();

		// add report by combo box
		comboReportBy = new SimpleComboBox2<Integer>();
		comboReportBy.setDisplayField("timeSpend");
		comboReportBy.setEditable(false);
		ListStore<SimpleComboStore<Integer>> store = new ListStore<SimpleComboStore<Integer>>();
		comboReportBy.setStore(store);

		// The item values 0 (organization) and 1 (technician) are what is sent as the by
		// parameter; the labels are only for display.
		store.add(new SimpleComboStore<Integer>(AppGlobal
				.getAppConstants().labelOrganization(), 0, "timeSpend"));
		store.add(new SimpleComboStore<Integer>(AppGlobal
				.getAppConstants().labelTechnician(), 1, "timeSpend"));
		comboReportBy.setWidth(90);
		// Preselecting the first item means the by parameter is normally present in the request.
		comboReportBy.setValue(store.getAt(0));

		hp.add(new Html(
				"&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">"
						+ AppGlobal.getAppConstants().by() + ":&nbsp; "
						+ "</span>"));
		hp.add(comboReportBy);
		// A selection change reloads at once, unlike the date fields, which have no listener of
		// their own.
		comboReportBy
				.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Integer>>() {
					public void selectionChanged(
							SelectionChangedEvent<SimpleComboStore<Integer>> se) {
						refreshContent();
					}
				});

		comboUnit = new SimpleComboBox2<Integer>();
		comboUnit.setDisplayField("unit");
		comboUnit.setEditable(false);
		store = new ListStore<SimpleComboStore<Integer>>();
		comboUnit.setStore(store);
		// Minute is sent as unit=0 and hour as unit=1.
		store.add(new SimpleComboStore<Integer>(AppGlobal
				.getAppConstants().minute(), 0, "unit"));
		store.add(new SimpleComboStore<Integer>(AppGlobal
				.getAppConstants().hour(), 1, "unit"));
		comboUnit.setWidth(70);
		comboUnit.setValue(store.getAt(0));

		hp.add(new Html(
				"&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">"
						+ AppGlobal.getAppConstants().unit() + ":&nbsp; "
						+ "</span>"));
		hp.add(comboUnit);
		comboUnit
				.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Integer>>() {
					public void selectionChanged(
							SelectionChangedEvent<SimpleComboStore<Integer>> se) {
						refreshContent();
					}
				});

		startDateField = new DateField();
		startDateField.setWidth(70);
		hp.add(new Html(
				"&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">"
						+ AppGlobal.getAppConstants().from() + ":&nbsp; "
						+ "</span>"));
		hp.add(startDateField);
		hp.add(new Html(
				"&nbsp;<span style=\"font-weight:bold;color:rgb(55,128,99)\">"
						+ AppGlobal.getAppConstants().to() + ":&nbsp; "
						+ "</span>"));
		endDateField = new DateField();
		endDateField.setWidth(70);
		hp.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
		hp.add(endDateField);
		// This button is the only control here that applies edited dates, by calling
		// rebuildContent directly.
		IconButton btnRefresh = new IconButton("icon-btn-go",
				new SelectionListener<IconButtonEvent>() {
					public void componentSelected(IconButtonEvent ce) {
						rebuildContent();
					}
				});
		hp.add(btnRefresh);

		_checkBox = new CheckBox();
		_checkBox.setTitle(AppGlobal.getAppConstants().closedTicketsOnly());
		hp.add(_checkBox);
		// Reloads on click, using the checkbox value at that moment as the closed parameter.
		_checkBox.addListener(Events.OnClick,
				new Listener<FieldEvent>() {
					public void handleEvent(FieldEvent be) {
						refreshContent();
					}
				});

		add(new Html(
				"<div style=\"height:3px;overflow:hidden\"></div>"));
		add(hp);
		add(new Html(
				"<div style=\"height:7px;overflow:hidden;padding:3px 0px\">"
						+ "<div style=\"height:1px;overflow:hidden;background:rgb(225,225,225)\"></div></div>"));

		TableLayout l = new TableLayout(2);
		l.setCellVerticalAlign(Style.VerticalAlignment.MIDDLE);
		l.setCellHorizontalAlign(Style.HorizontalAlignment.CENTER);
		l.setWidth("98%");
		l.setHeight("80%");

		content = new LayoutContainer(l);
		// Relayout on change lets the image added in rebuildContent appear without an explicit
		// layout call.
		content.setLayoutOnChange(true);
		add(content);
	}

	/**
	 * External refreshes take the same path as the toolbar controls.
	 */
	@Override
	public void refreshContent() {
		rebuildContent();
	}

	private void rebuildContent() {
		Date fromDate = startDateField.getValue();
		Date toDate = endDateField.getValue();
		// A missing end date means "up to now", so the endtime parameter is never zero.
		if (toDate == null) {
			toDate = new Date();
		}
		// An equal or reversed range is rejected. For example, from and to at the same instant
		// give compareTo 0, which shows the alert. The method then returns before removeAll, so
		// the previous chart stays on screen.
		if (fromDate != null
				&& toDate != null
				&& fromDate.compareTo(toDate) >= 0) {
			AppGlobal.alert(AppGlobal.getAppConstants()
							.fromDateEailier());
			return;
		}
		content.removeAll();
		content.addStyleName("view-loading");
		// A missing start date is sent as starttime=0.
		long startTime = 0;
		long endTime = 0;
		if (fromDate != null) {
			startTime = fromDate.getTime();
		}
		if (toDate != null) {
			endTime = toDate.getTime();
		}
		Integer by=comboReportBy.getSimpleValue();
		final Image img = new Image();
		// Kept hidden until it loads, while the view-loading style marks the area as busy.
		img.setVisible(false);
		String url = AppGlobal.getBaseURL()
				+ "/ChartServlet.hd?portlet="
				+ "time_spend";
		if (by != null) {
			url += "&by=" + by;
		}
		url += "&unit=" + comboUnit.getSimpleValue();
		// Example: with no start date, organization and minute, the URL ends in
		// by=0&unit=0&starttime=0&endtime=<now in ms>&closed=false&tm=<ms>.
		url += "&starttime=" + startTime + "&endtime=" + endTime;
		url += "&closed=" + _checkBox.getValue();
		// The timestamp changes on each call, so the URL is always new and the browser fetches the
		// chart again instead of reusing a cached image.
		url += "&tm=" + System.currentTimeMillis();
		img.setUrl(url);
		
		// Only a successful load removes the loading style and shows the image; otherwise the area
		// stays in its loading state.
		img.addLoadHandler(new LoadHandler(){
			public void onLoad(LoadEvent e) {
				content.removeStyleName("view-loading");
				img.setVisible(true);
			}
		});
		content.add(img);
	}
}
