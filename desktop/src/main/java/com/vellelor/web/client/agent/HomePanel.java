/*
 * Builds the agent's home page panels from asynchronous RPC results. Each build method adds a
 * loading style to its container, starts one call on the shared service proxy, and builds widgets
 * only in onSuccess. Ticket counts become two collapsible panels, "all" and "today", and customer
 * info becomes an HTML service-info table. Every failure handler is empty, so on error the
 * container keeps its loading style and gets no content.
 */
package com.vellelor.web.client.agent;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.vellelor.web.client.VelleLor;
import com.vellelor.web.client.ServiceProvider;
import com.vellelor.web.client.common.HomePanelBase;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePanel extends HomePanelBase {
	public HomePanel(boolean home, boolean hostEdition, HomeConfig config) {
		super(home, hostEdition, config);
	}

	/**
	 * Builds the summary asynchronously; the private overload with the map does the widget work
	 * once the call returns.
	 */
	@Override
	public void buildSummary(final LayoutContainer panel) {
		/** prepare panel */
		panel.addStyleName("summary-panel-loading");
		// The same container reference is captured by the callback, so the panels land in
		// whichever container the caller passed in.
		ServiceProvider.getInstance().getHomeService().getSummary(new AsyncCallback<HashMap<String, String>>() {

			@Override
			public void onFailure(Throwable throwable) {
			}

			@Override
			public void onSuccess(HashMap<String, String> info) {
				panel.removeStyleName("summary-panel-loading");
				buildSummary(panel, info);
			}

		});
	}

	/**
	 * Host editions get the service-info panel instead of announcements in this slot.
	 */
	@Override
	public void buildHostEdition(LayoutContainer panel) {
		buildEditionAnnouncement(panel);
	}

	@Override
	public void buildAnnouncement(final LayoutContainer panel) {
		/** prepare panel */
		panel.addStyleName("news-panel-loading");

		// The request parameters are taken when the call is made, not when the callback runs.
		HashMap<String, String> params = VelleLor.prepareRequestParameters();
		ServiceProvider.getInstance().getHomeService().getNews(params, new AsyncCallback<ArrayList<Announcement>>() {

			@Override
			public void onFailure(Throwable throwable) {
			}

			@Override
			public void onSuccess(ArrayList<Announcement> announcements) {
				panel.removeStyleName("news-panel-loading");
				buildNews(panel, announcements);
			}
		});
	}

	/**
	 * A null map ends the method with no panels added. Missing keys are passed on as null counts
	 * to createLink.
	 */
	private void buildSummary(LayoutContainer panel, Map<String, String> summary) {
		if (summary == null) {
			return;
		}
		{
			ContentPanel p = new ContentPanel();
			p.setCollapsible(true);
			p.setStyleName("summary-content-panel");
			p.setHeadingHtml(CONSTANTS.total());
			LayoutContainer body = new LayoutContainer();
			body.setStyleName("summary-body");

			FieldSet set = new FieldSet();
			set.setHeadingHtml(CONSTANTS.overview());
			LayoutContainer row = new LayoutContainer();
			row.setStyleName("row");
			// Each item gets the count string, the scope ("all" here, "today" below) and the
			// filter name; the last argument is the style, where item-first marks the first cell
			// of a row.
			row.add(createItem(createLink(summary.get("totalTicket"), "all", "total"), CONSTANTS.total(),
					"item-total item-first"));
			row.add(createItem(createLink(summary.get("overdueTicket"), "all", "overdue"), CONSTANTS.overdue(),
					"item-overdue"));

			row.add(createClear());
			set.add(row);
			body.add(set);

			set = new FieldSet();
			set.setHeadingHtml(CONSTANTS.priority());
			row = new LayoutContainer();
			row.setStyleName("row");
			row.add(createItem(createLink(summary.get("lowTicket"), "all", "low"), CONSTANTS.low(), "item-low item-first"));
			row.add(createItem(createLink(summary.get("normalTicket"), "all", "normal"), CONSTANTS.normal(), "item-normal"));
			row.add(createItem(createLink(summary.get("highTicket"), "all", "high"), CONSTANTS.high(), "item-high"));
			row.add(createItem(createLink(summary.get("urgentTicket"), "all", "urgent"), CONSTANTS.urgent(), "item-urgent"));
			row.add(createClear());
			set.add(row);
			body.add(set);

			set = new FieldSet();
			set.setHeadingHtml(CONSTANTS.status());
			row = new LayoutContainer();
			row.setStyleName("row");
			row.add(createItem(createLink(summary.get("openTicket"), "all", "open"), CONSTANTS.open(), "item-open item-first"));
			row.add(createItem(createLink(summary.get("pendingTicket"), "all", "pending"), CONSTANTS.pending(),
					"item-normal"));
			row.add(createItem(createLink(summary.get("solvedTicket"), "all", "solved"), CONSTANTS.solved(), "item-solved"));
			row.add(createItem(createLink(summary.get("closedTicket"), "all", "closed"), CONSTANTS.closed(), "item-closed"));
			row.add(createClear());
			set.add(row);
			body.add(set);

			p.add(body);
			// The totals panel goes to index 0 and the today panel to index 1, so the two stay in
			// that order above content already in the container.
			panel.insert(p, 0);
			// A total of exactly "0" collapses the panel; any other value, including null, leaves
			// it open.
			if ("0".equals(summary.get("totalTicket")))
				p.collapse();
		}

		{
			ContentPanel p = new ContentPanel();
			p.setCollapsible(true);
			p.setStyleName("summary-content-panel");
			p.setHeadingHtml(CONSTANTS.today());
			LayoutContainer body = new LayoutContainer();
			body.setStyleName("summary-body");

			FieldSet set = new FieldSet();
			set.setHeadingHtml(CONSTANTS.overview());
			LayoutContainer row = new LayoutContainer();
			row.setStyleName("row");
			row.add(createItem(createLink(summary.get("todayTicket"), "today", "total"), CONSTANTS.total(),
					"item-total item-first"));
			row.add(createItem(createLink(summary.get("dueTodayTicket"), "today", "due"), CONSTANTS.dueToday(), "item-total"));

			row.add(createClear());
			set.add(row);
			body.add(set);

			set = new FieldSet();
			set.setHeadingHtml(CONSTANTS.status());
			row = new LayoutContainer();
			row.setStyleName("row");
			row.add(createItem(createLink(summary.get("todayOpenTicket"), "today", "open"), CONSTANTS.open(),
					"item-total item-first"));
			row.add(createItem(createLink(summary.get("todayPendingTicket"), "today", "pending"), CONSTANTS.pending(),
					"item-total"));
			row.add(createItem(createLink(summary.get("todaySolvedTicket"), "today", "solved"), CONSTANTS.solved(),
					"item-total"));
			row.add(createItem(createLink(summary.get("todayClosedTicket"), "today", "closed"), CONSTANTS.closed(),
					"item-total"));
			row.add(createClear());
			set.add(row);
			body.add(set);

			p.add(body);
			panel.insert(p, 1);
			// This keys off todayTicket alone, so the today panel collapses even when other today
			// counts are set.
			if ("0".equals(summary.get("todayTicket")))
				p.collapse();
		}
	}

	private void buildNews(LayoutContainer panel, List<Announcement> news) {
		buildNewsPanel(panel, news);
	}

	private void buildEditionAnnouncement(final LayoutContainer panel) {
		// The resulting panel is inserted at index 0 when this call returns, so its place relative
		// to the summary panels depends on which callback finishes last.
		ServiceProvider.getInstance().getHomeService().getCustomerInfo(new AsyncCallback<HashMap<String, String>>() {
			@Override
			public void onFailure(Throwable throwable) {
			}

			@Override
			public void onSuccess(HashMap<String, String> map) {
				if (map == null)
					return;
				// Edition codes "1", "2" and "3" map to professional, enterprise and enterprise
				// trail; any other value, including a missing key, keeps the free edition label.
				String edition = CONSTANTS.freeEdition();
				String serviceEnd = null;
				boolean isTrialEdition = false;
				if ("1".equals(map.get("edition"))) {
					edition = CONSTANTS.professionalEdition();
				} else if ("2".equals(map.get("edition"))) {
					edition = CONSTANTS.enterpriseEdition();
				} else if ("3".equals(map.get("edition"))) {
					edition = CONSTANTS.enterpriseTrailEdition();
					isTrialEdition = true;
				}

				// serviceEnd is read as epoch milliseconds; Long.parseLong throws
				// NumberFormatException for non-numeric text, which would end onSuccess before
				// anything is inserted.
				serviceEnd = map.get("serviceEnd");

				ContentPanel p = new ContentPanel();
				p.setStyleName("summary-content-panel");
				p.setHeadingHtml(CONSTANTS.serviceInfo());
				// Map values are joined into the HTML as-is; a null storageUsed shows as "null
				// MB".
				String common = "<table border=0 width=95% class=\"service-info-body\"><tr><td> <b>" + CONSTANTS.edition()
						+ ":</b></td><td> " + edition + "</td></tr><tr><td> <b>" + "Storage Used"
						+ ":</b></td><td> " + map.get("storageUsed") + " MB</td></tr>";

				if (serviceEnd != null) {
					long time = Long.parseLong(serviceEnd);
					if (isTrialEdition) {
						Date now = new Date();
						// diff is the time left until the trial ends, and a negative value means
						// it already passed.
						long diff = time - now.getTime();
						if (diff < 0l) {
							common += "<tr><td colspan=2> <b>Trial Already Expired.</td></tr>";
						} else {
							// Integer division rounds down: a diff of 90,000,000 ms gives 1 day,
							// and 80,000,000 ms gives 0 days, which falls to the hours branch as
							// 22 hours.
							int days = (int) (diff / (24 * 60 * 60 * 1000));
							if (days == 0) {
								// Under one hour left gives 0, shown as "0 hour".
								int hours = (int) (diff / (60 * 60 * 1000));
								String hourString = hours > 1 ? " hours" : " hour";
								common += "<tr><td> <b>Trial Expires In:</b></td><td> " + hours + hourString + "</td></tr>";
							} else {
								String dayString = days > 1 ? " days" : " day";
								common += "<tr><td> <b>Trial Expires In:</b></td><td> " + days + dayString + "</td></tr>";
							}
						}
					} else {
						Date date = new Date(time);
						// Date.getYear counts from 1900 and getMonth from 0, hence the added 1900
						// and 1; month and day are not zero-padded.
						common += "<tr><td> <b>Service Expires:</b></td><td> " + (1900 + date.getYear()) + "-"
								+ (date.getMonth() + 1) + "-" + date.getDate() + "</td></tr>";
					}
				}

				String adminCount = map.get("adminCount");
				// Staff rows appear only when adminCount is present, and a missing maxCount is
				// shown as 1.
				if (adminCount != null) {
					common += "<tr><td> <b>Current Staff Count:</b></td><td> " + adminCount + "</td></tr>";
					String maxCount = map.get("maxCount");
					if (maxCount == null)
						maxCount = "1";
					common += "<tr><td> <b>Max Staff Count:</b></td><td> " + maxCount + "</td></tr>";
				}

				p.add(new Html(common));
				panel.insert(p, 0);
			}

		});
	}
}
