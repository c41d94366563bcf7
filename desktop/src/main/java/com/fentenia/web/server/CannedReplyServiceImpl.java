/*
 * Serves canned replies for the logged-in user's customer: each method reads the current user from
 * the request through getUser, derives the customer ID, and hands the work to the canned-reply DAO
 * that DaoManager returns for that customer.
 */
package com.fentenia.web.server;

import com.fentenia.data.CannedReply;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.CannedReplyService;
import com.fentenia.web.common.CommonConstant;

import java.util.ArrayList;

public class CannedReplyServiceImpl extends RemoteServiceBase implements CannedReplyService
{

	@Override
	public ArrayList<CannedReply> getCannedReplies()
	{
		User user = getUser();
		// With no logged-in user the method returns null rather than an empty list.
		if(user == null)
			return null;
		long customerID = getCustomerID(user);
		
		return DaoManager.getInstance().getCannedReplyDao(customerID).getCannedReplies(customerID);
	}

	@Override
	public CannedReply addCannedReply(CannedReply cannedReply)
	{
		User user = getUser();
		long customerID = getCustomerID(user);
		// Overwrites whatever customer ID the client set, so the reply is saved under the caller's
		// customer.
		cannedReply.setCustomerID(customerID);
		return DaoManager.getInstance().getCannedReplyDao(customerID).addCannedReply(cannedReply);
	}

	@Override
	public String deleteCannedReply(CannedReply cannedReply)
	{
		User user = getUser();
		if(user == null)
			return CommonConstant.FAILED;
		boolean succeed =  DaoManager.getInstance().getCannedReplyDao(user.getCustomerID()).deleteCannedReply(cannedReply);
		return succeed ? CommonConstant.SUCCEED : CommonConstant.FAILED;
	}

}
