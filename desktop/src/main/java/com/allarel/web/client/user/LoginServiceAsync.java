/*
 * Client-side counterpart of LoginService, which GWT pairs with it by the Async suffix. Each
 * method takes the same arguments plus a trailing AsyncCallback typed with the synchronous return
 * type, so the call returns at once and the result arrives in the callback.
 */
package com.allarel.web.client.user;

import com.common.client.data.Customer;
import com.allarel.user.User;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.InitialData;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.PrefGlobal;

import java.util.Map;

public interface LoginServiceAsync {
    public void login(User user, AsyncCallback<User> callback);

    /**
     * The callback is raw because the synchronous logout returns void, so no result value is
     * passed to it.
     */
    public void logout(AsyncCallback callback);

    public void isSessionAvailable(AsyncCallback<Boolean> callback);

    public void isMSPEdition(AsyncCallback<Boolean> callback);

    public void registerCustomer(DesktopCustomer customer, User user, AsyncCallback<User> callback);

    public void checkCustomer(long cusId, AsyncCallback<PrefGlobal> callback);

    public void getEditionInfo(String key, AsyncCallback<Map<String, String>> callback);

    public void registerUser(User user, AsyncCallback<User> callback);

    public void getCustomer(long customerId, AsyncCallback<Customer> callback);

    public void getInitData(String topTitle, long timeDifference, AsyncCallback<InitialData> callback);
}
