/*
 * Async partner of the FAQ service that GWT pairs with it, where every result arrives through an
 * AsyncCallback.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.FAQ;
import com.fentenia.web.client.data.ModelFAQ;

public interface FAQServiceAsync {

	/**
	 * The paging config sets the offset and page size; the callback receives one page of ModelFAQ
	 * rows with the total count.
	 */
	void getFAQs(PagingLoadConfig config,
			AsyncCallback<PagingLoadResult<ModelFAQ>> callback);

	void addFAQ(FAQ faq, AsyncCallback<FAQ> callback);

	void deleteFAQ(long id, AsyncCallback<String> callback);

	void getFAQ(long id, AsyncCallback<FAQ> callback);

}
