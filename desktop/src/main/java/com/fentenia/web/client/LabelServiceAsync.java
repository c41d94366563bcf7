/*
 * Async counterpart of LabelService used from the client. Each method mirrors a server method with
 * an added AsyncCallback carrying that method's result type, and the pair must stay in step for
 * GWT RPC to bind them.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.data.ModelTicketLabel;

import java.util.ArrayList;
import java.util.HashMap;

public interface LabelServiceAsync
{
	void getLabels(AsyncCallback<ArrayList<TicketLabel>> callback) ;
	
	void getLabels(String ticketId, AsyncCallback<ArrayList<ModelTicketLabel>> callback) ;
	
	void deleteLabel(TicketLabel label, AsyncCallback<String> callback) ;
	
	void addLabel(TicketLabel label, AsyncCallback<TicketLabel> callback) ;
	
	void applyLabels(ArrayList<Long> tickets, ArrayList<Long> labels, AsyncCallback<String> callback) ;
	
	void sortLabels(HashMap<Long, Short> labels, AsyncCallback<String> callback) ;
}
