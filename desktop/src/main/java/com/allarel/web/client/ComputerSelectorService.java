/*
 * Declares the GWT RPC service that returns paged computer lists and the value list offered for a
 * selector filter.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

public interface ComputerSelectorService extends RemoteService
{
	public PagingLoadResult<ComputerSelectorModel> getComputers(
	      PagingLoadConfig loadConfig );

	public List<String> getFilterParams( String value );
}
