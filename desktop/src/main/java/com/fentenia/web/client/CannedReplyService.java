/*
 * GWT RPC contract for listing, adding and deleting canned replies; add returns the stored reply
 * and delete returns a text result.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.CannedReply;

import java.util.ArrayList;

public interface CannedReplyService extends RemoteService {

	public ArrayList<CannedReply> getCannedReplies();

	public CannedReply addCannedReply(CannedReply cannedReply);

	public String deleteCannedReply(CannedReply cannedReply);

}
