/*
 * This is the async interface the client uses for the calls declared in PrefService.
 * ServiceProvider casts the generated proxy to this type and points it at PrefService.hd under the
 * host page base URL. Results come back only through the trailing AsyncCallback.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission;

import java.util.ArrayList;

public interface PrefServiceAsync {	
	void savePrefPersonal(PrefPersonal data, int property, AsyncCallback<PrefPersonal> callback);
	void savePrefCustomer(PrefGlobal data, int property, AsyncCallback<PrefGlobal> callback);
	void getPrefPermission(User user, AsyncCallback<PrefTechnician.PrefPermission> callback);
	void savePrefPermission(User user, PrefTechnician.PrefPermission permission, AsyncCallback<String> callback);
	void saveAccountOwner(AccountOwner data, AsyncCallback<AccountOwner> callback);
	void getAccountOwner(long orderId, AsyncCallback<AccountOwner> callback);
	void getAccountOrder(long orderId, AsyncCallback<AccountOrder> callback);
	void getWBList(AsyncCallback<ArrayList<UserAdmission.WBData>> callback);
	void addWBItem(UserAdmission.WBData data, AsyncCallback<UserAdmission.WBData> callback);
	void deleteWBItem(UserAdmission.WBData data, AsyncCallback<String> callback);
	void modifyWBItem(UserAdmission.WBData data, AsyncCallback<UserAdmission.WBData> callback);
	/**
	 * This takes the concrete BasePagingLoadConfig and BasePagingLoadResult types, not the
	 * PagingLoadConfig interface MainService uses, and must match getAccountOrders in PrefService
	 * exactly.
	 */
	void getAccountOrders(BasePagingLoadConfig config, AsyncCallback<BasePagingLoadResult<AccountOrder>> callback);
	/**
	 * Boolean boxes the boolean that renewSubscription returns in PrefService.
	 */
	void renewSubscription(AsyncCallback<Boolean> callback);
	void updateSubscription(String subscription, int timeZone, AsyncCallback<AccountOrder> callback);
}
