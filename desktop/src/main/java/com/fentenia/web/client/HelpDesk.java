/*
 * Boots the help desk web client: it shows a loading placeholder, loads the rest of the app as a
 * separate code fragment, fetches the customer's initial data from the login service, and then
 * either serves a one-off page chosen by the act URL parameter or routes a logged-in user to a
 * role-specific main panel. Control runs begin, then the getInitialData callback, load,
 * prepareLoadModule, loadModule, checkLogin, getPreferences, createContent and
 * checkPasswordExpired, and each step is reached only when the one before it does not stop. The
 * fetched InitialData sits in a static field that every later step reads, so the static getters
 * return null until that RPC succeeds.
 */
package com.fentenia.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.CenterLayout;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Customer;
import com.fentenia.data.InitialData;
import com.fentenia.data.Preferences;
import com.fentenia.data.User;
import com.fentenia.web.client.comm.ChangePasswordPanel;
import com.fentenia.web.client.comm.ForgotPasswordPanel;
import com.fentenia.web.client.comm.MainPanelBase;
import com.fentenia.web.client.comm.RegPanel;
import com.fentenia.web.client.comm.ResetPasswordPanel;
import com.fentenia.web.client.comm.ValidationPanel;
import com.fentenia.web.client.customer.AdminMainPanel;
import com.fentenia.web.client.customer.ImportZendeskPanel;
import com.fentenia.web.client.edusr.EndUserMainPanel;
import com.fentenia.web.client.mgr.RootMainPanel;
import com.fentenia.web.client.tech.TechMainPanel;

public class HelpDesk implements EntryPoint
{
	/**
	 * Role-specific panel chosen in createContent. It stays null until a logged-in user's role
	 * matches one of the four known roles.
	 */
	private static MainPanelBase mainPanel ;

	/**
	 * Set once when getInitialData succeeds. Every step from load onward reads it, so none of them
	 * may run before that callback.
	 */
	private static InitialData _initialData ;
	
	/**
	 * Adds a full-size placeholder styled as loading. Its onLoad runs once the panel is attached
	 * to the root panel, and that is what starts the async fragment.
	 */
	public void onModuleLoad() 
	{
		SimplePanel p = new SimplePanel() {
			@Override
			protected void onLoad() 
			{
				// runAsync is a split point, so the code reached from begin can be downloaded as
				// its own fragment after the placeholder is already visible.
				GWT.runAsync(new RunAsyncCallback() {
					@Override
					public void onFailure(Throwable throwable) 
					{	
						Window.alert("Error:" + throwable) ;
					}

					@Override
					public void onSuccess() 
					{
						// Removes the root panel's first child, which is the loading placeholder
						// added in onModuleLoad, before any real UI is added.
						RootPanel.get().remove(0) ;
						
						begin();
					}
				});
			}
		} ;
		
		p.setStyleName("view-loading");
		p.setSize("100%", "100%");
		
		RootPanel.get().add(p);		
	}
	
	public static InitialData getInitialData()
	{
		return _initialData ;
	}
	
	/**
	 * Reads the cid, c and d URL parameters and asks the server for initial data. A missing or
	 * blank cid stays 0, while a cid such as "12a" throws NumberFormatException, which alerts and
	 * redirects to the server URL without calling the service.
	 */
	private void begin()
	{
		long cid = 0 ;
		String cUrl = null, domain = null ;
		try
		{
			String strCid = AppGlobal.getParameter("cid") ;
			cUrl = AppGlobal.getParameter("c") ;				
			domain = AppGlobal.getParameter("d") ;				
			
			if (strCid != null && strCid.trim().length() > 0)
				cid = Long.parseLong(strCid) ;
		}
		catch (NumberFormatException nfe)
		{
			AppGlobal.alert("Invalid URL.");
			AppGlobal.assign(AppGlobal.getServerURL());
			return ;
		}						
		
		// On success the data is stored and load continues. On failure only an alert is shown, and
		// no further UI is built.
		ServiceProvider.getInstance().getLoginService().getInitialData(cUrl, cid, domain, new LogoutCallback<InitialData>() 
		{
			@Override
			public void onFailure(Throwable throwable) 
			{
				AppGlobal.alert ("Error:" + throwable) ;
			}
	
			@Override
			public void doSuccess(InitialData data)
			{
				_initialData = data ;
				
				load() ;
			}		
		}) ;
	}
	
