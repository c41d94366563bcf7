/*
 * Asynchronous counterpart of ComputerSelectorService, as GWT RPC requires: each method mirrors a
 * synchronous one, returns nothing and delivers its result through the callback.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface ComputerSelectorServiceAsync
{
	public void getComputers(PagingLoadConfig loadConfig,
	      AsyncCallback<PagingLoadResult<ComputerSelectorModel>> callback);

	public void getFilterParams(String filterType,
	      AsyncCallback<List<String>> callback);

}
