/*
 * Asynchronous counterpart used by the client, delivering the Response through the callback.
 */
package com.allarel.web.client;

import com.allarel.web.common.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface WinEventServiceAsync
{
	void getEvents( WinEventLoadConfig config, AsyncCallback<Response> callback );
}
