/*
 * Declares the server calls for bulk imports: users from CSV text with options, users from a
 * UserImportAdOption, and Zendesk tickets addressed by token, site URL and views.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.TicketView;
import com.fentenia.data.UserImportAD;
import com.fentenia.data.UserImportCsv;

import java.util.ArrayList;

public interface ImportService extends RemoteService
{	
	String importUsers(String userList, UserImportCsv.UserImportCsvOption option) ;
	
	String importUsers(UserImportAD.UserImportAdOption option) ;
	
	ArrayList<TicketView> getZendeskViews(String zdToken, String zdUrl, String zdViewName) ;
	
	String importZendesk(String zdToken, String zdUrl, String zdViewIds, ArrayList<TicketView> views) ;
}
