/*
 * Async form of LoginService for client code. Each method takes the synchronous parameters plus an
 * AsyncCallback typed to the synchronous return, with primitive boolean boxed as Boolean. Declared
 * exceptions do not appear here; they reach the callback's onFailure instead. Both interfaces must
 * keep matching names and parameter lists.
 */
package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.common.client.data.Site;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Customer;
import com.fentenia.data.InitialData;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;

import java.util.Map;

public interface LoginServiceAsync
{	
	void login(User user, AsyncCallback<User> callback) ;
	
	void checkLogin(String email, AsyncCallback<User> callback) ;
	
	void checkLogin(long uid, AsyncCallback<User> callback) ;
	
	void registerUser(User user, AsyncCallback<User> callback) ;
    
    void sendValidationMail(boolean buyer, AsyncCallback<String> callback) ;
	
	void registerCustomer(Customer customer, User user, AsyncCallback<User> callback) ;
	
	/**
	 * A result whose customer is null makes HelpDesk alert and redirect to the server URL instead
	 * of loading any module.
	 */
	void getInitialData(String customerURL, long cid, String cDomain, AsyncCallback<InitialData> callback) ;
	
	void getAppEdition(AsyncCallback<AppEdition> callback) ;
	
	void getCustomer(long customerID, AsyncCallback<Customer> callback) ;
	
	void getCustomerByURL(String url, AsyncCallback<Customer> callback) ;
	
	void getCustomerByHost(String host, AsyncCallback<Customer> callback) ;
	
	void getCustomerPref(long customerID, AsyncCallback<PrefGlobal> callback) ;
	
	void validateRegisterUser(String vk, AsyncCallback<String> callback) ;
	
	void getEditionInfo(AsyncCallback<Map<String, String>> callback) ;
	
	void getSite(AsyncCallback<Site> callback) ;
	
	void setSite(Site site, AsyncCallback<String> callback) ;
    
    void forgotPassword(String email, long customerID, AsyncCallback<String> callback) ;
    
     void resetPassword(String vk, long userID, String oldPwd, String newPwd, AsyncCallback<Customer> callback) ;
     
     /**
      * The callback parameter is named callBack here. Java signatures ignore parameter names, so
      * only its position and type matter for the pairing.
      */
     void checkResetPassword(String vk, AsyncCallback<String[]> callBack) ;

     public void getResetPasswordURL(User user, AsyncCallback<String> callback) ;
        
	/**
	 * In HelpDesk, a failure whose message is invalid_url redirects to the server root, and a
	 * returned user opens a password form built from that user.
	 */
	void checkWebClientAccess(String k, AsyncCallback<User> callback) ;
	
	void webClientAccess(User user, String vk, String password, AsyncCallback<String> callback) ;
	
	/**
	 * HelpDesk redirects after this call whatever the reply, and alerts first unless the reply is
	 * succeed.
	 */
	void validateUser(User user, AsyncCallback<String> callback) ;
    
    void validateEmail(String email, String name, String vk, AsyncCallback<String> callback) ;
	
	void logout(AsyncCallback<String> callback) ;
	
	void trialEditionExpired(AsyncCallback<Boolean> callback) ;
	
	void serviceExpired(AsyncCallback<Boolean> callback) ;
	
	void updateCustomerEdition(long customerID, short status, AsyncCallback<Boolean> callback) ;
	
	void storageAvailable(long customerID, AsyncCallback<Boolean> callback) ;
	
	void switchCustomer(Customer customer, AsyncCallback<Customer> callback) ;
}
