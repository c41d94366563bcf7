/*
 * Declares the server side of the GWT RPC contract for login and logout, session and edition
 * checks, customer and user registration, customer lookup and initial client data. As a
 * RemoteService, each method's return value is serialized back to the browser.
 */
package com.allarel.web.client.user;

import com.common.client.data.Customer;
import com.allarel.user.User;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.InitialData;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.PrefGlobal;

import java.util.Map;

public interface LoginService extends RemoteService {
    public User login(User user) throws Exception;

    public void logout();

    public boolean isSessionAvailable();

    public boolean isMSPEdition();

    public User registerCustomer(DesktopCustomer customer, User user);

    public PrefGlobal checkCustomer(long cusId);

    public Map<String, String> getEditionInfo(String key);

    public User registerUser(User user);

    public Customer getCustomer(long customerId);

    public InitialData getInitData(String topTitle, long timeDifference);
}
