/*
 * Declares the asynchronous interface the client actually calls: ServiceProvider casts the proxy
 * generated from MainService to this type and points it at the server URL. Each method mirrors one
 * in MainService, returns void at once and hands its result to the trailing AsyncCallback when the
 * server replies. Callers must therefore continue their work inside onSuccess or onFailure, not on
 * the line after the call. Adding, removing or changing a method here without the same change in
 * MainService breaks GWT's proxy generation.
 */
package com.fentenia.web.client;

import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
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
 * The async counterpart of <code>MainService</code>.
 */
public interface MainServiceAsync {
	/**
	 * The callback's type argument must equal the return type of the matching MainService method,
	 * and a server-side Exception arrives through onFailure.
	 */
	void addCustomer(Customer customer, AsyncCallback<Customer> callback);
	void updateCustomer(Customer customer, AsyncCallback<Customer> callback);
	void updateCustomerSiteData(Customer customer, AsyncCallback<String> callback);
	/**
	 * getGroups is overloaded here: this form takes a PagingLoadConfig and yields one page of
	 * ModelGroup rows, while the next takes no arguments and yields a plain ArrayList of Group.
	 */
	void getGroups(PagingLoadConfig config, AsyncCallback<PagingLoadResult<ModelGroup>> callback);
	void getGroups(AsyncCallback<ArrayList<Group>> callback);
	void addGroup(Group group, AsyncCallback<Group> callbac);
	void deleteGroups(ArrayList<Long> groups, AsyncCallback<String> callback);
	void getCustomers(PagingLoadConfig config, AsyncCallback<PagingLoadResult<ModelCustomer>> callback);
	void deleteCustomer(Customer customer, AsyncCallback<String> callback);
	void submitAttachCallback(AsyncCallback<ArrayList<Attach>> callback);
	void test(CustomerSearchCondition condition, AsyncCallback callback);
	void getDataSources(AsyncCallback<ArrayList<String>> callback);
	void getSMTPSettings(AsyncCallback<SMTPSettings> callback);
	void addSMTPSettings(SMTPSettings settings, AsyncCallback<SMTPSettings> callback);
	void updateSMTPSettings(SMTPSettings settings, AsyncCallback<String> callback);
	/**
	 * Integer boxes the int that MainService.getSessionTimeout returns, since a callback's type
	 * argument cannot be primitive.
	 */
	void getSessionTimeout(AsyncCallback<Integer> callback);
	void setSessionTimeout(int timeout, AsyncCallback<String> callback);
	void getWorkTime(AsyncCallback<WorkTime> callback);
	void saveWorkTime(WorkTime workTime, AsyncCallback<WorkTime> callback);
	void getHolidays(AsyncCallback<ArrayList<ModelHoliday>> callback);
	void addHoliday(Holiday holiday, AsyncCallback<Holiday> callback);
	void removeHolidays(ArrayList<Holiday> holidays, AsyncCallback<String> callback);
	void getOrganizations(AsyncCallback<ArrayList<ModelOrganization>> callback);
	void addOrganization(Organization organization, AsyncCallback<Organization> callback);
	void deleteOrganizations(ArrayList<Organization> organizations, AsyncCallback<String> callback);
	void getTimeOffset(AsyncCallback<Integer> callback);
	void updateTimezone(TimeZoneData tz, AsyncCallback<String> callback);
	void updateCustomerSettings(Customer customer, AsyncCallback<String> callback);
	void getGlobalNotification(AsyncCallback<GlobalNotification> callback);
	/**
	 * Void matches the void return of setGlobalNotification, so onSuccess receives null once the
	 * server finishes.
	 */
	void setGlobalNotification(GlobalNotification gn,AsyncCallback<Void> callback);
	void sendMailCallback(AsyncCallback<String[]> callback);
	void updatePasswordPolicy(short min, short max, AsyncCallback<Void> callback);
	void updatePriorityAlias(String data, AsyncCallback<String> callback);
	void getHomeSummary(AsyncCallback<HashMap<String,String>> callback);
	/**
	 * This is declared before getAnnouncements while MainService lists them the other way round;
	 * the order of methods in the two interfaces does not need to match.
	 */
	void getHomeAnnouncements(AsyncCallback<HashMap<String,String>> callback);
	void getAnnouncements(PagingLoadConfig config, AsyncCallback<PagingLoadResult<ModelAnnouncement>> callback);
	void updateAnnouncement(Announcement ann, AsyncCallback<Announcement> callback);
	void addAnnouncement(Announcement ann, AsyncCallback<Announcement> callback);
	void deleteAnnouncements(ArrayList<Announcement> announcements, AsyncCallback<String> callback);
	void deleteAnnouncement(Announcement announcement, AsyncCallback<String> callback);
	void getAnnouncement(Announcement ann, AsyncCallback<Announcement> callback);
	void getWelcome(AsyncCallback<Announcement> callback);
	void generateSharedSecret(AsyncCallback<String> callback);
	/**
	 * Parameter names may differ from MainService, as id does here against ticketId; only the
	 * parameter types and their order must match.
	 */
	void submitAttachCallback(int id, AsyncCallback<ArrayList<Attach>> callback);
	void submitAttachProgress(int id, AsyncCallback<AttachProgress> callback);
	void getEventLogs(Date date, AsyncCallback<ArrayList<ModelLogEvent>> callback);
	void rebuildIndex(Customer customer, AsyncCallback<Void> callback);
	void getSubCustomers(long customerId, AsyncCallback<ArrayList<Customer>> callback);
	void setSubCustomers(Customer customer, ArrayList<Customer> subcustomers, AsyncCallback<String> callback);
}
