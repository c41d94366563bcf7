/*
 * Hands out one lazily built GWT RPC proxy per remote service, so the whole client shares a single
 * configured instance of each. Callers get the singleton with getInstance and then call a getter.
 * The first call to a getter creates the proxy with GWT.create on the synchronous interface, casts
 * it to the async type and sets its entry point to the host page base URL followed by the service
 * name and .hd. Later calls return the cached proxy without touching the URL again.
 */
package com.fentenia.web.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public class ServiceProvider { 

	/**
	 * Holds the singleton, which the first getInstance call creates.
	 */
	private static ServiceProvider _instance;
	/**
	 * The proxy caches are static, so every ServiceProvider shares them even though the getters
	 * are instance methods; each cache stays null until its getter first runs.
	 */
	private static MainServiceAsync _mainService;
	private static LoginServiceAsync _loginService;
	private static TicketServiceAsync _ticketService;
	private static UserServiceAsync _userService;
	private static FAQServiceAsync _faqService;
	private static PrefServiceAsync _prefService;
	private static CannedReplyServiceAsync _cannedReplyService;
	private static EmailServiceAsync _emailService;
	private static ReportServiceAsync _reportService;
	private static PortletServiceAsync _portletService;
	private static LabelServiceAsync _labelService;
	private static ImportServiceAsync _importService;
	
	/**
	 * The constructor is private, so getInstance is the only way to obtain an instance.
	 */
	private ServiceProvider(){
		
	}
	
	public static ServiceProvider getInstance(){
		// Builds the instance on first use and returns that same one on every later call.
		if(_instance == null)
			_instance = new ServiceProvider();
		return _instance;
	}
	
	public MainServiceAsync getMainService(){
		if(_mainService == null){
			// GWT.create receives the synchronous MainService interface, and the generated proxy
			// is cast to MainServiceAsync, which works because GWT pairs the two interfaces by the
			// Async name suffix.
			_mainService = (MainServiceAsync) GWT.create(MainService.class);
			// The generated proxy also implements ServiceDefTarget, which is how its target URL is
			// set.
			ServiceDefTarget entryPoint = (ServiceDefTarget) _mainService;
			// getHostPageBaseURL ends with a slash, so the result is the host page's directory
			// followed by MainService.hd, and the server must answer RPC posts at that path.
			String url = GWT.getHostPageBaseURL() + "MainService.hd";
			// This runs only inside the null check, so the URL is fixed at first use and never
			// updated afterwards.
			entryPoint.setServiceEntryPoint(url);
		}
		return _mainService;
	}
	
	public ReportServiceAsync getReportService(){
		if(_reportService == null){
			// This follows the same pattern as getMainService. To add a service, copy a getter
			// with its own static field and keep the URL suffix matching the path the server
			// answers on.
			_reportService = (ReportServiceAsync) GWT.create(ReportService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _reportService;
			String url = GWT.getHostPageBaseURL() + "ReportService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _reportService;
	}
	
	public LoginServiceAsync getLoginService(){
		if(_loginService == null){
			_loginService = (LoginServiceAsync) GWT.create(LoginService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _loginService;
			String url = GWT.getHostPageBaseURL() + "LoginService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _loginService;
	}
	
	public TicketServiceAsync getTicketService(){
		if(_ticketService == null){
			_ticketService = (TicketServiceAsync) GWT.create(TicketService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _ticketService;
			String url = GWT.getHostPageBaseURL() + "TicketService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _ticketService;
	}
	
	public UserServiceAsync getUserService(){
		if(_userService == null){
			_userService = (UserServiceAsync) GWT.create(UserService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _userService;
			String url = GWT.getHostPageBaseURL() + "UserService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _userService;
	}
	
	public FAQServiceAsync getFAQService(){
		if(_faqService == null){
			_faqService = (FAQServiceAsync)GWT.create(FAQService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget)_faqService;
			String url = GWT.getHostPageBaseURL() + "FAQService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _faqService;
	}
	
	public PrefServiceAsync getPrefService(){
		if(_prefService == null){
			_prefService =(PrefServiceAsync) GWT.create(PrefService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _prefService;
			String url = GWT.getHostPageBaseURL() + "PrefService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _prefService;
	}
	
	public CannedReplyServiceAsync getCannedReplyService(){
		if(_cannedReplyService == null){
			_cannedReplyService = (CannedReplyServiceAsync) GWT.create(CannedReplyService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _cannedReplyService;
			String url = GWT.getHostPageBaseURL() + "CannedReplyService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _cannedReplyService;
	}
	
	public EmailServiceAsync getEmailService(){
		if(_emailService == null){
			_emailService = (EmailServiceAsync) GWT.create(EmailService.class);
			ServiceDefTarget entryPoint =(ServiceDefTarget) _emailService;
			String url = GWT.getHostPageBaseURL() + "EmailService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _emailService;
	}
	
	public PortletServiceAsync getPortletService(){
		if(_portletService == null){
			_portletService = (PortletServiceAsync) GWT.create(PortletService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _portletService;
			String url = GWT.getHostPageBaseURL() + "PortletService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _portletService;
	}
	
	public LabelServiceAsync getLabelService(){
		if(_labelService == null){
			_labelService = (LabelServiceAsync) GWT.create(LabelService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _labelService;
			String url = GWT.getHostPageBaseURL() + "LabelService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _labelService;
	}
	
	public ImportServiceAsync getImportService(){
		if(_importService == null){
			_importService = (ImportServiceAsync) GWT.create(ImportService.class);
			ServiceDefTarget entryPoint = (ServiceDefTarget) _importService;
			String url = GWT.getHostPageBaseURL() + "ImportService.hd";
			entryPoint.setServiceEntryPoint(url);
		}
		return _importService;
	}
	
}
