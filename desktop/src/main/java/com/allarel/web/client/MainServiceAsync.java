/*
 * Client-side asynchronous view of the main desktop service, following the GWT RPC convention:
 * each method returns nothing at once and hands its result, or the failure, to the AsyncCallback
 * passed as the last argument. It covers customers, users, agents and agent groups, firewall
 * ports, mail settings, scheduling, dashboard, site, session, license and group rules. Paged
 * queries take a GXT PagingLoadConfig and answer with either a PagingLoadResult or a PagingList.
 * Callers that need two results chain the calls, starting the second from the first callback, as
 * the configuration panel does with getSMTPSettings.
 */
package com.allarel.web.client;

import com.common.client.data.ChartStatisticInfo;
import com.common.client.data.Customer;
import com.common.client.data.SMTPSettings;
import com.common.client.data.Site;
import com.common.client.ui.CustomerSettings;
import com.allarel.task.TaskTriggerData;
import com.allarel.user.User;
import com.allarel.web.client.dashboard.DashboardConfig;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.AgentOptions;
import com.allarel.web.common.FWPort;
import com.allarel.web.common.Group;
import com.allarel.web.common.GroupRule;
import com.allarel.web.common.ProxyInfo;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.PrefGlobal;

import java.io.Serializable;
import java.util.List;

public interface MainServiceAsync {
	void getCustomer(long customerID, AsyncCallback<Customer> callback);

	void switchCurrentCustomer(long customerID, AsyncCallback<Boolean> callback);

	void getUsers(PagingLoadConfig config, AsyncCallback<PagingLoadResult<User>> callback);

	void getUsersByCustomer(long customerID, PagingLoadConfig config, AsyncCallback<PagingLoadResult<User>> callback);

	void addCustomer(DesktopCustomer decustomer, AsyncCallback<Boolean> callback);
	
	/**
	 * The callback is a raw type, so the result type is not checked at compile time and the
	 * receiving code has to cast what it gets.
	 */
	void getAgents(AsyncCallback callback);

	void setExportData(String contentType, Serializable data, AsyncCallback<Boolean> callback);

	void setChartData(String type, Serializable data, AsyncCallback<Boolean> callback);

	/**
	 * Unlike most paged methods here, this one answers with a PagingList, which carries the page's
	 * records together with the total record count.
	 */
	public void getAllCustomers(PagingLoadConfig config, AsyncCallback<PagingList> callback);
	
	void addUser(User instance, AsyncCallback<Boolean> callback);
	
	/**
	 * Both the unchanged and the edited user are sent, so the receiver sees the old and new values
	 * side by side.
	 */
	void modifyUser(User rawInstance, User newInstance, AsyncCallback<Boolean> callback);
	
	void removeUsers(List<User> instance, AsyncCallback<Boolean> callback);
	
	void removeCustomers(List<Customer> instance, AsyncCallback<Boolean> callback);
	
	void getAllAgentDetailsInfoByCustomer(PagingLoadConfig config,AsyncCallback<PagingLoadResult<AgentInfo>> callback);
	
	public void getGroupsByCustomer(PagingLoadConfig config,AsyncCallback<PagingLoadResult<Group>> callback);
	
	void getAllAgentDetailsInfoByGroupID(long id, PagingLoadConfig config, AsyncCallback<PagingLoadResult<AgentInfo>> callback);
	
	void addAgentGroup(Group<AgentInfo> group, AsyncCallback<Boolean> callback);
	
	void removeAgentGroups(List<Group<AgentInfo>> group, AsyncCallback<Boolean> callback);
	
	/**
	 * Raw callback as well: the search result type is only known to the code that receives it.
	 */
	void getServices(String searchString, PagingLoadConfig config, AsyncCallback callback);
	
	void getFirewallPorts(String serviceNo, PagingLoadConfig config, AsyncCallback<PagingLoadResult<FWPort>> callback);

	void addFirewallPort(FWPort port, AsyncCallback<Boolean> callback);
		
	void getCustomersByUser(PagingLoadConfig config, AsyncCallback<PagingLoadResult<Customer>> callback);
	
	/**
	 * Takes the edited settings and the raw settings together, mirroring the two variants
	 * getSMTPSettings can return.
	 */
	void setSMTPSettings(SMTPSettings setting, SMTPSettings rawSetting, AsyncCallback<Boolean> callback);
	
