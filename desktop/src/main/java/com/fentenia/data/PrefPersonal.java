/*
 * Holds one user's own preferences in three serializable parts: general (signature and time-spent
 * auto start), appearance (start-up tab and the ticket and user list columns) and dashboard
 * (portlet placements). The constructor creates a default of each part, and each reset method
 * swaps one part for a fresh default object. Role-specific subclasses supply concrete start-up tab
 * types, since PrefStartUpTab is abstract.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("serial")
public class PrefPersonal implements Serializable
{
	/**
	 * Int keys naming the three preference sections held below.
	 */
	public static final int PREF_GENERAL = 0;
	
	public static final int PREF_APPEARANCE = 1;
	
	public static final int PREF_DASHBOARD = 2;

	/**
	 * One or more preference tabs
	 */
	protected PrefGeneral _prefGeneral;
	protected PrefAppearance _prefAppearance;
	protected PrefDashboard _prefDashboard;
	
	/**
	 * All three parts exist after construction, but the appearance choices and the dashboard list
	 * inside them stay null until set.
	 */
	public PrefPersonal()
	{
		resetPrefGeneral();
		resetPrefAppearance();
		resetPrefDashboard();
	}
	
	public void setPrefGeneral(PrefGeneral prefGeneral)
	{
		_prefGeneral = prefGeneral;
	}
	
	public PrefGeneral getPrefGeneral()
	{
		return _prefGeneral;
	}
	
	public void setPrefAppearance(PrefAppearance prefAppearance)
	{
		_prefAppearance = prefAppearance;
	}
	
	public PrefAppearance getPrefAppearance()
	{
		return _prefAppearance;
	}
	
	/**
	 * Replaces the part with a new default object, so a PrefGeneral fetched earlier is no longer
	 * the one held here.
	 */
	public void resetPrefGeneral()
	{
		_prefGeneral = new PrefGeneral();
	}
	
	public void resetPrefAppearance()
	{
		_prefAppearance = new PrefAppearance();
	}
	
	public void resetPrefDashboard()
	{
		_prefDashboard = new PrefDashboard();
	}
	
	public void setPrefDashboard(PrefDashboard prefDashboard)
	{
		_prefDashboard = prefDashboard;
	}
	
	public PrefDashboard getPrefDashboard()
	{
		return _prefDashboard;
	}
	
	
	@SuppressWarnings("serial")
	public static class PrefGeneral implements Serializable
	{
		private String _signature = "";
		
		private boolean _timeSpentAutoStart = false;
		
		/**
		 * Null is stored as "", so getSignature never returns null.
		 */
		public void setSignature(String signature)
		{
			if (signature == null)
			{
				signature = "";
			}
			_signature = signature;			
		}
		
		public String getSignature()
		{
			return _signature;
		}
		
		public void setTimeSpentAutoStart(boolean autoStart)
		{
		  _timeSpentAutoStart = autoStart;
		}
		
		public boolean getTimeSpentAutoStart()
		{
		  return _timeSpentAutoStart;
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefAppearance implements Serializable
	{
		/**
		 * All three start null, as this class has no constructor to fill them; callers set them,
		 * for example with a role's start-up tab subclass.
		 */
		private PrefStartUpTab _startUpTab;
		private PrefTicketColumns _ticketColumns;
	    private PrefUserColumns _userColumns;
		
		public void setStartupTab(PrefStartUpTab startUpTab)
		{
			_startUpTab = startUpTab;
		}
		
		public PrefStartUpTab getStartupTab()
		{
			return _startUpTab;
		}

		public void setTicketColumns(PrefTicketColumns columns)
		{
			_ticketColumns = columns;
		}

		public PrefTicketColumns getTicketColumns()
		{
			return _ticketColumns;
		}
		
		public void setUserColumns(PrefUserColumns columns)
        {
            _userColumns = columns;
        }

        public PrefUserColumns getUserColumns()
        {
            return _userColumns;
        }
		
	}
	
	/**
	 * Abstract so each role supplies its own tab keys; the subclasses set _startupTab to their
	 * default in their constructors.
	 */
	@SuppressWarnings("serial")
	public static abstract class PrefStartUpTab implements Serializable
	{
		protected String _startupTab;
		
		public void setStartUpTab(String tab)
		{
			_startupTab = tab;
		}
		
		public String getStartUpTab()
		{
			return _startupTab;
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefTicketColumns implements Serializable
	{
		public static final String SUBJECT = "c_subject";
		public static final String CATEGORY = "c_category";
		public static final String ASSIGN_TO = "c_assign_to";
		public static final String STATUS = "c_status";
		public static final String PRIORITY = "c_priority";
		public static final String DUE_DATE = "c_due_date";
		public static final String CREATOR = "c_creator";
		public static final String CREATE_DATE = "c_create_date";
		public static final String LAST_MODIFIED_DATE = "c_last_modified_date";
		public static final String LAST_MODIFIED_BY = "c_last_modified_by";
		public static final String LAST_COMMENT_BY = "c_last_comment_by";
		public static final String TIME_SPEND = "c_time_spend";
		
		private String[] _columns;

		public PrefTicketColumns()
		{
			resetColumns();
		}
		
		/**
		 * Matches by substring in the text Arrays.toString builds, such as "[c_subject,
		 * c_category]", so contains("subject") and contains("c_cat") are true as well as whole
		 * keys. With null columns the text is "null".
		 */
		public boolean contains(String columnName)
		{
			return Arrays.toString(_columns).indexOf(columnName) >= 0;
		}
		
		public void setColumns(String[] columns)
		{
			_columns = columns;
		}
		
		/**
		 * Ten default columns; LAST_MODIFIED_BY and TIME_SPEND stay off until setColumns includes
		 * them.
		 */
		public void resetColumns()
		{
			_columns = new String[] {SUBJECT, CATEGORY, ASSIGN_TO, STATUS, PRIORITY, DUE_DATE, CREATOR, CREATE_DATE, LAST_MODIFIED_DATE, LAST_COMMENT_BY};
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefUserColumns implements Serializable
    {
        public static final String NAME = "c_name";
        public static final String EMAIL = "c_email";
        public static final String ROLE = "c_role";
        public static final String PHONE = "c_phone";
        public static final String GROUPS = "c_groups";
        public static final String ORGANIZATION = "c_organization";
        public static final String VALIDATED = "c_validated";
        public static final String REGISTER_DATE = "c_register_date";
        public static final String SUSPENDED = "c_suspended";
        public static final String LAST_LOGIN = "c_last_login";
        
        private String[] _columns;

        public PrefUserColumns()
        {
            resetColumns();
        }
        
        public void setColumns(String[] columns)
        {
            _columns = columns;
        }
        
        /**
         * Same substring match as the ticket columns, over this list's text.
         */
        public boolean contains(String columnName)
        {
            return Arrays.toString(_columns).indexOf(columnName) >= 0;
        }
        
        /**
         * Eight default columns; SUSPENDED and LAST_LOGIN stay off until setColumns includes them.
         */
        public void resetColumns()
        {
            _columns = new String[] { NAME, EMAIL, ROLE, PHONE, GROUPS, ORGANIZATION, VALIDATED, REGISTER_DATE};
        }
    }
	
	@SuppressWarnings("serial")
	public static class PrefDashboard implements Serializable
	{
		/**
		 * Null until setPortletConfigs runs, which stores the given list itself rather than a
		 * copy.
		 */
		private List<PortletConfig> _configs;
		
		public void setPortletConfigs( List<PortletConfig> configs )
		{
			this._configs = configs;
		}
		
		public List<PortletConfig> getPortletConfigs()
		{
			return _configs;
		}
	}
}
