/*
 * Shared constants for the server services: string markers that methods return to report an
 * outcome or an error, keys and values for uploads and request properties, fixed lists of ticket
 * and user field names, and a table of time-zone offsets in minutes. Fields declared in an
 * interface are implicitly public, static and final. TIME_ZONE_OFFSETS holds 33 entries from -720
 * to 720 in the order of the comment above it, including half- and quarter-hour zones; for example
 * -270 is -4.5 hours, GMT-04:30, and 345 is 5.75 hours, GMT+05:45.
 */
package com.fentenia.web.common;

public interface CommonConstant
{
	String CK_NAME = "_HeLPdEsK_";
	String CK_TICKET_ID = "_Tid";
	String CK_SET_STATUS_PENDING = "_SPd";
	/**
	 * Service methods such as deleteCannedReply return SUCCEED or FAILED as a string instead of a
	 * boolean.
	 */
	String SUCCEED = "succeed";
	String FAILED = "failed";
	String SEARCH = "search";
	String TRUE = "true";
	String FALSE = "false";
	String EMAIL_SENDING = "email_sending";
	String EMAIL_SEND_MSG = "email_send_msg";
	String UPLOAD_TYPE = "_utp";
	String UPLOAD_TYPE_USER_PICTURE = "user_picture";
	String UPLOAD_TYPE_LOGO = "logo";
	String UPLOAD_TYPE_IMPORT_USER ="import_user";
	String UPLOAD_TYPE_LICENSE_FILE ="upload_license";
	String UPLOAD_TYPE_DRAFT = "upload_draft";
	String UPLOAD_TYPE_TEMP = "upload_temp";
	String IMPORT_USER_FAILED = "import_user_failed";
	String IMPORT_USER_PARTLY_FAILED = "import_user_partly_failed";
	String IMPORT_USER_SUCCEED = "import_user_succeed";
	String TICKET_FILTER = "ticket_filter";
	/**
	 * FAQServiceImpl.getFAQs reads its FAQSearchCondition from the paging properties under this
	 * key, despite the TICKET prefix.
	 */
	String TICKET_SEARCH_CONDITION = "condition";
	/**
	 * Twelve ticket field names; USER_FIELD_NAMES below holds ten user field names.
	 */
	String[] TICKET_FIELD_NAMES = new String[] {"subject", "category", "assignees", "status", "priority", "dueDate", "creator","createDate",
		"lastModifiedDate", "lastModifiedBy", "lastCommentBy", "timeSpend"};
	String[] USER_FIELD_NAMES = new String[] {"userName", "email", "role", "phone", "groups", "organizations", "validated", 
			"registerDate", "lastLogin", "suspended"};
	String NO_EMAIL = "no_email";
	String NOT_ALLOWED = "not_allowed";
	String VALIDATE_MAIL_SEND_FAILED = "failed_to_send_validate_mail";
	String NO_SMTP = "no_smtp";
	String HOSTED_CONFIG_MAIL_FAILED = "hosted_config_mail_failed";
	String EXCEED_MAX_USERS = "exceed_max_users";
	String LOGIN_REQUIRED = "login_required";
	String MAIL_SEND_FAILED = "mail_send_failed";
	String TICKET_CLOSED = "ticket_closed";
	String USER_DELETE_YOURSELF = "user_delete_yourself";
	// timezone offset: GMT-12:00; GMT-11:00; GMT-10:00; GMT-09:00; GMT-08:00; GMT-07:00; GMT-06:00; GMT-05:00; GMT-04:30;
	// GMT-04:00; GMT-03:30; GMT-03:00; GMT-02:00; GMT-01:00; GMT; GMT+01:00; GMT+02:00; GMT+03:00; GMT+03:30; GMT+04:00;
	// GMT+04:30; GMT+05:00; GMT+05:30; GMT+05:45; GMT+06:00; GMT+06:30; GMT+07:00; GMT+08:00; GMT+09:00; GMT+09:30; 
	// GMT+10:00; GMT+11:00; GMT+12:00
	int[] TIME_ZONE_OFFSETS = {-720, -660, -600, -540, -480, -420, -360, -300, -270, -240, -210, -180, -120, -60, 0, 60, 120, 180,
			210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 540, 570, 600, 660, 720};
}
