/*
 * Backs the preferences screens: personal and customer-wide preferences, technician permissions,
 * account owner and orders, the WB list, and subscription changes through the billing API. Most
 * methods first resolve the session user, return null or "failed" when there is none, and
 * otherwise use that user's customer id to pick the pref DAO. The two static methods take the
 * customer id directly and need no request. renewSubscription and updateSubscription read the
 * subscription id from the customer's last account order, send a request through HttpClient, and
 * release the connection in finally.
 */
package com.fentenia.web.server;

import com.common.utils.StringUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Preferences;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission;
import com.fentenia.server.DaoManager;
import com.fentenia.server.billing.OrderNotificationServlet;
import com.fentenia.web.client.PrefService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PrefServiceImpl extends RemoteServiceBase implements PrefService {

	public Preferences getPreferences() {

		User user = getUser();
		if (user == null) {
			return null;
		}

		return getPreferences(user, getCustomerID(user));
	}

	/**
	 * Combines the user's personal preferences (looked up by user id) with the customer-wide ones,
	 * both from the same customer's pref DAO, into one Preferences object. Being static, it works
	 * for any caller that already knows the customer id.
	 */
	public static Preferences getPreferences(User user, long customerID) {
		 
		PrefPersonal prefPersonal = DaoManager
				.getInstance().getPrefDao(customerID).getPrefPersonal(user.getId());
		
		PrefGlobal prefGlobal = DaoManager
				.getInstance().getPrefDao(customerID).getPrefCustomer();
		Preferences prefs = new Preferences();
		prefs.setPrefPersonal(prefPersonal);
		prefs.setPrefCustomer(prefGlobal);
		return prefs;
	}

	/**
	 * Writes under the session user's id, whatever prefPersonal holds; prefType is passed through
	 * unchanged and the DAO's result is returned.
	 */
	public PrefPersonal savePrefPersonal(PrefPersonal prefPersonal, int prefType) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		return DaoManager.getInstance()
				.getPrefDao(customerID)
				.writePrefPersonal(user.getId(), prefType, prefPersonal);
	}

	public PrefGlobal savePrefCustomer(PrefGlobal prefGlobal, int prefType) {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getPrefDao(customerID)
				.writePrefCustomer(prefType, prefGlobal);
	}
	
	/**
	 * For a non-root caller, the given user's customer id is overwritten with the caller's own, so
	 * the lookup stays inside the caller's customer. A root caller keeps whatever customer id the
	 * argument carries. The argument object is changed in place.
	 */
	@Override
	public PrefTechnician.PrefPermission getPrefPermission(User user) {
		User currentUser = getUser();
		if (currentUser == null) {
			return null;
		}
		if (currentUser.getRole() != User.ROLE_ROOT) {
			user.setCustomerID(getCustomerID(currentUser));
		}
		return DaoManager.getInstance().getPrefDao(user.getCustomerID()).getPrefPermission(user);
	}
	
	/**
	 * Follows the same customer rule as getPrefPermission, and the DAO's boolean becomes "succeed"
	 * or "failed".
	 */
	@Override
	public String savePrefPermission(User globalUser, PrefTechnician.PrefPermission techPref) {
		User currentUser = getUser();
		if (currentUser == null) {
			return "failed";
		}
		if (currentUser.getRole() != User.ROLE_ROOT) {
			globalUser.setCustomerID(getCustomerID(currentUser));
		}
		if (DaoManager.getInstance().getPrefDao(globalUser.getCustomerID()).writePrefPermission(globalUser, techPref)) {
			return "succeed";
		}
		
		return "failed";
	}

	@Override
	public AccountOwner saveAccountOwner(AccountOwner accountOwner) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		return DaoManager.getInstance().getPrefDao(getCustomerID(user)).saveAccountOwner(accountOwner);
	}	
	
	/**
	 * Resolves the customer from the session user and reads that customer's account owner.
	 */
	@Override
	public AccountOwner getAccountOwner(long customerId) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		return DaoManager.getInstance().getPrefDao(getCustomerID(user)).getAccountOwner();
	}

	/**
	 * Returns the last account order of the session user's customer.
	 */
	@Override
	public AccountOrder getAccountOrder(long customerId) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		return DaoManager.getInstance().getPrefDao(getCustomerID(user)).getLastAccountOrder();
	}
	
	/**
	 * Has no session check, so the caller chooses which customer is read.
	 */
	public static AccountOrder getAccountOrderStatic(long customerId) {
		return DaoManager.getInstance().getPrefDao(customerId).getLastAccountOrder();
	}
	
	@Override
	public ArrayList<UserAdmission.WBData> getWBList() {

		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerId = getCustomerID(user);

		return  DaoManager.getInstance().getPrefDao(customerId).getWBList(
				-1);
	}

	/**
	 * Exceptions from the DAO reach the caller, as the throws clause declares.
	 */
	@Override
	public UserAdmission.WBData addWBItem(UserAdmission.WBData wbData) throws Exception {

		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerId = getCustomerID(user);

		return  DaoManager.getInstance().getPrefDao(customerId).addWBItem(
				wbData);

	}

	/**
	 * Maps the DAO's boolean to "succeed" or "failed".
	 */
	@Override
	public String deleteWBItem(UserAdmission.WBData item) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerId = getCustomerID(user);
		if (DaoManager.getInstance().getPrefDao(customerId).deleteWBItem(item)) {
			return "succeed";
		}

		return "failed";
	}

	@Override
	public UserAdmission.WBData modifyWBItem(UserAdmission.WBData item) throws Exception {
		User user = getUser();
		if (user == null) {
			return null;
		}

		long customerId = getCustomerID(user);

		return DaoManager.getInstance().getPrefDao(customerId).modifyWBItem(
				item);
	}
	
	/**
	 * Unlike most methods here, it reads the customer id from the session without checking for a
	 * user; the paging config goes to the DAO unchanged.
	 */
	@Override
	public BasePagingLoadResult<AccountOrder> getAccountOrders(BasePagingLoadConfig config) {
		return DaoManager.getInstance().getPrefDao(getCustomerIDFromSession()).getAccountOrders(config);
	}
	
	/**
	 * Returns true only when the renew endpoint answers HTTP 201; transport and protocol errors
	 * are logged and give false. The finally block releases the connection on every path,
	 * including the successful return.
	 */
	@Override
	public boolean renewSubscription() {
		HttpClient httpClient = OrderNotificationServlet.createAPIClient();
		String subscriptionID = DaoManager.getInstance().getPrefDao(getCustomerIDFromSession()).getLastAccountOrder().getSubscriptionID();
		PostMethod method = new PostMethod(OrderNotificationServlet.API + "/company/examplecorp/subscription/" + subscriptionID + "/renew");
		try {
			httpClient.executeMethod(method);
			return method.getStatusCode() == 201;
		} catch (UnsupportedEncodingException e) {
			_logger.error("", e);
			return false;
		} catch (HttpException e) {
			_logger.error("", e);
			return false;
		} catch (IOException e) {
			_logger.error("", e);
			return false;
		} finally {
			method.releaseConnection();
		}
	}
	
	@Override
	public AccountOrder updateSubscription(String path, int count) {
		AccountOrder order = null;
		// Makes the path start with a slash, so "plans/x" becomes "/plans/x". A null path stays
		// null, and the XML then has no productPath element.
		if (path != null && !path.startsWith("/")) {
			path = "/" + path;
		}
		HttpClient httpClient = OrderNotificationServlet.createAPIClient();
		order = DaoManager.getInstance().getPrefDao(getCustomerIDFromSession()).getLastAccountOrder();
		String subscriptionID = order.getSubscriptionID();
		PutMethod method = new PutMethod(OrderNotificationServlet.API + "/company/examplecorp/subscription/" + subscriptionID);
		
		String xml = createSubscriptionXML(path, count);
		
		StringRequestEntity entiey = null;
		try {
			entiey = new StringRequestEntity(xml, "application/xml", "utf-8");
			method.setRequestEntity(entiey);
			httpClient.executeMethod(method);
			
			// Only a 200 reply updates the order; any other status returns null. The agent count
			// becomes the new quantity, and when the path contains "ent" in any letter case,
			// "Professional" in the edition text is replaced by "Enterprise", so "Professional
			// Yearly" becomes "Enterprise Yearly". The order is changed only in memory here before
			// being returned.
			if (method.getStatusCode() == 200) {
				order.setAgents(count);
				String edition = order.getEdition();
				if (path != null && path.toLowerCase().contains("ent")) {
					edition = StringUtils.replaceString(edition, "Professional", "Enterprise");
					order.setEdition(edition);
				}
			} else {
				order = null;
			}
		} catch (Exception e) {
			order = null;
			_logger.error("", e);
			return order;
		}
		finally {
			method.releaseConnection();
		}
		
		return order;
	}
	
	/**
	 * Builds the PUT body: a subscription root holding productPath when a path is given, the
	 * quantity, proration set to true, and an empty no-end-date element. For path "/p" and
	 * quantity 5, the children are productPath "/p", quantity "5", proration "true" and
	 * no-end-date.
	 */
	private String createSubscriptionXML(String path, int quantity) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("subscription");
		if (path != null) {
			root.addElement("productPath").addText(path);
		}
		root.addElement("quantity").addText(String.valueOf(quantity));
		root.addElement("proration").addText("true");
		root.addElement("no-end-date");
		
		return doc.asXML();
	}
}
