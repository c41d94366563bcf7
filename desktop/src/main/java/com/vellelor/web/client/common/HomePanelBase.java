/*
 * Builds a GWT/GXT home page whose layout depends on a server reply. The constructor asks the home
 * service checkRightContent, and only when that call succeeds does buildContent create either a
 * single summary column or two columns with a refresh bar, then call refreshHome. refreshHome
 * clears the columns and, according to the config flags, calls buildWelcome and the overridable
 * hooks buildSummary, buildAnnouncement and buildHostEdition, which are empty here. Subclasses
 * fill those hooks and reuse the helpers for news panels, count links and items. The _left and
 * _right containers are shared by layout building, refreshing and the asynchronous callbacks.
 */
package com.vellelor.web.client.common;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.vellelor.web.client.VelleLor;
import com.vellelor.web.client.HomeConstants;
import com.vellelor.web.client.ServiceProvider;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeConfig;

import java.util.HashMap;
import java.util.List;

public class HomePanelBase extends LayoutContainer
{
	protected HomeConstants CONSTANTS = (HomeConstants)GWT.create(HomeConstants.class);

	/**
	 * These are the columns that refreshHome fills. Both stay null until the service reply
	 * arrives, and _right stays null in the single-column layout, which is why refreshHome checks
	 * each one for null.
	 */
	protected LayoutContainer _left, _right;
	/**
	 * When true, createLink renders a count as a plain hyperlink to the jump URL; otherwise the
	 * count's click calls viewTickets.
	 */
	protected boolean _home = false;
	protected boolean _hostEdition = false;
	protected HomeConfig _config;
	private boolean _isPublic = false; 
	
	public HomePanelBase(boolean home, boolean hostEdition, HomeConfig config)
	{
		this(home, hostEdition, config, false);
	}
	
	public HomePanelBase(boolean home, boolean hostEdition, HomeConfig config, boolean isPublic)
	{
		_home = home;
		_hostEdition = hostEdition;
		_config = config;
		_isPublic = isPublic;
		
		// A default config replaces null, so later flag checks such as _config.getConfig() need no
		// null test.
		if(_config == null)
			_config = new HomeConfig();
		
		setStyleAttribute("background", "white");
		setStyleName("home");
		setLayoutOnChange(true);
		
		HashMap<String, String> params = VelleLor.prepareRequestParameters();
		params.put("valid", "true");
		
		// The layout waits for this reply. On failure nothing is built and the panel stays empty;
		// a reply of exactly "yes" asks for the right column.
		ServiceProvider.getInstance().getHomeService()
			.checkRightContent(params, new AsyncCallback<String>() 
			{
				public void onFailure(Throwable throwable)
				{
				}
				
				public void onSuccess(String s)
				{
					buildContent("yes".equals(s));
				}
			});
			
	}
	
	private void buildContent(boolean withRightPanel)
	{
	  // There is a single column only when the server declined the right column and the panel is
	  // not a non-public host edition. For example, hostEdition true, public false and a reply of
	  // "no" still gives two columns, and a public panel with a reply of "yes" also gives two.
	  if (!withRightPanel && (!_hostEdition || _isPublic))
    {
      LayoutContainer main = new LayoutContainer();
      main.setStyleName("home-panel");
 
      _left = createLeftPanel();
      main.add(_left);
      
      add(main);
    }
    else
    {
  		// The bar is added before main, so it sits above the columns.
  		createRefreshBar();
  		
  		LayoutContainer main = new LayoutContainer();
  		main.setStyleName("home-panel");
  		
  		LayoutContainer l, r;
  		
  		l = new LayoutContainer();
  		l.setStyleName("left-panel");
  		main.add(l);
  		
  		r = new LayoutContainer();
  		r.setStyleName("right-panel");
  		
  		main.add(r);
  		
  		// An empty element with the clear style closes the row after both columns.
  		Html clear = new Html("");
  		clear.setStyleName("clear");
  		main.add(clear);
  
  		_left = createLeftPanel();
  		l.add(_left);
  		
  		_right = createRightPanel();
  		r.add(_right);
  		
  		add(main);
    }
		// _left is always set by this point, which buildWelcome relies on when it later adds to it
		// without a null check.
		refreshHome();
	}
	
