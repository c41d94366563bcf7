/*
 * Holds the dashboard layout as two ordered lists of portlet keys, one per portal column, and is
 * Serializable so it can travel to and from the main service. ALL_PORTLETS lists the eight known
 * keys, and getInvisible derives the ones not placed. The mutators edit the lists in place, and
 * getCol returns the live lists, so callers see every change.
 */
package com.allarel.web.client.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DashboardConfig implements Serializable {

	public static final String KEY_AGENT = "agent";

	public static final String KEY_DEVICE = "device";

	public static final String KEY_SOFTWARE = "software";

	public static final String KEY_TASKS_DEPLOYMENT = "deployment";

	public static final String KEY_ALERT = "alert";

	public static final String KEY_SOFTWARE_DEPLOYMENT = "softwareDeployment";

	public static final String KEY_REMOTE_SHUTDOWN_DEPLOYMENT = "remoteShutdownDeployment";
	
	public static final String KEY_RESTRICTION_DEPLOYMENT = "terminalRestrictionDeployment";

	/**
	 * Its order sets the order of hidden keys in the add menu.
	 */
	private static final List<String> ALL_PORTLETS = new ArrayList<String>();

	static {
		ALL_PORTLETS.add(KEY_AGENT);
		ALL_PORTLETS.add(KEY_DEVICE);
		ALL_PORTLETS.add(KEY_ALERT);
		ALL_PORTLETS.add(KEY_SOFTWARE);
		ALL_PORTLETS.add(KEY_TASKS_DEPLOYMENT);
		ALL_PORTLETS.add(KEY_SOFTWARE_DEPLOYMENT);
		ALL_PORTLETS.add(KEY_REMOTE_SHUTDOWN_DEPLOYMENT);
		ALL_PORTLETS.add(KEY_RESTRICTION_DEPLOYMENT);
	}

	/**
	 * col1 backs column 0; col2 backs column 1 and any other column number.
	 */
	private List<String> col1 = new ArrayList<String>();

	private List<String> col2 = new ArrayList<String>();

	public static DashboardConfig createDefault() {
		DashboardConfig c = new DashboardConfig();
		c.add(KEY_AGENT, 0);
		c.add(KEY_DEVICE, 0);
		c.add(KEY_ALERT, 0);
		c.add(KEY_SOFTWARE_DEPLOYMENT, 0);
		c.add(KEY_SOFTWARE, 1);
		c.add(KEY_TASKS_DEPLOYMENT, 1);
		c.add(KEY_RESTRICTION_DEPLOYMENT, 1);
		c.add(KEY_REMOTE_SHUTDOWN_DEPLOYMENT, 1);
		return c;
	}

	/**
	 * Any col other than 0 goes to the second list; duplicate keys are not checked.
	 */
	public void add(String summary, int col) {
		if (col == 0) {
			col1.add(summary);
		} else {
			col2.add(summary);
		}
	}

	/**
	 * Removes the first match from column 0 and only searches column 1 when column 0 has none.
	 */
	public void remove(String s) {
		if (!col1.remove(s))
			col2.remove(s);
	}

	public List<String> getCol(int i) {
		return i == 0 ? col1 : col2;
	}

	/**
	 * Removes before inserting, so toIndex counts positions after the removal. For example, with
	 * [a,b,c], move2(0,0,0,2) removes a to leave [b,c], then inserts at 2 to give [b,c,a].
	 * Out-of-range indexes throw IndexOutOfBoundsException.
	 */
	public void move2(int startCol, int startIndex, int toCol, int toIndex) {

		if (startCol == 0) {
			String k = col1.remove(startIndex);
			if (toCol == 0) {
				col1.add(toIndex, k);
			} else {
				col2.add(toIndex, k);
			}
		} else {
			String k = col2.remove(startIndex);
			if (toCol == 0) {
				col1.add(toIndex, k);
			} else {
				col2.add(toIndex, k);
			}
		}
	}

	/**
	 * Works on a copy of ALL_PORTLETS minus both columns, so the master list stays intact and its
	 * order is kept.
	 */
	public List<String> getInvisible() {
		List<String> all = new ArrayList<String>(ALL_PORTLETS);
		all.removeAll(col1);
		all.removeAll(col2);
		return all;
	}

	/**
	 * Each key is followed by ";", column 0 first, with no marker between the columns.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		List<String> cs = getCol(0);
		for(String c:cs){
			buf.append(c).append(";");
		}
		
		List<String> cs2 = getCol(1);
		for(String c:cs2){
			buf.append(c).append(";");
		}
		
		return buf.toString();
	}
}
