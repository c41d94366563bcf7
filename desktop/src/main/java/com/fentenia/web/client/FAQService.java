/*
 * GWT RPC contract for FAQs: paged listing as client-side models, plus adding, fetching and
 * deleting single FAQs by id.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.FAQ;
import com.fentenia.web.client.data.ModelFAQ;

public interface FAQService extends RemoteService {

	public PagingLoadResult<ModelFAQ> getFAQs(
			PagingLoadConfig config);
	
	public FAQ addFAQ(FAQ faq);
	
	/**
	 * Deletion takes only the id and reports its result as text.
	 */
	public String deleteFAQ(long id);
	
	public FAQ getFAQ(long id);
	
	
}
