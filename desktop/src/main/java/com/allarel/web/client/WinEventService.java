/*
 * Synchronous RPC contract returning a Response with the events matching the load config.
 */
package com.allarel.web.client;

import com.allarel.web.common.Response;
import com.google.gwt.user.client.rpc.RemoteService;

public interface WinEventService extends RemoteService
{
	Response getEvents( WinEventLoadConfig config );
}