	/**
	 * Publishes the edition, customer and super customer to AppGlobal before the null check. A
	 * null customer alerts and redirects to the server URL; otherwise setup continues.
	 */
	private void load()
	{
		AppGlobal.setEdition(_initialData.edition);
		AppGlobal.setCustomer(_initialData.customer) ;
		AppGlobal.setSuperCustomer(_initialData.superCustomer);
		
		if (_initialData.customer == null)
		{
			AppGlobal.alert("Customer does not exist.") ;
			AppGlobal.assign(AppGlobal.getServerURL()) ;
		}
		else
		{
			prepareLoadModule(_initialData.customer) ;
		}
	}
	
	private void prepareLoadModule(Customer customer)
	{
		ClientState.getInstance().setCurrentCustomer(customer) ;

		String protocol = Window.Location.getProtocol() ;
				
		// A customer with a nonzero id reached over a protocol starting with https is stopped when
		// SSL is not enabled in the client state. Customer id 0 skips this check.
		if (customer.getId() != 0 && !ClientState.getInstance().sslEnabled() && protocol != null && protocol.indexOf("https") == 0)
		{
			Window.alert("Secure access is not allowed under free edition. ");
			return ;
		}
		
		// The title comes from AppGlobal's customer, which load set from the same InitialData
		// customer that is passed in here.
		String title = AppGlobal.getCustomer().getTitle() ;
		
		if (title != null)
			Window.setTitle(title);
		
		// Customer preferences from the initial data are applied only when present. getPreferences
		// may later replace them with the logged-in user's set.
		if (_initialData.pref != null)
			AppGlobal.setPrefCustomer(_initialData.pref);
		
		loadModule(customer) ;
	}

	/**
	 * Dispatches on the act parameter. validate, ev, forgot-password, reset-password and
	 * web-client each add their own panel or start a check and then return, as does import when
	 * from is zendesk. Any other value, including null or import with another source, falls
	 * through to login handling.
	 */
	private void loadModule(Customer customer)
	{
		String paramAct = AppGlobal.getParameter("act") ;
		
		if("validate".equals(paramAct))
		{
			String vk = AppGlobal.getParameter("vk");
            // validate reads its key from vk, while ev, reset-password and web-client read it from
            // k.
            ValidationPanel vp = new ValidationPanel(vk, ValidationPanel.ValidationType.VALIDATE_REGISTER_USER) ;

            RootPanel.get().add(vp);
			return ;
		}
		else if ("ev".equals(paramAct)) // validate email
		{
			String vk = AppGlobal.getParameter("k");
            ValidationPanel vp = new ValidationPanel(vk, ValidationPanel.ValidationType.VALIDATE_EMAIL) ;

            RootPanel.get().add(vp);
			return ;
		}
        else if ("forgot-password".equals(paramAct))
        {
            ForgotPasswordPanel p = new ForgotPasswordPanel(customer.getId()) ;
            RootPanel.get().add(p);
            return ;
        }
        else if ("reset-password".equals(paramAct))
		{
            String vk = AppGlobal.getParameter("k");
			ResetPasswordPanel p = new ResetPasswordPanel(vk) ;
			RootPanel.get().add(p);
			return ;
		}
		else if ("web-client".equals(paramAct))
		{
			String vk = AppGlobal.getParameter("k") ;
			if (vk != null)
                checkWebClientAccess(vk, customer);
            
            return ;
            
		}
		else if ("import".equals(paramAct))
        {
            String from = AppGlobal.getParameter("from") ;
            if ("zendesk".equals(from))
            {
                Viewport v = new Viewport() ;
                v.setStyleName("main-view");
                v.setLayout(new CenterLayout());

                ImportZendeskPanel panel = new ImportZendeskPanel() ;
                v.add(panel);
                RootPanel.get().add(v);

                return ;
            }
        }
		
		// The tid value is saved to the _Tid cookie before checkLogin, which may redirect away
		// from this page.
		String tid = AppGlobal.getParameter("tid");
		
		if (tid != null)
		{
			AppCookie.setCookie("_Tid", tid);
		}
		
		checkLogin(customer, paramAct);
	}
	
