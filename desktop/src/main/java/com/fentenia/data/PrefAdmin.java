/*
 * Personal preferences for an administrator, adding a start-up tab choice among the t_ keys below
 * that opens on the home tab until setStartUpTab picks another.
 */
package com.fentenia.data;

@SuppressWarnings("serial")
public class PrefAdmin extends PrefPersonal
{
	@SuppressWarnings("serial")
	public static class PrefAdminStartUpTab extends PrefStartUpTab
	{
		public static final String TAB_HOME = "t_home";
		public static final String TAB_DASHBOARD = "t_dashboard";
		public static final String TAB_USER = "t_user";
		public static final String TAB_TICKET = "t_ticket";
		public static final String TAB_FAQ = "t_faq";
		public static final String TAB_REPORT = "t_report";
		public static final String TAB_PREF = "t_pref";

		public PrefAdminStartUpTab()
		{
			this._startupTab = TAB_HOME;
		}		
	}
}
