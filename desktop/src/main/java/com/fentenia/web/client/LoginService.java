/*
 * Declares the server calls behind sign-in, registration, customer lookup, password reset and
 * validation, web-client access, edition and service status, and logout. HelpDesk uses
 * getInitialData at startup, checkWebClientAccess for act=web-client, and validateUser after a
 * password reset. Methods declaring throws Exception report failures to the async callback's
 * onFailure, where HelpDesk checks message text such as invalid_url.
 */
package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.common.client.data.Site;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.Customer;
import com.fentenia.data.InitialData;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.User;

import java.util.Map;

public interface LoginService extends RemoteService
{
	User login(User user) throws Exception ;
	
	User checkLogin(String email) ;
	
	User checkLogin(long uid) ;
	
	User registerUser(User user) throws Exception ;
    
    String sendValidationMail(boolean buyer) throws Exception ;
	
	User registerCustomer(Customer customer, User user) throws Exception ;
	
	/**
	 * HelpDesk passes the c parameter, the cid parameter (0 when absent) and the d parameter taken
	 * from the page URL.
	 */
	InitialData getInitialData(String customerURL, long cid, String cDomain) ;
	
	AppEdition getAppEdition() ;
	
	Customer getCustomer(long customerID) ;
	
	Customer getCustomerByURL(String url) ;
	
	Customer getCustomerByHost(String host) ;
	
	PrefGlobal getCustomerPref(long customerID) ;
	
	String validateRegisterUser(String vk) throws Exception ;
	
	Map<String, String> getEditionInfo() ;
	
	Site getSite() ;
	
	String setSite(Site site) ;
    
    String forgotPassword(String email, long customerID) throws Exception ;
    
    Customer resetPassword(String vk, long userID, String oldPwd, String newPwd) ;
    
    String[] checkResetPassword(String vk) ;
    
    String getResetPasswordURL(User user) ;
		
	User checkWebClientAccess(String k) throws Exception ;
	
	String webClientAccess(User user, String vk, String password) throws Exception ;
	
	/**
	 * HelpDesk treats the string succeed as success and any other result as a failed validation.
	 */
	String validateUser(User user) throws Exception ;
    
    String validateEmail(String email, String name, String vk) ;
	
	String logout() ;
	
	boolean trialEditionExpired() ;
	
	boolean serviceExpired() ;
	
	/** upgrade or downgrade
	 */
	boolean updateCustomerEdition(long customerID, short status) throws Exception ;
	
	boolean storageAvailable(long customerID) ;
	
	Customer switchCustomer(Customer customer) ;
}
