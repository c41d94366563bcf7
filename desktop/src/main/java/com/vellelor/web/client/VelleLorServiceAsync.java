/*
 * Gives the callback form of each VelleLorService method, and the client calls it through the
 * proxy from ServiceProvider. Each call returns at once, and the result, or an error, reaches the
 * AsyncCallback later. Collection results come in the callbacks as HashMap or ArrayList.
 */
package com.vellelor.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;
import com.vellelor.web.shared.PublicFAQ;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The async counterpart of <code>VelleLorService</code>.
 */
public interface VelleLorServiceAsync {
	/**
	 * Each method mirrors VelleLorService with the return type moved into the callback; GWT checks
	 * the pairing by name.
	 */
	void requiredData(HashMap<String, String> params, AsyncCallback<HomeData> callback)
			throws IllegalArgumentException;

	void logout(AsyncCallback<String> callback);

	/**
	 * The callback receives string pairs; HomePanel reads keys such as totalTicket and serviceEnd
	 * from the summary and customer info maps.
	 */
	void getEditionInfo(final AsyncCallback<HashMap<String, String>> callback);

	void getSummary(final AsyncCallback<HashMap<String, String>> callback);

	/**
	 * params come from VelleLor.prepareRequestParameters in HomePanel; the callback gets the
	 * announcement list.
	 */
	void getNews(final HashMap<String, String> params, final AsyncCallback<ArrayList<Announcement>> callback);

	void getAnnouncement(final Announcement news, final AsyncCallback<Announcement> callback);

	void getCustomerInfo(final AsyncCallback<HashMap<String, String>> callback);

	void getWelcome(final HashMap<String, String> params, final AsyncCallback<Announcement> callback);

	void getFAQs(final HashMap<String, String> params, final AsyncCallback<ArrayList<PublicFAQ>> callback);

	/**
	 * These last three calls return a plain String result to their callbacks.
	 */
	void checkRightContent(HashMap<String, String> params, AsyncCallback<String> callback);

	void changeUserLanguage(String language, AsyncCallback<String> callback);

	void submitAttachCallback(AsyncCallback<String> callback);
}
