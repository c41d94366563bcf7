/*
 * Declares the synchronous GWT RPC interface for preferences, permissions, account owner and order
 * data, the WBData list and subscriptions, paired with PrefServiceAsync and reached through
 * ServiceProvider.getPrefService. Nested types such as PrefTechnician.PrefPermission and
 * UserAdmission.WBData cross the wire, so they must stay serializable for GWT RPC.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission;

import java.util.ArrayList;

public interface PrefService extends RemoteService {
	PrefPersonal savePrefPersonal(PrefPersonal data, int property);
	PrefGlobal savePrefCustomer(PrefGlobal data, int property);
	PrefTechnician.PrefPermission getPrefPermission(User user);
	String savePrefPermission(User user, PrefTechnician.PrefPermission permission);
	AccountOwner saveAccountOwner(AccountOwner data);
	AccountOwner getAccountOwner(long orderId);
	AccountOrder getAccountOrder(long orderId);
	ArrayList<UserAdmission.WBData> getWBList();
	/**
	 * addWBItem and modifyWBItem declare Exception, so their server-side failures surface in the
	 * client callback's onFailure.
	 */
	UserAdmission.WBData addWBItem(UserAdmission.WBData data)throws Exception;
	String deleteWBItem(UserAdmission.WBData data);
	UserAdmission.WBData modifyWBItem(UserAdmission.WBData data)throws Exception;
	BasePagingLoadResult<AccountOrder> getAccountOrders(BasePagingLoadConfig config);
	/**
	 * The boolean result arrives as Boolean on the async side.
	 */
	boolean renewSubscription();
	AccountOrder updateSubscription(String subscription, int timeZone);
}
