/*
 * Async twin of ImportService for client code. Each method takes the same arguments plus an
 * AsyncCallback typed to the synchronous return value, so both interfaces must change together for
 * GWT RPC to pair them.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.TicketView;
import com.fentenia.data.UserImportAD;
import com.fentenia.data.UserImportCsv;

import java.util.ArrayList;

public interface ImportServiceAsync 
{
	void importUsers(String userList, UserImportCsv.UserImportCsvOption option, AsyncCallback<String> callback) ;

	void importUsers(UserImportAD.UserImportAdOption option, AsyncCallback<String> callback) ;
	
	void getZendeskViews(String zdToken, String zdUrl, String zdViewName, AsyncCallback<ArrayList<TicketView>> callback) ;
	
	void importZendesk(String zdToken, String zdUrl, String zdViewIds, ArrayList<TicketView> views, AsyncCallback<String> callback) ;
}