	/**
	 * Asks the server to resolve key k to a user. An invalid_url failure redirects to the server
	 * root, adding ?c= with the customer's URL tail when the page was opened by cid, or the raw c
	 * value when opened by c. Other failures go to the shared request error handler.
	 */
	private void checkWebClientAccess(String k, final Customer customer)
	{					
		ServiceProvider.getInstance().getLoginService().checkWebClientAccess(k, new AsyncCallback<User>() {
			@Override
			public void onFailure(Throwable throwable) 
			{
				if ("invalid_url".equals(throwable.getMessage()))
				{
					String url = AppGlobal.getServerURL() ;	
					if (AppGlobal.getParameter("cid") != null)
						url += "?c=" + customer.getUrlTail() ;
					else if (AppGlobal.getParameter("c") != null)
						url += "?c=" + AppGlobal.getParameter("c") ;
						
					AppGlobal.assign(url) ;
				}
				else
					AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void onSuccess(final User user)
			{	
				if (user != null)
				{
	                // The reset panel is built with no key. checkKey is overridden to build the form
	                // straight from the returned user, so no key lookup happens.
	                ResetPasswordPanel p = new ResetPasswordPanel(null) {

						@Override
						protected void checkKey(String k) 
						{
							buildForm(user.getName(), customer.getId(), AppGlobal.getAppConstants().createPassword()) ;							
						}
						
						// A non-null customer from the password submit means the reset went
						// through, and only then is the user validated on the server.
						@Override
						protected void submitCallback(Customer customer)
						{
							if (customer != null)
								HelpDesk.this.validateUser(user, customer) ;
							else
								AppGlobal.alert("Failed to reset password");
						}
	                } ;
	                RootPanel.get().add(p);					
				}
			}
		}) ;
	}
	
	/**
	 * Any reply other than succeed raises an alert, but both outcomes redirect: to the server URL,
	 * with ?c= and the customer's URL tail when the user's customer id is above 0.
	 */
	private void validateUser(final User user, final Customer customer)
	{
		ServiceProvider.getInstance().getLoginService().validateUser(user, new AsyncCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) 
			{
				AppGlobal.handleRequestException(throwable);				
			}

			@Override
			public void onSuccess(String s) 
			{
				if (!"succeed".equals(s))
                    AppGlobal.alert(AppGlobal.getAppConstants().validateAccountFailed());
				
				String url = AppGlobal.getServerURL() ;
				
				if (user.getCustomerID() > 0)
				{
					url += "?c=" + customer.getUrlTail() ;
				}
				
				AppGlobal.assign(url);				
			}
		});
	}

	/**
	 * With no user, or a user with no name, act=register shows the registration panel if open
	 * registration is enabled, and otherwise alerts and redirects with ?cid= for a customer id
	 * above 0; every other case goes to login. A logged-in user is stored, their preferences and
	 * main panel are loaded, and the session timeout is armed.
	 */
	private void checkLogin(Customer customer, String paramAct)
	{	
		final User user = _initialData.user ;
		if (user == null || user.getName() == null)
		{
			boolean goLogin = false ;
			if (paramAct != null)
			{
				if("register".equals(paramAct))
				{					
					if (AppGlobal.getPrefCustomer().getPrefCustomerSettings().enableOpenRegister())
					{
						RegPanel rp = new RegPanel(customer) ;
						RootPanel.get().add(rp);
					}
					else // not opened
					{
						AppGlobal.alert("Registration is not available right now.");
						
						String url = AppGlobal.getServerURL() ;
						if (customer.getId() > 0)
							url += "?cid=" + customer.getId() ;
						
						AppGlobal.assign(url) ;				
					}
				}
				else // normal login
					goLogin = true ;
			}
			else
				goLogin = true ;
			
			if (goLogin)
			{
				// The SSO redirect happens only when SSO is enabled, access=normal is absent, and
				// either no user came back or the SSO setting permits the user's remote IP. For
				// example, adding access=normal to the URL forces the page login even with SSO
				// enabled.
				boolean remoteLogin = AppGlobal.getPrefCustomer().getSsoSetting() != null && AppGlobal.getPrefCustomer().getSsoSetting().isEnabled() ;
				
				boolean normalLogin = "normal".equals(AppGlobal.getParameter("access")) ;
				
				boolean permitted = user == null || 
						AppGlobal.getPrefCustomer().getSsoSetting() != null && AppGlobal.getPrefCustomer().getSsoSetting().permitted(user.getRemoteIP()) ;
						
				if (remoteLogin && !normalLogin && permitted)
				{
					String url = AppGlobal.getPrefCustomer().getSsoSetting().getRemoteLoginUrl();
					
					AppGlobal.assign(url) ;
				}
				else // normal login
				{
					String url = Window.Location.getHref() ;
					// The login page is this same URL with helpdesk.html replaced by
					// vellelor.html. A URL that does not contain helpdesk.html redirects to
					// itself.
					url = url.replace("helpdesk.html", "vellelor.html") ;
					
					AppGlobal.assign(url) ;				
				}
			}
		}
		else // user has login
		{
			// the standard edition has no root role; treat it as admin
			if (AppGlobal.getEdition().isStandard() && user.getRole() == 0)
			{
				user.setRole(1) ;
			}
			
			AppGlobal.setCurrentUser(user);
			
			getPreferences(user);
			
			// The timeout comes from the user's session, and the preview handler below resets the
			// logout timer on each click or key press seen anywhere in the page.
			LogoutCallback.setTimeout(user.getSessionTimeout());
			
			Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
				@Override
				public void onPreviewNativeEvent(Event.NativePreviewEvent event) 
				{
					int eventType = event.getTypeInt() ;
					
					switch (eventType)
					{						
						case Event.ONCLICK:
						case Event.ONKEYDOWN:
							UIUtils.log("Mouse/key clicked");
							LogoutCallback.resetTimer() ;
							break ;							
					}
				}
			}) ;
		}
	}

	/**
	 * Applies the user's personal and customer preferences when present, overriding the customer
	 * preferences set earlier. In a hosted, non-root session for a customer whose edition is not
	 * 0, an expired service stops loading: role 1 sees a modal, non-closable window with an order
	 * link, other roles get a plain alert, and no main panel is created.
	 */
	private void getPreferences(final User user)
	{	
		Preferences preferences = _initialData.userPref ;
		if (preferences != null)
		{
			AppGlobal.setPrefPersonal(preferences.getPrefPersonal());
			AppGlobal.setPrefCustomer(preferences.getPrefCustomer());
		}
		
		if (ClientState.getInstance().isHostedEdition() && !ClientState.getInstance().isRoot() 
				&& AppGlobal.getCustomer().getEdition() != 0)
		{
			if (_initialData.isServiceExpired)
			{
				if (user.getRole() == 1)
				{
					final com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window() ;				
					w.setHeadingHtml("Service Expired");

					VerticalPanel panel = new VerticalPanel() ;
					panel.setSpacing(10);

					Anchor subscribeLink = new Anchor("Subscribe New Service") ;
					subscribeLink.addClickHandler(new ClickHandler() {					
						public void onClick(ClickEvent clickEvent)
						{
							// The order page opens inside a new maximized window, keyed by the
							// customer's URL tail.
							String url = "order.jsp?c=" + AppGlobal.getCustomer().getUrlTail() ;

							com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window() ;	
							w.setHeadingHtml("Order New Service") ;
							w.setUrl(url);
							w.show();
							
							w.maximize();
						}
					}) ;

					panel.add(subscribeLink);

					Text text = new Text("Or contact support@vendor.example to switch to free edition.") ;
					panel.add(text);
					
					
					w.add(panel);
					w.setModal(true);
					w.setClosable(false)  ;

					w.show();
				}
				else
				{
					Window.alert("Service Expired.");
				}
				
				return ;
			}
		}		
		
		createContent(user) ;
	}
	
	/**
	 * An unrecognised role leaves mainPanel null and adds nothing, but the password-expiry check
	 * still runs.
	 */
	private void createContent(User user)
	{
		switch (user.getRole())
		{
			case User.ROLE_ROOT: mainPanel = new RootMainPanel() ;	break ;
			case User.ROLE_ADMIN: mainPanel = new AdminMainPanel(); break ;				
			case User.ROLE_TECHNICIAN: mainPanel = new TechMainPanel() ; break ;
			case User.ROLE_ENDUSER: mainPanel = new EndUserMainPanel(); break;
			default:
				mainPanel = null ;
				break ;
		}
		
		if (mainPanel != null)
			RootPanel.get().add(mainPanel);
		
		checkPasswordExpired(user);
	}
	
	/**
	 * For an expired password, shows a modal window that cannot be closed. It hides only when the
	 * panel reports a change through changePasswordCallback, and its OK button triggers the
	 * panel's submit.
	 */
	private void checkPasswordExpired(final User user)
	{
		if (user.isPasswordExpired())
		{
			final com.extjs.gxt.ui.client.widget.Window w = new com.extjs.gxt.ui.client.widget.Window() ;				
			w.setLayout(new FitLayout());
			w.setHeadingHtml(AppGlobal.getAppConstants().passwordExpired());
			
			final ChangePasswordPanel panel = new ChangePasswordPanel() {
                @Override
                protected void changePasswordCallback(String ckValue) {

                    w.hide();
                }
            } ;
			panel.setHeaderVisible(false);
			panel.setLabelWidth(120);
			panel.setBorders(false);
			panel.setBodyBorder(false);
			
			w.add((Widget) panel);
			w.addButton(new Button(AppGlobal.getAppConstants().ok(), new SelectionListener<ButtonEvent>()
                    {
                        @Override
                        public void componentSelected(ButtonEvent buttonEvent) {
                            panel.doSubmit();
                        }
                    })) ;
			
			w.setButtonAlign(Style.HorizontalAlignment.CENTER);
			
			w.setClosable(false);
			
			w.setSize(400, 180) ;
			w.setModal(true);
			w.show() ;
		}		
	}

	/**
	 * Returns null before createContent runs, or when the user's role is not recognised.
	 */
	public static MainPanelBase getMainPanel()
	{
		return mainPanel ;
	}
}
