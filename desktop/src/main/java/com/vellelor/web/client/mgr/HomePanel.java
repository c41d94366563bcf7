/*
 * Fills the home page's summary and announcement areas through asynchronous calls to the home
 * service. Each call puts a loading style on the target container and removes it when the reply
 * arrives. On failure it appends the error text. A successful summary reply is turned into two
 * HTML panels placed at the top of the container. The host-edition flag and the label constants
 * come from the base class.
 */
package com.vellelor.web.client.mgr;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.vellelor.web.client.VelleLor;
import com.vellelor.web.client.ServiceProvider;
import com.vellelor.web.client.common.HomePanelBase;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomePanel extends HomePanelBase {

	public HomePanel(boolean home, boolean hostEdition, HomeConfig homeConfig) {
		super(home, hostEdition, homeConfig);
	}

	@Override
	public void buildSummary(final LayoutContainer panel) {
		// The loading style stays on until one of the two callbacks runs, and both of them remove
		// it.
		panel.addStyleName("summary-panel-loading");
		ServiceProvider.getInstance().getHomeService()
				.getSummary(new AsyncCallback<HashMap<String, String>>() {
					public void onFailure(final Throwable throwable) {
						panel.removeStyleName("summary-panel-loading");
						// The failure message is the throwable's toString wrapped in a div and
						// added after whatever the container already holds.
						panel.add(new Html("<div>" + throwable + "</div>"));

					}

					public void onSuccess(HashMap<String, String> info) {
						panel.removeStyleName("summary-panel-loading");
						// Hands the map to the private two-argument overload of the enclosing
						// panel. A null map, which the server returns when there is no session,
						// renders nothing.
						HomePanel.this.buildSummary(panel, info);
					}
				});
	}

	@Override
	public void buildAnnouncement(final LayoutContainer panel) {
		panel.addStyleName("news-panel-loading");
		// These parameters reach the server's getNews, which uses them to resolve the customer
		// when no logged-in user is found in the session.
		HashMap<String, String> params = VelleLor.prepareRequestParameters();
		ServiceProvider.getInstance()
				.getHomeService()
				.getNews(
						params,
						new AsyncCallback<ArrayList<Announcement>>() {
							public void onFailure(final Throwable throwable) {
								panel.removeStyleName("news-panel-loading");
								panel.add(new Html("<div>" + throwable + "</div>"));

							}

							public void onSuccess(ArrayList<Announcement> announcements) {
								panel.removeStyleName("news-panel-loading");

							}
						});
	}

	/**
	 * Builds a "Customer" panel and a "Ticket & User" panel from the map. Any key missing from the
	 * map is rendered as the text null, because string concatenation turns a null value into
	 * "null".
	 */
	private void buildSummary(final LayoutContainer panel, final Map<String, String> summary) {
		if(summary == null){
			return;
		}

		String s = "";
		s += "<div class=\"summary-body\">";
		s += "<div class=\"row\">";
		s += createItem("<span>" + summary.get("totalCustomer") + "</span>", CONSTANTS.total(),
				"item-total item-first");
		// When the inherited host-edition flag is off, the customer row holds only the total tile.
		if(_hostEdition){
		s += createItem("<span>" + summary.get("freeCustomer") + "</span>", CONSTANTS.free(), "item-free");
		s += createItem("<span>" + summary.get("professionalCustomer") + "</span>",
				CONSTANTS.professional(), "item-professional");
		s += createItem("<span>" + summary.get("enterpriseCustomer") + "</span>",
				CONSTANTS.enterprise(), "item-enterprise");
		s += createItem("<span>" + summary.get("enterpriseTrialCustomer") + "</span>",
				CONSTANTS.enterpriseTrial(), "item-enterprise-trail");
		}
		s += "<div class=\"clear\"></div>";
		s += "</div>";
		ContentPanel p = new ContentPanel();
		p.setHeadingHtml("Customer");
		p.setStyleName("summary-content-panel");
		p.add(new Html(s));
		// Inserting at positions 0 and 1 puts both panels ahead of any children the container
		// already has, such as an earlier error message.
		panel.insert(p, 0);

		s = "";
		s += "<div class=\"summary-body\">";
		s += "<div class=\"row\">";
		s += createItem("<span>" + summary.get("totalTicket") + "</span>", CONSTANTS.ticket(),
				"item-total item-first");
		s += createItem("<span>" + summary.get("totalUser") + "</span>", CONSTANTS.user(),
				"item-total");

		s += "<div class=\"clear\"></div>";
		s += "</div>";
		p = new ContentPanel();
		p.setHeadingHtml("Ticket & User");
		p.setStyleName("summary-content-panel");
		p.add(new Html(s));
		panel.insert(p, 1);
	}

	/**
	 * Wraps the number markup and the label in an item div, adding styleName to the class only
	 * when it is non-null. For example, ("<span>5</span>", "Total", "item-total") gives <div
	 * class="item item-total"><div class="item-num"><span>5</span></div><div
	 * class="item-text">Total</div></div>.
	 */
	private String createItem(final String link, final String txt, final String styleName) {
		String s = "";
		s += "<div class=\"item" + (styleName == null ? "" : (" " + styleName)) + "\">";
		s += "<div class=\"item-num\">" + link + "</div>";
		s += "<div class=\"item-text\">" + txt + "</div>";
		s += "</div>";
		return s;
	}
}