	protected void createRefreshBar()
	{
		// The bar is added only when the overview or the announcement flag is on; with both off,
		// the layout has no refresh button.
		if(_config.getConfig().showOverview() || _config.getConfig().showAnnouncement())
		{
			LayoutContainer bar = new LayoutContainer();
			bar.setStyleName("home-bar");
			
			Button refreshAll = new Button(CONSTANTS.refreshAll(), new SelectionListener<ButtonEvent>()
			{
				@Override
				public void componentSelected(ButtonEvent buttonEvent)
				{
					refreshHome();
				}
			});
			refreshAll.setIconStyle("icon-btn-refresh");
			bar.add(refreshAll);
			
			add(bar);
		}
	}
	
	/**
	 * Each existing column is emptied before it is rebuilt, so the refresh button replaces content
	 * instead of appending to it. In the shown subclasses the build calls are asynchronous, so
	 * content appears in reply order, not call order.
	 */
	protected void refreshHome()
	{
		if(_left != null)
		{
			_left.removeAll();
			if(_config.getConfig().showOverview())
				buildSummary(_left);
			if(_config.getConfig().showWelcome())
				buildWelcome();
		}	
		
		if(_right != null)
		{
			_right.removeAll();
			if(_config.getConfig().showAnnouncement())
				buildAnnouncement(_right);
			if(_hostEdition)
				buildHostEdition(_right);
		}	
	}
	
	protected LayoutContainer createLeftPanel()
	{
		LayoutContainer summary = new LayoutContainer();
		summary.setStyleName("summary-panel");
		summary.setLayoutOnChange(true);
		
		return summary;
	}
	
	protected LayoutContainer createRightPanel()
	{
		LayoutContainer news = new LayoutContainer();
		news.setStyleName("news-panel");
		news.setLayoutOnChange(true);
		
		return news;
	}
	
	/**
	 * This hook is empty here; subclasses fill the given column.
	 */
	protected void buildSummary(LayoutContainer panel)
	{		
	}
	
	protected void buildAnnouncement(LayoutContainer panel)
	{		
	}
	
	protected void buildHostEdition(LayoutContainer panel)
	{		
	}
	
	protected void buildNewsPanel(LayoutContainer panel, List<Announcement> news)
	{
		// A null or empty list adds nothing, not even the heading.
		if(news == null || news.size() == 0)
			return;
		
		ContentPanel cp = new ContentPanel();
		cp.setHeadingHtml(CONSTANTS.announcements());
		cp.setStyleName("summary-content-panel");
		
		for(final Announcement announcement : news)
		{
			LayoutContainer c = new LayoutContainer();
			c.setStyleName("news-body");
			
			c.add(createHeaderLink(announcement));
			
			// A summary item shows its excerpt inline, then two non-breaking spaces, then a
			// read-more link; a full item shows its content as a block.
			if(announcement.isSummary())
			{
				LayoutContainer lc = new LayoutContainer();
				lc.setStyleName("news-content");

				Html html = new Html(announcement.getContent());
				html.setTagName("span");
				lc.add(html);
				html = new Html("&nbsp;&nbsp;");
				html.setTagName("span");
				lc.add(html);
				
				lc.add(createReadMore(announcement));
				
				c.add(lc);
			}
			else
			{
				Html html = new Html(announcement.getContent());
				html.setStyleName("news-content");
				c.add(html);
			}
			
			cp.add(c);
		}
		
		panel.add(cp);
	}
	
	protected void buildWelcome()
	{
		HashMap<String, String> params = VelleLor.prepareRequestParameters();
		
		// The welcome panel is appended to _left when the reply arrives; a null reply or a failure
		// adds nothing.
		ServiceProvider.getInstance().getHomeService().getWelcome(params, new AsyncCallback<Announcement>()
		{
			public void onFailure(Throwable throwable)
			{
			}

			public void onSuccess(Announcement announcement)
			{
				if(announcement != null)
				{
					ContentPanel p = new ContentPanel();
					p.setHeadingHtml(announcement.getTitle());
					p.setStyleName("summary-content-panel");
					
					LayoutContainer c = new LayoutContainer();
					c.setStyleName("summary-body");
					c.add(new Html(announcement.getContent()));
					p.add(c);	
					
					_left.add(p);
				}
			}
		});
	}
	
