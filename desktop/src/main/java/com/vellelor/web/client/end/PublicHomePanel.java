/*
 * Runs the public home page. The refresh bar is turned off, the public config flags are read, and
 * the right column is filled with news and/or a searchable FAQ list. FAQs come from the home
 * service's getFAQs. The FAQ panel and its search field are built on the first non-empty reply and
 * kept in faqContainer, which later searches clear and refill. Pressing Enter in the search field
 * reloads the list with the typed query, and clicking a question or its read-more link opens the
 * servlet-rendered answer in a modal window.
 */
package com.vellelor.web.client.end;

import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.vellelor.web.client.VelleLor;
import com.vellelor.web.client.ServiceProvider;
import com.vellelor.web.client.common.HomePanelBase;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;
import com.vellelor.web.shared.PublicFAQ;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Public home page. It never shows the refresh bar and uses the public config flags. The right
 * column shows FAQs, either after the news or in its place, when the public FAQ flag is on.
 */
public class PublicHomePanel extends HomePanelBase
{
	/**
	 * This stays null until the first reply that has items; reloadFAQ uses it to tell a first load
	 * from a search.
	 */
	private LayoutContainer faqContainer;
	
	public PublicHomePanel(boolean home, boolean hostEdition, HomeConfig config)
	{
		super(home, hostEdition, config, true);
		
		setStyleName("public-home");
	}
	
	@Override
	protected void createRefreshBar()
	{
		
	}
	
	/**
	 * Unlike the base version, this empties neither column before building.
	 */
	@Override
	protected void refreshHome()
	{
		if(_config.getPublicConfig().showWelcome())
			buildWelcome();
		
		// When _right is null no FAQs are built, because adding the FAQ panel to a null panel
		// would throw.
		if(_right != null && _config.getPublicConfig().showAnnouncement())
		{
			buildAnnouncement(_right);
		}
		else if(_right != null)
		{
			buildFAQs(_right);
		}
	}
		
	private void buildFAQs(final LayoutContainer panel)
	{
		// The flag is checked here, so both callers obey it.
		if(_config.getPublicConfig().showFaq())
			reloadFAQ(null, panel);
	}
	
	private void reloadFAQ(String query, final LayoutContainer panel)
	{
		// On a search the old items are removed, and the loading style shows until the reply
		// arrives.
		if(faqContainer != null)
		{
			faqContainer.removeAll();
			faqContainer.addStyleName("summary-panel-loading");
		}

		HashMap<String, String> map = VelleLor.prepareRequestParameters();
		// A null query, as on the first load, sends no query parameter.
		if(query != null)
			map.put("query", query);
		
		ServiceProvider.getInstance().getHomeService().getFAQs(map,
				new AsyncCallback<ArrayList<PublicFAQ>>()
				{
					public void onFailure(Throwable throwable)
					{
						if(faqContainer != null)
							faqContainer.removeStyleName("summary-panel-loading");
					}

					public void onSuccess(ArrayList<PublicFAQ> items)
					{
						// A null or empty reply changes nothing. On the first load this means no
						// FAQ panel is created, so no search field appears.
						if(items != null && items.size() > 0)
						{
							// The first non-empty reply builds the panel, which sets faqContainer
							// before it is used below.
							if(faqContainer == null)
								buildFAQPanel(panel);
							
							faqContainer.removeStyleName("summary-panel-loading");
							
							for(final PublicFAQ faq : items)
							{
								LayoutContainer c = new LayoutContainer();
								c.setStyleName("faq-item");

								Anchor lnk = new Anchor(faq.getQuestion());
								lnk.setStyleName("news-title");
								lnk.addClickHandler(new ClickHandler() 
								{
									public void onClick(ClickEvent clickEvent)
									{
										viewAnswer(faq);
									}
								});
								
								c.add(lnk);
								
								// This uses the same layout as summary announcements: the excerpt
								// inline, then a read-more link. Both the question and the link
								// open the full answer.
								if(faq.isReadMore())
								{
									LayoutContainer lc = new LayoutContainer();
									lc.setStyleName("news-content");

									Html html = new Html(faq.getAnswer());
									html.setTagName("span");
									lc.add(html);
									html = new Html("&nbsp;&nbsp;");
									html.setTagName("span");
									lc.add(html);
									
									Anchor lnkMore = new Anchor(CONSTANTS.readMore());
									lnkMore.setStyleName("lnk-more");
									lc.add(lnkMore);
									lnkMore.addClickHandler(new ClickHandler() 
									{
										public void onClick(ClickEvent clickEvent)
										{
											viewAnswer(faq);
										}
									});
									
									c.add(lc);
								}
								else
								{
									Html html = new Html(faq.getAnswer());
									html.setStyleName("news-content");
									c.add(html);
								}
								
								faqContainer.add(c);
							}
						}
					}
				});
	}
	
	private void buildFAQPanel(final LayoutContainer panel)
	{
		ContentPanel cp = new ContentPanel();
		cp.setHeadingHtml("FAQs");
		cp.setStyleName("summary-content-panel");
		
		final TextField<String> searchField = new TextField<String>();
		searchField.setStyleName("search-field");
		searchField.setEmptyText("Search FAQ");
		
		LayoutContainer c = new LayoutContainer();
		c.setStyleName("summary-body");
		c.add(searchField);
		cp.add(c);
		
		searchField.addKeyListener(new KeyListener()
		{
			@Override
			public void componentKeyUp(ComponentEvent event)
			{
				// Only Enter starts a search, using the field's current value as the query.
				if(event.getKeyCode() == KeyCodes.KEY_ENTER)
					reloadFAQ(searchField.getValue(), panel);
			}
		});
		
		faqContainer = new LayoutContainer();
		faqContainer.setLayoutOnChange(true);
		faqContainer.setStyleName("summary-body");
		cp.add(faqContainer);
		
		panel.add(cp);		
	}
	
	private void viewAnswer(final PublicFAQ faq)
	{
		Window w = new Window();
		
		w.setMaximizable(true);
		w.setSize(800, 600);
		w.setLayout(new com.extjs.gxt.ui.client.widget.layout.FitLayout());

		w.setHeadingHtml(faq.getQuestion());
		w.setStyleName("max-view-panel");

		w.setModal(true);			
		// The answer page is addressed by customer id and FAQ id, and the servlet renders it.
		w.setUrl(com.google.gwt.core.client.GWT.getHostPageBaseURL()
				+ "VelleLorServlet.hd?act=faq&cid=" + faq.getCustomerId() + "&id=" + faq.getId());

		w.show();
	}
	
	/**
	 * This sends the same news request as HomePanel's version, but on success it also loads the
	 * FAQs below the news.
	 */
	protected void buildAnnouncement(final LayoutContainer panel)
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

						buildNewsPanel(panel, announcements);
						// FAQs, when the public FAQ flag is on, are loaded only after the news reply
						// succeeds, so they appear below the news. If the news call fails, no FAQs
						// are loaded.
						buildFAQs(_right);
					}
				});
	}
	
}
