/*
 * Serves paged computer lists and filter values for the current customer's agents. getComputers
 * flattens the paging config into a parameter map, lets the agent DAO fill a list and report the
 * total count, and wraps both into a paging result.
 */
package com.allarel.web.server;

import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.server.DaoManager;
import com.allarel.web.client.ComputerSelectorModel;
import com.allarel.web.client.ComputerSelectorService;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComputerSelectorServiceImpl extends RemoteServiceBase implements ComputerSelectorService
{

	@Override
	public PagingLoadResult<ComputerSelectorModel> getComputers(PagingLoadConfig config)
	{
		// Prints the whole config as XML to standard output on every call.
		System.out.println("XML:::"+ObjectXMLConvertor.getInstance().toXML(config));
		Map<String, Object> params = new HashMap<String, Object>();
		// The config must be a BasePagingLoadConfig, or the cast throws ClassCastException; its
		// properties go in first, so offset and limit written next replace any keys of the same
		// name.
		params.putAll(((BasePagingLoadConfig)config).getProperties());
		// Offset and limit are stored as strings, so offset 20 becomes "20".
		params.put("offset", config.getOffset()+"");
		params.put("limit", config.getLimit()+"");
		List<ComputerSelectorModel> l = new ArrayList<ComputerSelectorModel>();
		// The DAO fills l with the current page and returns the total row count, which becomes the
		// result's total length.
		int rstLen = DaoManager.getInstance().getAgentDao(this.getCustomerID()).getComputers(params, l);
		return new BasePagingLoadResult<ComputerSelectorModel>(l, config.getOffset(), rstLen);
	}
	
	public List<String> getFilterParams(String filterType)
	{
		return DaoManager.getInstance().getAgentDao(this.getCustomerID()).getFilterParams(filterType);
	}

}
