/*
 * Personal preferences for an end user, whose start-up tab defaults to history and may name FAQ or
 * profile.
 */
package com.fentenia.data;

@SuppressWarnings("serial")
public class PrefEndUser extends PrefPersonal
{
	@SuppressWarnings("serial")
	public static class PrefEndUserStartUpTab extends PrefStartUpTab
	{
		public static final String TAB_HISTORY = "t_history";
		public static final String TAB_FAQ = "t_faq";
		public static final String TAB_PROFILE = "t_profile";
		
		public PrefEndUserStartUpTab()
		{
			this._startupTab = TAB_HISTORY;
		}
	}
}
