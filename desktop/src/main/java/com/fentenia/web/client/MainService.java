/*
 * Declares the synchronous side of a GWT RPC service that the browser client reaches through the
 * generated proxy of its async twin, MainServiceAsync. Each method here must keep a matching
 * method there with the same name and parameter types plus a trailing callback, or GWT's proxy
 * generation fails. Every parameter and return type crosses the wire, so each must stay
 * serializable by GWT RPC. The calls cover customers, groups, mail settings, work time and
 * holidays, organizations, announcements, attachments and event logs.
 */
package com.fentenia.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.Attach;
import com.fentenia.data.AttachProgress;
import com.fentenia.data.Customer;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Holiday;
import com.fentenia.data.Organization;
import com.fentenia.data.WorkTime;
import com.fentenia.web.client.data.ModelAnnouncement;
import com.fentenia.web.client.data.ModelCustomer;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelHoliday;
import com.fentenia.web.client.data.ModelLogEvent;
import com.fentenia.web.client.data.ModelOrganization;
import com.vellelor.web.shared.Announcement;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Extending RemoteService marks this interface for GWT's RPC proxy generator, and ServiceProvider
 * passes this class to GWT.create.
 */
public interface MainService extends RemoteService {
	/**
	 * An Exception thrown here on the server reaches the client through the callback's onFailure,
	 * not as a return value.
	 */
	Customer addCustomer(Customer customer)throws Exception;
	Customer updateCustomer(Customer customer)throws Exception;
	String updateCustomerSiteData(Customer customer);
	PagingLoadResult<ModelGroup> getGroups(PagingLoadConfig config);
	/**
	 * This overloads the paged getGroups above, and GWT RPC tells the two apart by their parameter
	 * lists, so the async side must declare both.
	 */
	ArrayList<Group> getGroups();
	Group addGroup(Group group);
	String deleteGroups(ArrayList<Long> groups);
	PagingLoadResult<ModelCustomer> getCustomers(PagingLoadConfig config);
	String deleteCustomer(Customer customer);
	ArrayList<Attach> submitAttachCallback();
	String test(CustomerSearchCondition condition);
	ArrayList<String> getDataSources();
	SMTPSettings getSMTPSettings();
	SMTPSettings addSMTPSettings(SMTPSettings settings);
	String updateSMTPSettings(SMTPSettings settings);
	/**
	 * The primitive int becomes Integer in the async callback.
	 */
	int getSessionTimeout()throws Exception;
	String setSessionTimeout(int timeout);
	WorkTime getWorkTime();
	WorkTime saveWorkTime(WorkTime workTime);
	ArrayList<ModelHoliday> getHolidays();
	Holiday addHoliday(Holiday holiday) throws Exception;
	String removeHolidays(ArrayList<Holiday> holidays);
	ArrayList<ModelOrganization> getOrganizations();
	Organization addOrganization(Organization organization)throws Exception;
	String deleteOrganizations(ArrayList<Organization> organizations);
	int getTimeOffset();
	String updateTimezone(TimeZoneData data);
	String updateCustomerSettings(Customer customer) throws Exception;
	GlobalNotification getGlobalNotification();
	void setGlobalNotification(GlobalNotification gn);
	String[] sendMailCallback();
	void updatePasswordPolicy(short min, short max);
	String updatePriorityAlias(String data);
	HashMap<String,String> getHomeSummary();
	PagingLoadResult<ModelAnnouncement> getAnnouncements(PagingLoadConfig config);
	HashMap<String,String> getHomeAnnouncements();
	Announcement updateAnnouncement(Announcement an);
	Announcement addAnnouncement(Announcement an);
	String deleteAnnouncements(ArrayList<Announcement> announcements);
	String deleteAnnouncement(Announcement announcement);
	Announcement getAnnouncement(Announcement ann);
	Announcement getWelcome();
	String generateSharedSecret();
	/**
	 * This overloads the parameterless submitAttachCallback with a ticket id, and the async twin
	 * names this parameter id.
	 */
	ArrayList<Attach> submitAttachCallback(int ticketId);
	AttachProgress submitAttachProgress(int ticketId);
	ArrayList<ModelLogEvent> getEventLogs(Date date);
	void rebuildIndex(Customer customer);
	ArrayList<Customer> getSubCustomers(long customerId);
	String setSubCustomers(Customer customer, ArrayList<Customer> subcustomers);
}
