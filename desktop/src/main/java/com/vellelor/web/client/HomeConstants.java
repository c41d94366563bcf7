/*
 * Declares the localized strings for the home screen through GWT's Constants mechanism, so
 * GWT.create can supply an implementation that returns, for the active locale, the value stored
 * under each @Key. The method name is only the Java accessor, and the key alone decides the
 * lookup. The groups cover tab captions, about and edition text, summary and ticket labels, and
 * license upload prompts. HomePanel uses the edition, service info and summary labels when it
 * builds its panels.
 */
package com.vellelor.web.client;

import com.google.gwt.i18n.client.Constants;

/**
 * Every accessor takes no arguments and returns a String, which the Constants contract requires; a
 * key with no entry in any properties file makes GWT compilation fail, not lookup at runtime.
 */
public interface HomeConstants extends Constants {

	@Key("tab.home")
	String tabHome();

	@Key("tab.dashboard")
	String tabDashboard();

	@Key("tab.tickets")
	String tabTickets();

	@Key("tab.my.tickets")
	String tabMyTickets();

	@Key("tab.search.tickets")
	String tabSearchTickets();

	/**
	 * The key ends in "faq" while the method is tabFAQs; renaming the method is harmless, but
	 * changing the key needs matching edits in the properties files.
	 */
	@Key("tab.faq")
	String tabFAQs();

	@Key("tab.profile")
	String tabProfile();

	@Key("tab.users")
	String tabUsers();

	@Key("tab.report")
	String tabReport();

	@Key("tab.preferences")
	String tabPreferences();

	@Key("tab.customers")
	String tabCustomers();

	@Key("tab.admin")
	String tabAdmin();

	@Key("logout")
	String logout();

	@Key("contact.us")
	String contactUs();

	@Key("about")
	String about();

	@Key("product")
	String product();

	@Key("vendor")
	String vendor();

	@Key("version")
	String version();

	@Key("build")
	String build();

	@Key("edition")
	String edition();

	@Key("service.info")
	String serviceInfo();

	/**
	 * The licensed and trail edition strings pair with the numeric edition codes that HomePanel
	 * maps to labels.
	 */
	@Key("licensed.msp.edition")
	String licensedMspEdition();

	@Key("max.number.of.stuff")
	String maxNumberOfStuff();

	@Key("msp.trail.edition")
	String mspTrailEdition();

	@Key("expire")
	String expire();

	@Key("licensed.standard.edition")
	String licensedStandardEdition();

	@Key("free.edition")
	String freeEdition();

	@Key("enterprise.edition")
	String enterpriseEdition();

	@Key("professional.edition")
	String professionalEdition();

	@Key("enterprise.trail.edition")
	String enterpriseTrailEdition();

	@Key("about.helpdesk")
	String aboutHelpdesk();

	@Key("ok")
	String ok();

	/**
	 * The summary.* keys label the ticket counts in the summary panels.
	 */
	@Key("summary.customer")
	String summaryCustomer();

	@Key("summary.customer.ticket")
	String summaryCustomerTicket();

	@Key("summary.customer.user")
	String summaryCustomerUser();

	@Key("summary.total.ticket")
	String summaryTotalTicket();

	@Key("summary.priority.ticket")
	String summaryPriorityTicket();

	@Key("summary.status.ticket")
	String summaryStatusTicket();

	@Key("summary.overdue.ticket")
	String summaryOverdueTicket();

	@Key("summary.today.ticket")
	String summaryTodayTicket();

	@Key("summary.due.today.ticket")
	String summaryDueTodayTicket();

	@Key("total")
	String total();

	/**
	 * These four priority words head the cells of the Priority row in HomePanel, in low-to-urgent
	 * order.
	 */
	@Key("low")
	String low();

	@Key("normal")
	String normal();

	@Key("high")
	String high();

	@Key("urgent")
	String urgent();

	@Key("overdue")
	String overdue();

	@Key("due")
	String due();

	@Key("due.today")
	String dueToday();

	@Key("open")
	String open();

	@Key("pending")
	String pending();

	@Key("solved")
	String solved();

	@Key("closed")
	String closed();

	@Key("free")
	String free();

	@Key("professional")
	String professional();

	@Key("enterprise")
	String enterprise();

	@Key("enterprise.trial")
	String enterpriseTrial();

	@Key("ticket")
	String ticket();

	@Key("user")
	String user();

	@Key("refresh.all")
	String refreshAll();

	@Key("priority")
	String priority();

	@Key("status")
	String status();

	@Key("overview")
	String overview();

	@Key("read.more")
	String readMore();

	@Key("welcome")
	String welcome();

	@Key("announcements")
	String announcements();

	@Key("login")
	String login();

	@Key("language")
	String language();

	@Key("default.language")
	String defaultLanguage();

	@Key("help")
	String help();

	@Key("user.guide")
	String userGuide();

	/**
	 * Keys for the license upload dialog: title, field label, button and failure message.
	 */
	@Key("apply.license.file")
	String applyLicenseFile();

	@Key("license.file")
	String licenseFile();

	@Key("upload")
	String upload();

	@Key("close")
	String close();

	@Key("upload.file.failed")
	String uploadFileFailed();

	@Key("today")
	String today();
}