	/**
	 * The flag picks which variant is returned; the configuration panel asks for true first and
	 * then false, and needs both results before it opens the mail settings window.
	 */
	void getSMTPSettings(boolean bRawSetting, AsyncCallback<SMTPSettings> callback);
	
	void sendMail(SMTPSettings setting,String[] recipient,String subject, String content,
			AsyncCallback<Boolean> callback);
	
	/**
	 * Scheduler getter and setter both use raw callbacks, so the returned values are untyped for
	 * the caller.
	 */
	void setInventoryScanScheduler(TaskTriggerData taskData, AsyncCallback callback);
	
	void getInventoryScanScheduler(AsyncCallback callback);

	void getSearchGroupsByCustomer(String custID, PagingLoadConfig config, 
			AsyncCallback<PagingLoadResult<Group>> callback);

	void getDomainGroupsByCustomer(String custID, PagingLoadConfig config, 
			AsyncCallback<PagingLoadResult<Group>> callback);
	
	void getChartStatisticInfos(String customerID, AsyncCallback<List<ChartStatisticInfo>> callback); 

	void getDashboardConfig(AsyncCallback<DashboardConfig> callback);
	
	void setDashboardConfig(DashboardConfig dashboardConfig, AsyncCallback<Boolean> callback);

	/**
	 * The key is a raw Comparable, so any comparable value compiles here and nothing is checked on
	 * the client.
	 */
	void getAgentInfosBySummaryKey(Comparable key, PagingLoadConfig config, 
			AsyncCallback<PagingList<AgentInfo>> callback);

	void fetchSessionContentByID(String sessionID, AsyncCallback<Serializable> callback);
	
	void removeAgents(List<AgentInfo> agentInfos, AsyncCallback<Boolean> callback);
	
	void isAgentOnline(long agentID, AsyncCallback<Short> callback);
	
	void setSite(Site site, AsyncCallback<Boolean> callback);
	
	void getSite(AsyncCallback<Site> callback);

	void isInstallerCreated(long mspKey, AsyncCallback<Boolean> callback);

	void createAgent(Site site, ProxyInfo proxyInfo, AsyncCallback<Boolean> callback);

	void getDataSources(AsyncCallback<List<String>> callback);
	
	void changePassword(String loginName, String oldPass, String newPass, AsyncCallback<Boolean> callback);

	void getProxyInfo(AsyncCallback<ProxyInfo> callback);
    
	/**
	 * With a Void callback the success result carries no value; only the fact that the call
	 * succeeded or failed reaches the caller.
	 */
	void setSessionTimeout(int timeout, AsyncCallback<Void> callback);

	void getSessionTimeout(AsyncCallback<Integer> callback);	
	
	void updateCustomerSettings(PrefGlobal global, int mask, AsyncCallback<String> asyncCallback);

	void initStandardEdition(DesktopCustomer customer, AsyncCallback<Void> callback);
	
	void validateLicense(AsyncCallback<String> callback);
	
	void modifyCustomer(DesktopCustomer instance, AsyncCallback<Boolean> callback);

	void updateCustomerSiteData(String pre, String hostname, AsyncCallback<Boolean> callback);

	void getGroupRule(PagingLoadConfig config, AsyncCallback<PagingLoadResult<GroupRule>> callback);

	/**
	 * Add and update answer with a GroupRule rather than a flag, giving the caller the rule object
	 * as the service returns it.
	 */
	void addGroupRule(GroupRule rule, AsyncCallback<GroupRule> callback);

	void updateGroupRule(GroupRule rule, AsyncCallback<GroupRule> callback);

	void deleteGroupRule(long ruleId, AsyncCallback<Boolean> callback);

	/**
	 * Batch form of deleteGroupRule, taking many rule ids in one call and reporting a single
	 * Boolean for all of them.
	 */
	void deleteGroupRules(List<Long> ruleIds, AsyncCallback<Boolean> callback);

	void getAgentOptions(AsyncCallback<AgentOptions> callback);

	void setAgentOptions(AgentOptions options, AsyncCallback<Void> callback);
	
	void changeLanguage(String langaugeId, AsyncCallback<String> callback);
	
	void saveCustomerSettings(CustomerSettings settings, AsyncCallback<CustomerSettings> callback);
}
