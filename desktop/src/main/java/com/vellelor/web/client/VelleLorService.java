package com.vellelor.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;
import com.vellelor.web.shared.PublicFAQ;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("home")
public interface VelleLorService extends RemoteService {
	/**
	 * Synchronous contract that GWT pairs by name with VelleLorServiceAsync; any signature change
	 * here must be mirrored there.
	 */
	HomeData requiredData(HashMap<String, String> params) throws IllegalArgumentException;

	String logout();

	Map<String, String> getEditionInfo();

	Map<String, String> getSummary();

	List<Announcement> getNews(HashMap<String, String> params);

	Announcement getAnnouncement(Announcement news);

	/**
	 * Returns HashMap rather than Map so GWT serializes one concrete type; the async side declares
	 * the same.
	 */
	HashMap<String, String> getCustomerInfo();

	Announcement getWelcome(HashMap<String, String> params);

	List<PublicFAQ> getFAQs(HashMap<String, String> params);

	/**
	 * Parameters travel as a flat string map, so every value must already be text.
	 */
	String checkRightContent(HashMap<String, String> params);

	String changeUserLanguage(String language);

	String submitAttachCallback();
}
