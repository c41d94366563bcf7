/*
 * Declares the synchronous side of the GWT RPC service behind the main screen. It covers
 * customers, users, agents and groups, services and firewall ports, SMTP and mail, scheduling, the
 * dashboard, the site and installer, session and license data, and customer settings. The client
 * reaches it through ServiceProvider.getMainService(), which passes a callback per call, as the
 * customer switch in MSPMainPanel does. Every parameter and return type has to be serializable by
 * GWT RPC. List methods take a GXT PagingLoadConfig and return either a PagingLoadResult or a
 * PagingList page.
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
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.PrefGlobal;

import java.io.Serializable;
import java.util.List;

public interface MainService extends RemoteService {
    Customer getCustomer(long customerId);

    /**
     * MSPMainPanel calls this from the root customer switch dialog. On success it updates
     * ClientState and refreshes tabs without reading the returned boolean.
     */
    boolean switchCurrentCustomer(long customerId);

    PagingLoadResult<User> getUsers(PagingLoadConfig config);

    PagingLoadResult<User> getUsersByCustomer(long customerId, PagingLoadConfig loadConfig);

    /**
     * Under GWT RPC, a checked exception thrown by the server for a method declared like this
     * reaches the client's onFailure callback.
     */
    boolean addCustomer(DesktopCustomer desktopCustomer) throws Exception;

    boolean modifyCustomer(DesktopCustomer newDesktopCustomer) throws Exception;

    void initStandardEdition(DesktopCustomer desktopCustomer) throws Exception;

    List<AgentInfo> getAgents();

    /**
     * Stores a serializable payload under a caller-chosen key. setChartData below takes the same
     * key-and-payload form.
     */
    boolean setExportData(String key, Serializable data);

    boolean setChartData(String key, Serializable data);

    PagingList<Customer> getAllCustomers(PagingLoadConfig loadConfig);

    boolean addUser(User newUser) throws Exception;

    boolean modifyUser(User oldUser, User newUser);

    boolean removeUsers(List<User> users);

    boolean removeCustomers(List<Customer> customers);

    PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByCustomer(PagingLoadConfig loadConfig);

    PagingLoadResult<Group> getGroupsByCustomer(PagingLoadConfig loadConfig);

    PagingLoadResult<AgentInfo> getAllAgentDetailsInfoByGroupID(long groupID, PagingLoadConfig loadConfig);

    boolean addAgentGroup(Group<AgentInfo> group) throws Exception;

    boolean removeAgentGroups(List<Group<AgentInfo>> groups);

    PagingList<Service> getServices(String agentUUID, PagingLoadConfig loadConfig);

    PagingLoadResult<FWPort> getFirewallPorts(String agentUUID, PagingLoadConfig loadConfig);

    boolean addFirewallPort(FWPort fwPort) throws Exception;

    PagingLoadResult<Customer> getCustomersByUser(PagingLoadConfig loadConfig);

    boolean setSMTPSettings(SMTPSettings smtpSettings, SMTPSettings defaultsmtpSettings);

    SMTPSettings getSMTPSettings(boolean isUsed);

    boolean sendMail(SMTPSettings smtpSettings, String[] to, String subject, String content);

    void setInventoryScanScheduler(TaskTriggerData schedule);

    TaskTriggerData getInventoryScanScheduler();

    PagingLoadResult<Group> getSearchGroupsByCustomer(String search, PagingLoadConfig loadConfig);

    PagingLoadResult<Group> getDomainGroupsByCustomer(String search, PagingLoadConfig loadConfig);

    List<ChartStatisticInfo> getChartStatisticInfos(String statisticType);

    DashboardConfig getDashboardConfig();

    boolean setDashboardConfig(DashboardConfig config);

    /**
     * The key is typed as a raw Comparable so any comparable summary value can be sent; it still
     * has to be GWT-serializable.
     */
    PagingList<AgentInfo> getAgentInfosBySummaryKey(Comparable commonKey, PagingLoadConfig loadConfig);

    Serializable fetchSessionContentByID(String contentID);

    boolean removeAgents(List<AgentInfo> agents);

    short isAgentOnline(long agentID);

    boolean setSite(Site site);

    Site getSite();

    boolean isInstallerCreated(long siteID);

    boolean createAgent(Site site, ProxyInfo proxyInfo);

    List<String> getDataSources();

    /**
     * The confirmation is sent to the server along with the new password rather than being
     * compared only on the client.
     */
    boolean changePassword(String oldPassword, String newPassword, String confirmPassword);

    ProxyInfo getProxyInfo();

    void setSessionTimeout(int sessionTimeout);

    int getSessionTimeout();

    String updateCustomerSettings(PrefGlobal prefGlobal, int prefGlobalType);

    String validateLicense();

    boolean updateCustomerSiteData(String key, String value);

    PagingLoadResult<GroupRule> getGroupRule(PagingLoadConfig config);

    GroupRule addGroupRule(GroupRule groupRule);

    GroupRule updateGroupRule(GroupRule groupRule);

    boolean deleteGroupRule(long ruleId);

    boolean deleteGroupRules(List<Long> ruleIds);

    AgentOptions getAgentOptions();

    void setAgentOptions(AgentOptions options);

    /**
     * Takes the language to switch to and returns a String result.
     */
    String changeLanguage(String lang);

    CustomerSettings saveCustomerSettings(CustomerSettings customerSettings);
}
