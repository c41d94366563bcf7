/*
 * Turns an imported user record into a User: getUser takes the User built by the superclass, maps
 * the inherited role text to a User role constant and, for end users only, splits the inherited
 * organization text into Organization objects. CSV_HEADER lists the column names in order, and
 * UserImportCsvOption adds a delimiter character to the import options.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * User import with CSV data
 *
 */

public class UserImportCsv extends UserImportBase {

	public final static String CSV_HEADER_NAME = "name";
	public final static String CSV_HEADER_PASSWORD = "password";
	public final static String CSV_HEADER_ROLE = "role";
	public final static String CSV_HEADER_EMAIL = "email";
	public final static String CSV_HEADER_ORGANIZATION = "organization";
	public final static String CSV_HEADER_DISPLAY_NAME = "displayName";
	public final static String CSV_HEADER_PHONE = "phone";
	public final static String CSV_HEADER_ADDRESS = "address";
	public final static String CSV_HEADER_POST_CODE = "postCode";
	public final static String CSV_HEADER_TIME_ZONE = "timezone";

	public final static String[] CSV_HEADER = { CSV_HEADER_NAME,
			CSV_HEADER_PASSWORD, CSV_HEADER_ROLE, CSV_HEADER_EMAIL,
			CSV_HEADER_ORGANIZATION, CSV_HEADER_DISPLAY_NAME, CSV_HEADER_PHONE,
			CSV_HEADER_ADDRESS, CSV_HEADER_POST_CODE, CSV_HEADER_TIME_ZONE };

	public final static String PERMITTED_ROLE_ADMIN = "admin";

	public final static String PERMITTED_ROLE_TECHNICIAN = "agent";

	public final static String PERMITTED_ROLE_END_USER = "enduser";

	/**
	 * getUser compares against this array by index (0 as end user, 1 as admin, 2 as technician),
	 * so reordering it changes which role each text maps to.
	 */
	public final static String[] PERMITTED_ROLES = { PERMITTED_ROLE_END_USER,
			PERMITTED_ROLE_ADMIN, PERMITTED_ROLE_TECHNICIAN };

	public User getUser() {
		User result = super.getUser();
		// Role text matching none of the three keeps the role that super.getUser() set, and the
		// match is case-sensitive, so "Admin" does not match.
		if (PERMITTED_ROLES[0].equals(_role)) {
			result.setRole(User.ROLE_ENDUSER);
			if (_organization != null && _organization.trim().length() > 0) {
				// Names are not trimmed, so "A, B" gives the organizations "A" and " B".
				String[] orgs = _organization.split(",");
				List<Organization> ol = new ArrayList<Organization>();
				for (String org : orgs) {
					Organization o = new Organization();
					o.setName(org);
					ol.add(o);
				}
				result.setOrganizations(ol);
			}
		} else if (PERMITTED_ROLES[1].equals(_role)) {
			result.setRole(User.ROLE_ADMIN);
		} else if (PERMITTED_ROLES[2].equals(_role)) {
			result.setRole(User.ROLE_TECHNICIAN);
		}
		return result;
	}

	public static class UserImportCsvOption extends UserImportOption implements
			Serializable {

		/**
		 * Holds -1 until setDelimiterChar is called.
		 */
		private int _delimiterChar = -1;

		public UserImportCsvOption() {
		}

		public void setDelimiterChar(int c) {
			_delimiterChar = c;
		}

		public int getDelimiterChar() {
			return _delimiterChar;
		}
	}

}