	protected Widget createLink(String num, final String type, final String view)
	{
		// num must parse as an integer, because parseInt throws NumberFormatException otherwise.
		// Any value of zero or less, negatives included, is shown as the text 0.
		if(Integer.parseInt(num) > 0)
		{
			Anchor lnk = new Anchor(num);
	
			if (_home)
			{
				lnk.setHref(getJumpURL(type,view,num));
			}
			else
			{
				lnk.addClickHandler(new ClickHandler(){
					public void onClick(ClickEvent clickEvent) {
						viewTickets(type, view);
					}
				});
			}

			return lnk;
		}
		else
		{
			Html e = new Html("0");
			e.setTagName("span");
			
			return e;
		}
	}
	
	protected Anchor createHeaderLink(Announcement announcement)
	{
		Anchor header = new Anchor(announcement.getTitle());
		header.setStyleName("news-title");
		
		// Only summary announcements get a click handler; for a full announcement the title anchor
		// does nothing when clicked.
		if(announcement.isSummary())
		{
			header.addClickHandler(new ClickHandler() 
			{
				public void onClick(ClickEvent clickEvent)
				{
					showAnnouncement(announcement);
				}
			});
		}
		return header;
	}
	
	
	protected Anchor createReadMore(final Announcement announcement)
	{
		Anchor lnk = new Anchor(CONSTANTS.readMore());
		lnk.setStyleName("lnk-more");
		
		lnk.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent clickEvent)
			{
				// The announcement is fetched again before it is opened; if the fetch fails,
				// nothing opens.
				ServiceProvider.getInstance().getHomeService()
					.getAnnouncement(announcement, new AsyncCallback<Announcement>() 
					{
						public void onFailure(Throwable throwable)
						{
						}
						
						public void onSuccess(Announcement announcement)
						{
							showAnnouncement(announcement);
						}
					});
			}
		});
		
		return lnk;
	}
	
	private void showAnnouncement(Announcement announcement)
	{
		Window w = new Window();
		
		w.setMaximizable(true);
		w.setSize(800, 600);
		w.setLayout(new com.extjs.gxt.ui.client.widget.layout.FitLayout());

		w.setModal(true);
		w.setHeadingHtml(announcement.getTitle());
		w.setStyleName("max-view-panel");

		// The window loads a servlet page for the announcement id, so the servlet renders the
		// content; getContent is not used here.
		w.setUrl(com.google.gwt.core.client.GWT.getHostPageBaseURL()
				+ "VelleLorServlet.hd?act=announcement&id="
				+ announcement.getId());

		w.show();
	}
	
	private String getJumpURL(String type, String view, String num)
	{
		if("0".equals(num))
			return "<span>" + num + "</span>";
		
		String url = com.google.gwt.user.client.Window.Location.getHref();
		// Example: ".../vellelor.html?x=1" becomes
		// ".../helpdesk.html?x=1&jump=mine&view=open&r=3".
		url = url.replace("vellelor.html", "helpdesk.html");
		
		// An indexOf greater than 0 means the href already has a query string, so the new
		// parameters are joined with &.
		if(url.indexOf("?") > 0)
			url += "&";
		else
			url += "?";
		
		return url + "jump=" + type + "&view=" + view + "&r=" + num;
	}
	
	/**
	 * This hook is empty here; it receives count clicks when _home is false.
	 */
	protected void viewTickets(String type, String view)
	{
		
	}
	
	protected Html createClear()
	{
		Html html = new Html("");
		html.setStyleName("clear");
		
		return html;
	}
	
	/**
	 * styleName may be null, which gives the item only the base style. The link widget goes in the
	 * number cell, and txt is rendered as HTML in the text cell.
	 */
	protected LayoutContainer createItem(Widget lnk, String txt, String styleName)
	{
		LayoutContainer item = new LayoutContainer();
		item.setStyleName("item");
		if(styleName != null)
			item.addStyleName(styleName);
		
		LayoutContainer itemNum = new LayoutContainer();
		itemNum.setStyleName("item-num");
		itemNum.add(lnk);
		item.add(itemNum);
		
		LayoutContainer itemText = new LayoutContainer();
		itemText.setStyleName("item-text");
		itemText.add(new Html(txt));
		item.add(itemText);
		
		return item;
	}
}
