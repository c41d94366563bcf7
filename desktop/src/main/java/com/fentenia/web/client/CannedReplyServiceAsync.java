/*
 * Callback form of the canned reply service that GWT pairs with it, where each result arrives
 * through an AsyncCallback instead of a return value.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.CannedReply;

import java.util.ArrayList;

public interface CannedReplyServiceAsync {

	void getCannedReplies(AsyncCallback<ArrayList<CannedReply>> callback);

	void addCannedReply(CannedReply cannedReply, AsyncCallback<CannedReply> callback);

	void deleteCannedReply(CannedReply cannedReply, AsyncCallback<String> callback);

}
