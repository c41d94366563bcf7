/*
 * Declares the synchronous GWT RPC interface for chart and ticket-tally queries, paired with
 * PortletServiceAsync and reached through ServiceProvider.getPortletService.
 */
package com.fentenia.web.client;

import com.common.client.data.ChartStatisticInfo;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketBySubCustomer;

import java.util.ArrayList;

public interface PortletService extends RemoteService {
	ArrayList<ChartStatisticInfo> getCharInfo(String tId);
	ArrayList<TicketByStatus> getTicketByStatus(long groupId, long technician);
	ArrayList<TicketByGroup> getTicketByGroup(long status, long technician);
	/**
	 * This overloads the two-argument getTicketByStatus with a single String period.
	 */
	ArrayList<TicketByStatus> getTicketByStatus(String period);
	ArrayList<TicketBySubCustomer> getTicketBySubCategories();
}
