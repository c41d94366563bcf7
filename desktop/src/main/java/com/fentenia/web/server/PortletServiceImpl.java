/*
 * Serves dashboard chart data for the session user's customer. getCharInfo hands out a chart list
 * held in the HTTP session under the portlet type and then removes it, so each stored list is
 * returned once. Three of the other queries resolve the user, return null without one, and
 * otherwise pass their arguments to that customer's dashboard DAO.
 */
package com.fentenia.web.server;

import com.common.client.data.ChartStatisticInfo;
import com.fentenia.data.TicketByGroup;
import com.fentenia.data.TicketByStatus;
import com.fentenia.data.TicketBySubCustomer;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.PortletService;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class PortletServiceImpl extends RemoteServiceBase implements PortletService {

	public 	ArrayList<ChartStatisticInfo> getCharInfo(String portletType){
		User user = getUser();
		if (user == null) {
			return null;
		}
		
		// getSession(false) never creates a session; when none exists there is nothing to read.
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session == null) {
			return null;
		}
		
		// A missing attribute yields null. Because the attribute is removed right after reading, a
		// second call for the same type returns null until a list is stored again.
		ArrayList<ChartStatisticInfo> infoList = (ArrayList<ChartStatisticInfo>)session.getAttribute(portletType);
		session.removeAttribute(portletType);

		return infoList;
	}
	
	public ArrayList<TicketByStatus> getTicketByStatus(long startTime,
			long endTime) {
		return null;
	}

	@Override
	public ArrayList<TicketByGroup> getTicketByGroup(long startTime,
			long endTime) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		
		long customerID = getCustomerID(user);
		
		return DaoManager.getInstance().getDashboardDao(customerID).getTicketByGroup(startTime, endTime);
	}

	@Override
	public ArrayList<TicketByStatus> getTicketByStatus(String condition) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		
		long customerID = getCustomerID(user);
		
		return DaoManager.getInstance().getDashboardDao(customerID).getTicketByStatus(condition, user);
	}

	@Override
	public ArrayList<TicketBySubCustomer> getTicketBySubCategories() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		
		long customerID = getCustomerID(user);
		
		return DaoManager.getInstance().getDashboardDao(customerID).getTicketBySubCategories(user);
	}
}
