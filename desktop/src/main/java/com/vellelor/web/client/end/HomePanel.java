/*
 * Fills the home page hooks with ticket counts and news. buildSummary fetches a map of counts and
 * buildAnnouncement fetches news, both through the home service. Each one marks its column with a
 * loading style until the reply arrives, and on failure shows the throwable's string in place of
 * content. The counts become grouped link items built with the base class helpers, and
 * buildNewsPanel renders the news.
 */
package com.vellelor.web.client.end;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.vellelor.web.client.VelleLor;
import com.vellelor.web.client.ServiceProvider;
import com.vellelor.web.client.common.HomePanelBase;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePanel extends HomePanelBase
{
	public HomePanel(boolean home, boolean hostEdition, HomeConfig config)
	{
		super(home, hostEdition, config);
	}

	public void buildSummary(final LayoutContainer panel)
	{
		panel.addStyleName("summary-panel-loading");
		
		ServiceProvider.getInstance().getHomeService().getSummary(
				new AsyncCallback<HashMap<String, String>>()
				{
					public void onFailure(Throwable throwable)
					{
						panel.removeStyleName("summary-panel-loading");
						// The throwable's toString output is placed into HTML as the error
						// message.
						panel.add(new Html("<div>" + throwable + "</div>"));
					}

					public void onSuccess(HashMap<String, String> info)
					{
						panel.removeStyleName("summary-panel-loading");

						buildSummary(panel, info);
					}
				});
	}
	
	public void buildAnnouncement(final LayoutContainer panel)
	{
		panel.addStyleName("news-panel-loading");
		
		HashMap<String, String> params = VelleLor.prepareRequestParameters(); 
		
		ServiceProvider.getInstance().getHomeService().getNews(params,
				new AsyncCallback<ArrayList<Announcement>>()
				{
					public void onFailure(Throwable throwable)
					{
						panel.removeStyleName("news-panel-loading");
						panel.add(new Html("<div>" + throwable + "</div>"));
					}

					public void onSuccess(ArrayList<Announcement> announcements)
					{
						panel.removeStyleName("news-panel-loading");

						buildNews(panel, announcements);
					}
				});
				
	}
	
	/**
	 * A null map adds nothing. The map must hold every key used below as an integer string,
	 * because createLink parses each value. Each count links with type "mine" and its own view;
	 * for example, openTicket "3" becomes link 3 with view "open".
	 */
	private void buildSummary(LayoutContainer panel, Map<String, String> summary)
	{
		if(summary == null)
			return;
		
		ContentPanel p = new ContentPanel();
		p.setHeadingHtml("My Tickets");
		p.setStyleName("summary-content-panel");
		
		LayoutContainer body = new LayoutContainer();
		body.setStyleName("summary-body");
		
		FieldSet set = new FieldSet();
		set.setHeadingHtml(CONSTANTS.overview());
		
		LayoutContainer row = new LayoutContainer();
		row.setStyleName("row");
		
		row.add(createItem(createLink(summary.get("totalTicket"), "mine", "total"), CONSTANTS.total(), "item-total item-first"));
		row.add(createClear());
		
		set.add(row);
		body.add(set);
		
		set = new FieldSet();
		set.setHeadingHtml(CONSTANTS.priority());
		
		row = new LayoutContainer();
		row.setStyleName("row");
		row.add(createItem(createLink(summary.get("openTicket"), "mine", "open"), CONSTANTS.open(), "item-open item-first"));
		row.add(createItem(createLink(summary.get("pendingTicket"), "mine", "pending"), CONSTANTS.pending(), "item-normal"));
		row.add(createItem(createLink(summary.get("solvedTicket"), "mine", "solved"), CONSTANTS.solved(), "item-solved"));
		row.add(createItem(createLink(summary.get("closedTicket"), "mine", "closed"), CONSTANTS.closed(), "item-closed"));
		row.add(createClear());
		
		set.add(row);
		body.add(set);
		
		set = new FieldSet();
		set.setHeadingHtml(CONSTANTS.overdue());
		
		row = new LayoutContainer();
		row.setStyleName("row");
		row.add(createItem(createLink(summary.get("overdueTicket"), "mine", "overdue"), CONSTANTS.overdue(), "item-overdue item-first"));
		row.add(createItem(createLink(summary.get("dueTodayTicket"), "mine", "due"), CONSTANTS.dueToday(), "item-due"));
		row.add(createClear());
		
		set.add(row);
		body.add(set);
		
		p.add(body);
		
		// The panel is inserted at index 0 instead of appended, so the overview stays at the top
		// of _left even when the welcome reply arrives first.
		panel.insert(p, 0);
	}
	
	private void buildNews(LayoutContainer panel, List<Announcement> news)
	{
		buildNewsPanel(panel, news);
	}
}
