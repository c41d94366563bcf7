/*
 * GWT entry point that asks the home service for HomeData and builds the page from it, a 36-pixel
 * header on top and a centre that depends on whether the user is logged in. The customer-selection
 * parameters cid, c and d are read from the page URL and sent with that request. When logged in,
 * the centre is a tab panel chosen by role in which only the home tab holds content; selecting any
 * other tab navigates the browser to helpdesk.html with that tab name, one customer parameter and
 * the locale. The inner header class shows the logo, a help menu and a logout button, or, when
 * logged out, a login link that opens the login page in a modal frame.
 */
package com.vellelor.web.client;

import com.extjs.gxt.ui.client.GXT;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.FormPanel.Encoding;
import com.extjs.gxt.ui.client.widget.form.FormPanel.Method;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.vellelor.web.client.end.PublicHomePanel;
import com.vellelor.web.shared.HomeData;

import java.util.HashMap;

public class VelleLor implements EntryPoint {
	/**
	 * Created by GWT deferred binding; supplies every localized label used below, including those
	 * in the inner header class.
	 */
	private HomeConstants constants = (HomeConstants) GWT.create(HomeConstants.class);
	/**
	 * Keys of the map sent to requiredData; jumpTo and prepareRequestParameters read the same URL
	 * parameters using string literals of equal value.
	 */
	private static final String PM_CID = "cid";
	private static final String PM_CURL = "c";
	private static final String PM_DOMAIN = "d";
	private static final String PM_CUSTOMER = "customer";

    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {

		final HashMap<String, String> map = prepareRequestParameters();
		
		// The page is only built inside onSuccess, so until the reply arrives, and if the call
		// fails, nothing is added to the RootPanel.
		ServiceProvider.getInstance().getHomeService().requiredData(map, new AsyncCallback<HomeData>(){
			@Override
			public void onFailure(Throwable throwable) {
			}

			@Override
			public void onSuccess(HomeData data) {
				buildAppHome(data);
			}
		});
		
    }
    
    private void buildAppHome(HomeData data){
		// The browser title is replaced only when the server supplies one.
		if(data.getTitle() != null)
			Window.setTitle(data.getTitle());
		
		Viewport viewport = new Viewport();
		// The 36-pixel north region matches the 36-pixel image height written by createLogo.
		viewport.add(new AppHeader(data), new BorderLayoutData(LayoutRegion.NORTH, 36.0F));
		
		viewport.setLayout(new BorderLayout());
		
		if(data.isLogin()){
			TabPanel p = createTabPanel(data);
			viewport.add(p, new BorderLayoutData(LayoutRegion.CENTER));
		} else{
			// Logged-out users get the public home panel instead of tabs.
			viewport.add(new PublicHomePanel(true, data.isHostEdition(), data.getHomeConfig()), new BorderLayoutData(LayoutRegion.CENTER));
		}
		
		RootPanel.get().add(viewport);
    }
    
