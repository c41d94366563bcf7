/*
 * Empty GWT RPC contract for the dashboard, with no calls yet.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface DashboardService extends RemoteService {

}
