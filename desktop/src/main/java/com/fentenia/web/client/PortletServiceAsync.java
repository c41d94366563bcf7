/*
 * This is the async twin of PortletService that the client calls. Each method returns void and
 * delivers its list to the callback, and it keeps both getTicketByStatus overloads.
 */
package com.fentenia.web.client;

import com.common.client.data.ChartStatisticInfo;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketBySubCustomer;

import java.util.ArrayList;

public interface PortletServiceAsync {
	void getCharInfo(String tId, AsyncCallback<ArrayList<ChartStatisticInfo>> callback);
	void getTicketByStatus(long groupId, long technician, AsyncCallback<ArrayList<TicketByStatus>> callback);
	void getTicketByGroup(long status, long technician, AsyncCallback<ArrayList<TicketByGroup>> callback);
	/**
	 * GWT matches this to the String overload in PortletService by its parameter types.
	 */
	void getTicketByStatus(String period, AsyncCallback<ArrayList<TicketByStatus>> callback);
	void getTicketBySubCategories(AsyncCallback<ArrayList<TicketBySubCustomer>> callback);
}