    /**
     * Branch order matters: isMsp && isRoot is tested first, then isEnd, then root/admin/agent. A
     * non-MSP root therefore falls into the third branch. A logged-in user matching no branch gets
     * only the home tab.
     */
    private TabPanel createTabPanel(final HomeData data) {
        TabPanel p = new TabPanel();
        
        TabItem itemHome = new TabItem(constants.tabHome());
        itemHome.setLayout(new FitLayout());
        itemHome.setIconStyle("icon-home");
		// The home panel follows the same conditions as the tab branches below, but its last case
		// uses the agent panel for every user who is neither MSP root nor end user.
		if(data.isMsp() && data.isRoot()){
	        itemHome.add(new com.vellelor.web.client.mgr.HomePanel(true, data.isHostEdition(), data.getHomeConfig()));
		} else if(data.isEnd()){
	        itemHome.add(new com.vellelor.web.client.end.HomePanel(true, data.isHostEdition(), data.getHomeConfig()));
		} else {
	        itemHome.add(new com.vellelor.web.client.agent.HomePanel(true, data.isHostEdition(), data.getHomeConfig()));
		}
        p.add(itemHome);

		if(data.isMsp() && data.isRoot()){
	        TabItem itemDashboard = new TabItem(constants.tabDashboard());
	        itemDashboard.setIconStyle("icon-dashboard");
	        p.add(itemDashboard);
	        // Each extra tab is empty; the Select listener leaves the single-page view by loading
	        // helpdesk.html for that tab.
	        itemDashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("dashboard", data);
				} 
	        });
	        
	        TabItem itemCustomers = new TabItem(constants.tabCustomers());
	        itemCustomers.setIconStyle("icon-customers");
	        itemCustomers.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("customer", data);
				} 
	        });
	        p.add(itemCustomers);
	        
	        TabItem itemManage = new TabItem(constants.tabAdmin());
	        itemManage.setIconStyle("icon-preferences");
	        itemManage.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("manage", data);
				} 
	        });
	        p.add(itemManage);
		} else if(data.isEnd()){
	        TabItem itemHistory = new TabItem(constants.tabMyTickets());
	        itemHistory.setIconStyle("icon-history");
	        itemHistory.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("history", data);
				} 
	        });
	        p.add(itemHistory);
	        
	        TabItem itemFaq = new TabItem(constants.tabFAQs());
	        itemFaq.setIconStyle("icon-faq");
	        itemFaq.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("faq", data);
				} 
	        });
	        p.add(itemFaq);

	        // The end user's profile tab reuses the tabAdmin label but navigates to the profile
	        // tab.
	        TabItem itemProfile = new TabItem(constants.tabAdmin());
	        itemProfile.setIconStyle("icon-profile");
	        itemProfile.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent be) {
					jumpTo("profile", data);
				} 
	        });
	        p.add(itemProfile);
		} else if(data.isRoot() || data.isAdmin() || data.isAgent()){
	        TabItem itemDashboard = new TabItem(constants.tabDashboard());
	        itemDashboard.setIconStyle("icon-dashboard");
	        itemDashboard.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("dashboard", data);
				} 
	        });
	        p.add(itemDashboard);
	        
	        TabItem itemTicket = new TabItem(constants.tabTickets());
	        itemTicket.setIconStyle("icon-tickets");
	        itemTicket.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("ticket", data);
				} 
	        });
	        p.add(itemTicket);
	        
	        TabItem itemReport = new TabItem(constants.tabReport());
	        itemReport.setIconStyle("icon-report");
	        itemReport.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("report", data);
				} 
	        });
	        p.add(itemReport);
	        
	        TabItem itemFaq = new TabItem(constants.tabFAQs());
	        itemFaq.setIconStyle("icon-faq");
	        itemFaq.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("faq", data);
				} 
	        });
	        p.add(itemFaq);

	        TabItem itemUser = new TabItem(constants.tabUsers());
	        itemUser.setIconStyle("icon-users");
	        itemUser.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("user", data);
				} 
	        });
	        p.add(itemUser);

	        TabItem itemPreference = new TabItem(constants.tabAdmin());
	        itemPreference.setIconStyle("icon-preferences");
	        itemPreference.addListener(Events.Select, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent componentEvent) {
					jumpTo("preference", data);
				} 
	        });
	        p.add(itemPreference);
		} 
		
        return p;
    }
    
    /**
     * Only one customer identifier is carried to the new page, in the order non-blank cid,
     * customer, c, d. Example: a page opened with ?c=abc&d=host1, selecting FAQ, yields
     * helpdesk.html?tab=faq&c=abc. The locale comes from HomeData, not from the current URL.
     */
    private void jumpTo(String tab, HomeData data){
    	String url = GWT.getHostPageBaseURL() + "helpdesk.html?tab=" + tab;
		String cid = getParameter("cid");
    	String cUrl = getParameter("c");
    	String host = getParameter("d");
    	String c = getParameter("customer");
    	// A cid of only spaces is skipped, so the next parameter is tried; customer is tested
    	// before c and d even though it is read last.
    	if(cid != null && cid.trim().length() > 0)
    		url += "&cid=" + encodeParam(cid);
    	else if(c != null)
    		url += "&customer=" + encodeParam(c);
    	else if(cUrl != null)
    		url += "&c=" + encodeParam(cUrl);
    	else if(host != null)
    		url += "&d=" + encodeParam(host);
    	if(data.getLanguage() != null)
    		url += "&locale=" + encodeParam(data.getLanguage());
    	// assign loads the new URL as a normal navigation, adding a history entry.
    	Window.Location.assign(url);
    }

	private static String getParameter(String paramName){
		return Window.Location.getParameter(paramName);
	}

	private static String encodeParam(String value){
		// Null passes through unchanged; other values are query-string encoded, so a space becomes
		// '+'.
		return value == null ? null : URL.encodeQueryString(value);
	}

    /**
     * Header strip built once from HomeData; its layout splits on isLogin, and its help menu opens
     * the license and about dialogs defined below.
     */
    class AppHeader extends LayoutContainer {
    	/**
    	 * Shared between showApplyLicenseDialog, which replaces it with a new dialog on each call,
    	 * and uploadLicenseCallback, which re-enables or reloads based on it.
    	 */
    	private Dialog confirmDialogApplyLicense;
    	
        public AppHeader(final HomeData data)
        {
        	if(data.isLogin()){
        		// logged in
        		setStyleAttribute("backgroundColor", data.getHeaderBackgroundColor());
				add(createLogo(data==null?null:data.getLogo()));
        		HorizontalPanel c = new HorizontalPanel();
        		c.setVerticalAlign(VerticalAlignment.MIDDLE);
        		c.setStyleName("app-header-panel");
        		TableData td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);

    			Text text = new Text("|");
    			text.setTagName("span");
    			text.setStyleName("nav-splitter");
    			
				c.add(createHelpMenu(data), td);
				
				// The user and customer names are HTML-escaped because they end up inside button
				// markup alongside &nbsp; entities. Example: MSP root user ann gives the label
				// "<logout text> [ann&nbsp;-&nbsp;Root]".
				String userName = data.getUser() == null ? null : SafeHtmlUtils.htmlEscape(data.getUser());
				if(data.isMsp()){
					if(data.isRoot()){
						userName += "&nbsp;-&nbsp;Root";
					} else {
						userName += "&nbsp;-&nbsp;" + (data.getCustomer() == null ? null : SafeHtmlUtils.htmlEscape(data.getCustomer()));
					}
				}
				final String txt = constants.logout() + " [" + userName + "]";
				Button btnLogout = new Button(getColoredText(txt, data.getHeaderTextColor()), new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent buttonEvent) {
						ServiceProvider.getInstance().getHomeService().logout(new AsyncCallback<String>(){
							@Override
							public void onFailure(Throwable throwable) {
								
							}

							@Override
							public void onSuccess(String s) {
								// Only the exact reply "succeed" moves the page; any other string
								// leaves it as is.
								if("succeed".equals(s)){
									// A non-blank logout URL takes priority; otherwise reloading
									// re-runs onModuleLoad, which fetches HomeData again.
									if(data.getLogoutURL() != null && data.getLogoutURL().trim().length() > 0)
										Window.Location.assign(data.getLogoutURL());
									else
										Window.Location.reload();
								}
							}
						});
					}
				});
				btnLogout.setStyleName("app-header-btn");
        		c.add(btnLogout, td);
	        
        		add(c);
        	}else{
        		// not logged in
        		LayoutContainer wrapper = null;
	        		// When a header colour is set, it goes on the inner wrapper while the outer
	        		// container is painted white.
	        		wrapper = new LayoutContainer();
	        		wrapper.setStyleName("app-header-wrapper");
	        		if(data.getHeaderBackgroundColor() != null){
	        			wrapper.setStyleAttribute("backgroundColor", data.getHeaderBackgroundColor());
	        			setStyleAttribute("backgroundColor", "white");
	        		}
	        		
	        		wrapper.add(createLogo(data==null?null:data.getLogo()));
        		setStyleName("app-header-wrapper");
        		
        		String txt = constants.login();
        		if(data.getHeaderTextColor() != null)
        			txt = "<span style=\"color:" + data.getHeaderTextColor() + "\">" + txt + "</span>";
	    		// The second argument makes the anchor render its text as HTML, so the optional
	    		// colour span is applied rather than shown as text.
	    		Anchor lnkLogin = new Anchor(txt, true);
	    		lnkLogin.addClickHandler(new ClickHandler(){

					@Override
					public void onClick(ClickEvent clickEvent) {
						// keep the URL up to the first path segment and append the login page
						String path = Window.Location.getPath();
						int pos = path.indexOf("/", 1);
						String url = Window.Location.getProtocol() + "//" + Window.Location.getHost()
								+ (pos < 0 ? "" : path.substring(0, pos)) + "/helpdesk_login.jsp";

						// The customer's URL tail is added as c only when HomeData has a non-zero
						// customer id.
						if(data.getCustomerId() != 0)
							url += "?c=" + data.getUrlTail();
						
						// A locale already in the page URL wins over the language stored in
						// HomeData.
						String textLanguage = Window.Location.getParameter("locale");
						if(textLanguage == null && data.getLanguage() != null)
							textLanguage = data.getLanguage();
						// The separator depends on whether the c parameter was added above.
						if(url.contains("?"))
							url += "&locale=" + encodeParam(textLanguage);
						else
							url += "?locale=" + encodeParam(textLanguage);
						
						if(data.isHostEdition()){
							if(data.isSslEnabled()){
								url = url.replace("http://", "https://");
							}else{
								url = url.replace("https://", "http://");							
							}
						}
						// The login page is shown in a modal framed dialog instead of replacing
						// the current page.
						showLoginDialog(url);
					}
	    		});
	    		
        		TableData td = new TableData(HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE);
        		LayoutContainer c = new LayoutContainer();
        		c.setStyleName("nav-bar");
        		
				c.add(lnkLogin, td);
				
				wrapper.add(c);
	        
				add(wrapper);

        	}
        }
        
        /**
         * Returns the text unchanged when no colour is given; with color #fff, Help becomes <span
         * style="color:#fff">Help</span>.
         */
        private String getColoredText(String txt, String color){
			if(color != null)
				txt = "<span style=\"color:" + color + "\">" + txt + "</span>";
			return txt;
        }
        
        /**
         * The locale named in the URL becomes the button's label and is left out of the menu;
         * every other available locale becomes an item, with "default" shown under the localized
         * default-language label. With no locale parameter, every locale is listed and the button
         * keeps the generic label.
         */
        private Button createLanguageMenu(HomeData data){
			String textLanguage = Window.Location.getParameter("locale");
			Button btnLanguage = new Button(getColoredText(constants.language(), data.getHeaderTextColor()));
			btnLanguage.setStyleName("app-header-btn");
			Menu menuLanguage = new Menu();
			btnLanguage.setMenu(menuLanguage);
			for(final String localeName : LocaleInfo.getAvailableLocaleNames()){
				if(localeName.equals(textLanguage)){
					btnLanguage.setText(LocaleInfo.getLocaleNativeDisplayName(localeName));
				} else {
					if("default".equals(localeName)){
						MenuItem item = new MenuItem(constants.defaultLanguage(), new SelectionListener<MenuEvent>(){
						    @Override
							public void componentSelected(MenuEvent menuEvent)
						    {
								changeUserLanguage(localeName);
						    }
						});
						menuLanguage.add(item);
					} else {
						MenuItem item = new MenuItem(LocaleInfo.getLocaleNativeDisplayName(localeName), new SelectionListener<MenuEvent>(){
						    @Override
							public void componentSelected(MenuEvent menuEvent)
						    {
								changeUserLanguage(localeName);
						    }
						});
						menuLanguage.add(item);
					}
				}
			}
			
			return btnLanguage;
        }
        
        /**
         * Both outcomes reload with the chosen locale, so the page switches language even when
         * saving the preference fails.
         */
        private void changeUserLanguage(final String localeName){
			ServiceProvider.getInstance().getHomeService().changeUserLanguage(localeName, new AsyncCallback<String>(){
				@Override
				public void onFailure(Throwable throwable) {
					reloadWithLanguage(localeName);
				}

				@Override
				public void onSuccess(String s) {
					reloadWithLanguage(localeName);
				}
			});
        }
        
        private void reloadWithLanguage(final String localeName) {
        	String url = Window.Location.getHref();
			// The first pattern removes a locale parameter preceded by &, ? or a comma. If locale
			// was the first parameter, the next one is left starting with &, and the second
			// pattern restores the ?. Example: x/helpdesk.html?locale=fr&tab=faq becomes
			// x/helpdesk.html&tab=faq, then x/helpdesk.html?tab=faq, then gets &locale=de
			// appended.
			url = url.replaceAll("[&,\\?]locale=[^&]*", "").replaceAll("\\.html&", "\\.html?");
			
			if(localeName != null){
				// indexOf > 0 checks whether a query string already exists to pick & or ?.
				if(url.indexOf("?") >0){
					url += "&locale=" + localeName;
				} else {
					url += "?locale=" + localeName;
				}
			}
			Window.Location.assign(url);
        }
        
        private Button createHelpMenu(HomeData data){
			Button btnHelp = new Button(getColoredText(constants.help(), data.getHeaderTextColor()));
			
			btnHelp.setStyleName("app-header-btn");
			Menu menuHelp = new Menu();
			btnHelp.setMenu(menuHelp);
			
			MenuItem menuItemDocs = new MenuItem(constants.userGuide(), new SelectionListener<MenuEvent>(){
			    @Override
				public void componentSelected(MenuEvent menuEvent)
			    {
					Window.open("http://www.vendor.example/docs.php", "_blank", "location=yes,resizable=yes,scrollbars=yes");
			    }
			});
			menuHelp.add(menuItemDocs);
			
			MenuItem menuItemContactUs = new MenuItem(constants.contactUs(), new SelectionListener<MenuEvent>(){
			    @Override
				public void componentSelected(MenuEvent menuEvent)
			    {
					Window.open("mailto:support@vendor.example","","");
			    }
			});
			menuHelp.add(menuItemContactUs);

			// The license item appears for the MSP root, or for an admin or root outside MSP mode;
			// an MSP admin who is not root does not see it.
			boolean apply = (data.isMsp() && data.isRoot()) || (!data.isMsp() && (data.isAdmin() || data.isRoot()));
			if(apply){
				MenuItem menuItemApplyLicense = new MenuItem(constants.applyLicenseFile(), new SelectionListener<MenuEvent>(){
				    @Override
					public void componentSelected(MenuEvent menuEvent)
				    {
				    	showApplyLicenseDialog(false);
				    }
				});
				menuHelp.add(menuItemApplyLicense);
			}
			
			menuHelp.add(new SeparatorMenuItem());
			
			MenuItem menuItemAbout = new MenuItem(constants.aboutHelpdesk(), new SelectionListener<MenuEvent>(){
			    @Override
				public void componentSelected(MenuEvent menuEvent)
			    {
			    	showAbout(data);
			    }
			});
			menuHelp.add(menuItemAbout);
			
			return btnHelp;
        }
        
        /**
         * Builds a fresh form and dialog on each call. With force set, the dialog cannot be
         * dismissed: no close tool, hidden Cancel, not draggable. The caller here passes false.
         */
        private void showApplyLicenseDialog(boolean force){
        	final FormPanel frmPanel = new FormPanel();  
        	frmPanel.setBorders(false);
        	frmPanel.setBodyBorder(false);  
        	frmPanel.setHeaderVisible(false);
        	// Multipart POST to the servlet; the file travels as the part named licenseFile, set
        	// below.
        	frmPanel.setAction(GWT.getHostPageBaseURL() + "MainServlet.hd?_utp=upload_license");  
        	frmPanel.setEncoding(Encoding.MULTIPART);  
        	frmPanel.setMethod(Method.POST);
        	
        	// After the form submission completes, the outcome is not read from the form response;
        	// uploadLicenseCallback asks the service for it instead.
        	frmPanel.addListener(Events.Submit, new Listener<FormEvent>() {
        		@Override
	    		public void handleEvent(FormEvent be) {
    				uploadLicenseCallback();
	    		}
	    	});

			final FileUploadField uploadField = new FileUploadField();  
	        uploadField.setFieldLabel(constants.licenseFile());  
	        uploadField.setName("licenseFile");
	        frmPanel.add(uploadField);
	        
	        confirmDialogApplyLicense = new Dialog();
	        confirmDialogApplyLicense.setButtons(Dialog.OKCANCEL);  
	        confirmDialogApplyLicense.setButtonAlign(HorizontalAlignment.CENTER);  
	        confirmDialogApplyLicense.add(frmPanel);    
	        confirmDialogApplyLicense.setModal(true);
	        // This second call overrides the CENTER alignment set above, so the buttons end up
	        // right-aligned.
	        confirmDialogApplyLicense.setButtonAlign(HorizontalAlignment.RIGHT);
	        confirmDialogApplyLicense.getButtonById(Dialog.OK).setText(constants.upload());
	        confirmDialogApplyLicense.getButtonById(Dialog.CANCEL).setText(constants.close());
	        confirmDialogApplyLicense.setHeadingHtml(constants.applyLicenseFile());
	        confirmDialogApplyLicense.getButtonById(Dialog.OK).addSelectionListener(new SelectionListener<ButtonEvent>(){
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					String file = uploadField.getValue();
					// Submission happens only once a file value exists. OK is then disabled so a
					// pending upload is not sent twice; uploadLicenseCallback re-enables it on a
					// non-success reply.
					if (file != null){
						frmPanel.submit();
						confirmDialogApplyLicense.getButtonById(Dialog.OK).setEnabled(false);
					}
				}
	        });
	        confirmDialogApplyLicense.getButtonById(Dialog.CANCEL).addSelectionListener(new SelectionListener<ButtonEvent>(){
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					// Cancel only hides the dialog; the field keeps referring to it until the next
					// call replaces it.
					confirmDialogApplyLicense.setVisible(false);
				}
	        });
	        if(force){
		        confirmDialogApplyLicense.setClosable(false);
		        confirmDialogApplyLicense.getButtonById(Dialog.CANCEL).hide();
		        confirmDialogApplyLicense.setDraggable(false);
	        }
	        confirmDialogApplyLicense.setWidth(330);
        	confirmDialogApplyLicense.setResizable(false);
	        confirmDialogApplyLicense.show();
        }

        /**
         * A "succeed" reply reloads the page so the new license takes effect in freshly fetched
         * data; any other reply re-enables OK and shows the localized failure message.
         */
        private void uploadLicenseCallback() {
			ServiceProvider.getInstance().getHomeService().submitAttachCallback(new AsyncCallback<String>() {
	            @Override
				public void onFailure(Throwable throwable) {
	            	Window.alert(throwable.getMessage());
	            }  
	
	            @Override
				public void onSuccess(String attaches) {  
	            	if("succeed".equals(attaches)){
	            		if(confirmDialogApplyLicense != null)
	            			Window.Location.reload();
	            	} else {
						confirmDialogApplyLicense.getButtonById(Dialog.OK).setEnabled(true);
	                    Window.alert(constants.uploadFileFailed());
	            	}
	            } 
	        });
        }
        
        /**
         * The window opens at once with a loading style and is filled when getEditionInfo returns;
         * setLayoutOnChange makes the container lay out again when the Html is added after it has
         * rendered.
         */
        private void showAbout(final HomeData data) {
        	final LayoutContainer c = new LayoutContainer();
        	c.setLayoutOnChange(true);
        	c.setStyleName("about-panel about-panel-loading");
        	ServiceProvider.getInstance().getHomeService().getEditionInfo(new AsyncCallback<HashMap<String, String>>(){
				@Override
				public void onFailure(Throwable throwable) {
					Window.alert("Failed to get edition.");
				}
				
				@Override
				public void onSuccess(HashMap<String, String> properties) {
		        	c.setStyleName("about-panel");

		        	StringBuilder html = new StringBuilder();
		    		html.append("<table cellspacing=4>");
		    		html.append("<tr><td valign=\"top\" >").append(constants.product()).append(":</td><td valign=\"top\" >Acme Support</td><td valign=\"top\"  rowspan=6 valign=top><img src='./img/hd/helpdesk.gif'></td></tr>");
		    		html.append("<tr><td valign=\"top\" >").append(constants.version()).append(":</td><td valign=\"top\" >").append(properties.get("helpdesk.version")).append("</td></tr>");
		    		html.append("<tr><td valign=\"top\" >").append(constants.build()).append(":</td><td valign=\"top\" >").append(properties.get("helpdesk.build")).append("</td></tr>");
		    		
		    		// Boolean.valueOf gives true only for "true" ignoring case, so a missing key
		    		// counts as unlicensed. Of the four edition rows, only the unlicensed MSP case
		    		// adds an expiry row.
		    		boolean licensed = Boolean.valueOf(properties.get("licensed"));
		    		if(data.isMsp()){
		    			if(licensed){
			    			html.append("<tr><td valign=\"top\" >").append(constants.edition()).append(":</td><td valign=\"top\" >").append(constants.licensedMspEdition()).append("</td></tr>");
		    			} else{
			    			html.append("<tr><td valign=\"top\" >").append(constants.edition()).append(":</td><td valign=\"top\" >").append(constants.mspTrailEdition()).append("</td></tr>");
							html.append("<tr><td valign=\"top\" >").append(constants.expire()).append(":</td><td valign=\"top\" >").append(properties.get("expire")).append("</td></tr>");
		    			}
		    		} else {
		    			if(licensed){
			    			html.append("<tr><td valign=\"top\" >").append(constants.edition()).append(":</td><td valign=\"top\" >").append(constants.licensedStandardEdition()).append("</td></tr>");
		    			} else{
			    			html.append("<tr><td valign=\"top\" >").append(constants.edition()).append(":</td><td valign=\"top\" >").append(constants.freeEdition()).append("</td></tr>");
		    			}
		    		}
		    		
		    		html.append("</table>");
		    		
		    		c.add(new Html(html.toString()));
				}
			});

        	final com.extjs.gxt.ui.client.widget.Window d = new com.extjs.gxt.ui.client.widget.Window();  
    		d.setModal(true);
    		d.setHeadingHtml(constants.aboutHelpdesk());
    		
    		d.setLayout(new FitLayout());
    		d.setSize(450, 350);
    		d.add(c);
    		d.setButtonAlign(HorizontalAlignment.CENTER);
    		d.addButton(new Button(constants.ok(), new SelectionListener<ButtonEvent>() {
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {
					d.setVisible(false);
				}
    		}));
    		d.setResizable(false);
    		d.show();
        }
        
        /**
         * A null logo uses the bundled default image; otherwise the path is prefixed with "data",
         * so /logos/a.png becomes data/logos/a.png. On IE6, a transparent placeholder is shown and
         * the real image is drawn through the AlphaImageLoader filter, with a timestamp query to
         * bypass the cache.
         */
        private Html createLogo(String logo) {
        	if(logo == null)
        		logo = "img/hd/logo.png";
        	else
        		logo = "data" + logo;

        	StringBuilder html = new StringBuilder();
    		html.append(" &nbsp;&nbsp;<img src=\"").append(GXT.isIE6?"img/clear.gif":logo).append("\" height='").append(36).append("'");
    		if(GXT.isIE6){
    			html.append("style=\"filter: progid:DXImageTransform.Microsoft.AlphaImageLoader(src='").append(logo).append("?t=").append(System.currentTimeMillis()).append("', sizingMethod='scale'); \"");
    		}
    		html.append(">");

    		return new Html(html.toString());
        }
    }
    
    /**
     * Outcomes: no cid, c or d gives cid=0; ?cid=12 gives cid=12; a non-numeric or blank cid, or
     * only c or d present, leaves -1 and no cid key. The c and d keys are always put, holding null
     * when the parameter is absent.
     */
    public static HashMap<String, String> prepareRequestParameters(){
		long customerId = -1;

		String cid = getParameter("cid");
		String curl = getParameter("c");
		String domain = getParameter("d");
		if(cid == null && curl == null && domain == null)
			customerId = 0;
		
		if(cid != null && cid.trim().length() > 0){
			try {
				customerId = Long.parseLong(cid);
			} catch(NumberFormatException nfe){
			}
		}

		HashMap<String, String> map = new HashMap<String, String>();
 		if(customerId >= 0)
			map.put(PM_CID, customerId + "");
 		map.put(PM_CURL, curl);
 		map.put(PM_DOMAIN, domain);
 		
 		return map;
    }
    
    /**
     * A buttonless, headerless modal whose body loads the given URL in a frame. Its id is fixed as
     * loginFrame, and its final resizable setting is true because the later call wins.
     */
    private static void showLoginDialog(String loginUrl){
		Dialog dialog = new Dialog();
		dialog.setBodyBorder(false);
		dialog.setBorders(false);
		dialog.setFrame(false);
		dialog.setBodyBorder(false);
		dialog.setButtons("");
		dialog.setHeaderVisible(false);
		dialog.setButtonAlign(HorizontalAlignment.CENTER);
		dialog.setUrl(loginUrl);
		dialog.setId("loginFrame");
		dialog.setHideOnButtonClick(true);
		dialog.setModal(true);
		dialog.setSize(450, 400);
		dialog.setResizable(false);
		dialog.setResizable(true);
		dialog.setScrollMode(Scroll.NONE);
		dialog.show();
    }
}
