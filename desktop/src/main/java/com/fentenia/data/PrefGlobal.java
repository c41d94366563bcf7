/*
 * Holds the preferences shared across a whole installation: general ticket and upload settings,
 * permissions for technicians and clients, customer-facing registration and header settings, plus
 * SSO and home-page configuration. Each part is its own serializable object. The constructor
 * builds fresh defaults for the general, permission and customer parts, and each reset method
 * swaps one part for a new default object. SSO and home configuration start null and are filled
 * only by their setters.
 */
package com.fentenia.data;

import com.vellelor.web.shared.HomeConfig;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PrefGlobal implements Serializable
{
	/**
	 * Int keys naming the five sections of global preferences held below.
	 */
	public static final int PREF_GENERAL = 0;
	public static final int PREF_PERMISSION = 1;
    public static final int PREF_CUSTOMER_SETTINGS = 2;
    public static final int PREF_SSO = 3;
    public static final int PREF_HOME_CONFIG = 4;
    /**
	 * One or more preference tabs
	 */
	private PrefGeneral _prefGeneral;
	private PrefPermission _prefPermission;
	private PrefCustomerSettings _prefCustomerSettings;
	private SsoSetting _ssoSetting;
	private HomeConfig _homeConfig;
	
	/**
	 * Only three parts are built here, so getSsoSetting and getHomeConfig return null until their
	 * setters run.
	 */
	public PrefGlobal()
	{
		resetPrefGeneral();
		resetPrefPermission();
		resetPrefCustomerSettings();
	}
	
	public void setPrefGeneral(PrefGeneral prefGeneral)
	{
		_prefGeneral = prefGeneral;
	}
	
	public PrefGeneral getPrefGeneral()
	{
		return _prefGeneral;
	}
	
	/**
	 * Replaces the object rather than clearing it, so a PrefGeneral fetched earlier keeps its old
	 * values and is no longer the one held here.
	 */
	public void resetPrefGeneral()
	{
		_prefGeneral = new PrefGeneral();
	}
	
	public void resetPrefPermission()
	{
		_prefPermission = new PrefPermission();
	}
	
	public void resetPrefCustomerSettings()
	{
		_prefCustomerSettings = new PrefCustomerSettings();
	}
	
	public void setPrefPermission(PrefPermission prefPermission)
	{
		_prefPermission = prefPermission;
	}
	
	public PrefPermission getPrefPermission()
	{
		return _prefPermission;
	}
	
	public void setPrefCustomerSettings(PrefCustomerSettings prefCustomerSettings)
	{
		_prefCustomerSettings = prefCustomerSettings;
	}

	public PrefCustomerSettings getPrefCustomerSettings()
	{
		return _prefCustomerSettings;
	}

	
	@SuppressWarnings("serial")
	public static class PrefGeneral implements Serializable
	{
		/**
		 * Defaults: priority 0, reply emails on, web client not included in replies, and the close
		 * period and upload limit taken from the constants below.
		 */
		private short _priority = 0;
		private boolean _sendEmailWhenReplyTicket = true;
		private boolean _webClientIncluded = false;
		private int _timeSkipCloseSolvedTicket = DEFAULT_CLOSE_PERIOD;
		private int _uploadMaxLimit = UPLOAD_MAX_LIMIT;
		/**
		 * These static constants are set before any instance exists, so the field initializers
		 * above can use them even though they appear later.
		 */
		public static final int DEFAULT_CLOSE_PERIOD = 12;
		public static final int UPLOAD_MAX_LIMIT = 100;
		
		public static final String END_USER_WEB_CLIENT_STRUTS = "struts";
		public static final String END_USER_WEB_CLIENT_GWT = "gwt";
		
		/**
		 * Starts as "gwt"; the setter accepts any string, so values other than the two constants
		 * can be stored.
		 */
		private String _webClient = END_USER_WEB_CLIENT_GWT;
		
		public void setDefaultPriority(short priority) {
			_priority = priority;
		}
		
		public short getDefaultPriority() {
			return _priority;
		}
		
		
		public void setSendEmailWhenReplyTicket(boolean bSendEmail)
		{
			_sendEmailWhenReplyTicket = bSendEmail;
		}
		
		public boolean sendEmailWhenReplyTicket()
		{
			return _sendEmailWhenReplyTicket;
		}
		
		public void setWebClientIncludedInReply(boolean b)
		{
			_webClientIncluded =  b;
		}
		
		public boolean isWebClientIncludedInReply()
		{
			return _webClientIncluded;
		}
		
		public void setTimeSkipCloseSolvedTickets(int timeSkip)
		{
		    this._timeSkipCloseSolvedTicket = timeSkip;
		}

        public int getTimeSkipCloseSolvedTickets()
		{
		    return _timeSkipCloseSolvedTicket;
		}

        public void setUploadMaxLimit(int limit)
        {
            this._uploadMaxLimit = limit;
        }

        public int getUploadMaxLimit()
        {
            return _uploadMaxLimit;
        }
        
        public void setEndUserWebClient(String client)
        {
        	this._webClient = client;
        }
        
        public String getEndUserWebClient()
        {
        	return _webClient;
        }
	}
	
	@SuppressWarnings("serial")
	public static class PrefPermission implements Serializable
	{
		private PrefTechPermission _prefTechPermission;
		private PrefClientPermission _prefClientPermission;
	
		public PrefPermission()
		{
			resetPermission();
		}
		
		public PrefTechPermission getPrefTechPermission()
		{
			return _prefTechPermission;
		}
		
		public PrefClientPermission getPrefClientPermission()
		{
			return _prefClientPermission;
		}
		
		/**
		 * Builds new tech and client permission objects, each set to its own defaults by its
		 * constructor, so references fetched earlier stop being the ones held here.
		 */
		public void resetPermission()
		{
			_prefTechPermission = new PrefTechPermission();
			_prefClientPermission = new PrefClientPermission();
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefTechPermission implements Serializable
	{
		private boolean _editClient;
		private boolean _deleteClient;
		private boolean _editTicket;
		
		public PrefTechPermission()
		{
			resetPermission();
		}
		
		public void setEditClient(boolean editable)
		{
			_editClient = editable;
		}
		
		public boolean editClientEnabled()
		{
			return _editClient;
		}
		
		public void setDeleteClient(boolean deletable)
		{
			_deleteClient = deletable;
		}
		
		public boolean deleteClientEnabled()
		{
			return _deleteClient;
		}
		
		public void setEditTicket(boolean editTicket)
		{
			_editTicket = editTicket;
		}
		
		public boolean editTicketEnabled()
		{
			return _editTicket;
		}
		
		/**
		 * By default technicians may edit and delete clients and edit tickets; the constructor
		 * applies this too.
		 */
		public void resetPermission()
		{
			_editClient = true;
			_deleteClient = true;
			_editTicket = true;
		}
	}

	@SuppressWarnings("serial")
	public static class PrefClientPermission implements Serializable
	{
		private boolean _viewAllTickets;
		private boolean _setAssignTo;
		
		public PrefClientPermission()
		{
			resetPermission();
		}
		
		public void setViewAllTickets(boolean accessAllTicket)
		{
			_viewAllTickets = accessAllTicket;
		}
		
		public boolean canViewAllTickets()
		{
			return _viewAllTickets;
		}				

		public void setSetAssignTo(boolean setAssignTo)
		{
			_setAssignTo = setAssignTo;
		}		
		
		public boolean canSetAssignTo()
		{
			return _setAssignTo;
		}
				
		/**
		 * By default clients may neither view all tickets nor set the assignee; the constructor
		 * applies this too.
		 */
		public void resetPermission()
		{
			_viewAllTickets = false;
			_setAssignTo = false;
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefCustomerSettings implements Serializable
	{
		/**
		 * Defaults: open registration off, no email signature (null), header colors from the two
		 * constants below, Yahoo login shown.
		 */
		private boolean _enableOpenRegister = false;
		private String _emailSignature;
		/**
		 * Default header colors as hex strings; the setters store whatever string they are given.
		 */
		public static final String DEFAULT_BG_COLOR = "#195695";
		public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";
		private String _headerBackground = DEFAULT_BG_COLOR; 
		private String _headerFontColor = DEFAULT_TEXT_COLOR;
		
		private boolean _showYahooLogin = true;
		
		public void setShowYahooLogin(boolean b)
		{
		    _showYahooLogin = b;
		}
		
		public boolean isShowYahooLogin()
		{
		    return _showYahooLogin;
		}
		
		public void setOpenRegister(boolean openRegister)
		{
			_enableOpenRegister = openRegister;
		}
		
		public boolean enableOpenRegister()
		{
			return _enableOpenRegister;
		}
		
		public void setEmailSignature(String signature)
		{
			_emailSignature = signature;
		}
		
		public String getEmailSignature()
		{
			return _emailSignature;
		}
		
		public void setHeaderBackgroundColor(String color)
		{
			_headerBackground = color;
		}

		public String getHeaderBackgroundColor()
		{
			return _headerBackground;
		}

		public void setHeaderFontColor(String color)
		{
			_headerFontColor = color;
		}

		public String getHeaderFontColor()
		{
			return _headerFontColor;
		}
	}
	
	/**
	 * Stores the given setting as is; it starts null because the constructor does not create one.
	 */
	public void setSsoSetting(SsoSetting setting)
	{
	    _ssoSetting = setting;
	}
	
	public SsoSetting getSsoSetting()
	{
	    return _ssoSetting;
	}
	
    public void setHomeConfig(HomeConfig config) {
      _homeConfig = config;
    }

    public HomeConfig getHomeConfig() {
      return _homeConfig;
    }
}
