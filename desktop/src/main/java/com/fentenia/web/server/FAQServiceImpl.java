/*
 * Serves FAQs for the logged-in user's customer. getFAQs returns one page of FAQs and wraps each
 * FAQ in a ModelFAQ for the client. The page comes from the FAQ DAO when the paging properties
 * carry no search condition, and from a Lucene keyword search otherwise. luceneSearch fetches each
 * hit through getFAQ, so every hit repeats the user lookup and the DAO call. Deletion is refused
 * for end users, while adding and fetching only need a logged-in user.
 */
package com.fentenia.web.server;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.Indexer;
import com.fentenia.web.client.FAQService;
import com.fentenia.web.client.data.ModelFAQ;
import com.fentenia.web.common.CommonConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;

public class FAQServiceImpl extends RemoteServiceBase implements FAQService
{

	@Override
	public PagingLoadResult<ModelFAQ> getFAQs(
			PagingLoadConfig pagingLoadConfig)
	{
		User user = getUser();
		if(user == null)
			return null;
		List<ModelFAQ> mdFAQs = new ArrayList<ModelFAQ>();
		// The client's offset and limit are copied into a SimplePagingConfig for the DAO path; the
		// Lucene path reads them from the original config.
		int start = pagingLoadConfig.getOffset();
		int limit = pagingLoadConfig.getLimit();
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(limit);
		config.setOffset(start);
		
		Map<String, Object> props = pagingLoadConfig.getProperties();
		FAQSearchCondition condition = null;
		if(props != null)
		{
			condition = (FAQSearchCondition)props.get(CommonConstant.TICKET_SEARCH_CONDITION);
		}
		
		List<FAQ> faqs = new ArrayList<FAQ>();
		long customerID = getCustomerID(user);
		// End users get an extra enduser=true parameter; it applies only on the DAO path, while
		// the search receives the user object itself.
		if(user.getRole() == User.ROLE_ENDUSER)//end user
			config.addParameter("enduser", "true");
		
		int total = -1;
		// The DAO both fills faqs and returns the total count; condition is always null on this
		// branch.
		if(condition == null)
			total = DaoManager.getInstance().getFAQDao(customerID).getFAQs(config, faqs, condition);
		else
		{
			// lucene search
			total = luceneSearch(pagingLoadConfig, faqs, user, condition.getKeyword());
		}
		if(faqs != null && faqs.size() > 0)
		{
			for (FAQ t : faqs) {
				ModelFAQ mdFAQ = new ModelFAQ();
				mdFAQ.setFAQ(t);
				mdFAQs.add(mdFAQ);
			}
		}
		// total is -1 if the search failed.
		return new BasePagingLoadResult<ModelFAQ>(mdFAQs, start, total);
	}
	
	private int luceneSearch(PagingLoadConfig config,
			List<FAQ> faqs, User user, String keyword)
	{
		int start = config.getOffset();
		int max = config.getLimit();
		IndexSearcher searcher = null;
		try 
		{
			// A new searcher is opened for each call and closed in the finally block.
			searcher = Indexer.getFaqIndexer(getCustomerIDFromSession()).createSearcher();
			TopScoreDocCollector topCollector = Indexer.FaqIndexer.search(searcher, user, keyword);
			// topDocs(start, max) returns just the requested window of ranked hits: with offset
			// 20, limit 10 and 35 hits it yields hits 20 to 29, and getTotalHits below gives 35.
			ScoreDoc[] docs = topCollector.topDocs(start, max).scoreDocs;
			for (ScoreDoc scoreDoc : docs) 
			{
				Document doc = searcher.doc(scoreDoc.doc);
				// A missing or non-numeric id field throws NumberFormatException, which the catch
				// below turns into a -1 result, leaving faqs holding only the FAQs added so far.
				long id = Long.parseLong(doc.get("id"));
				FAQ t = getFAQ(id);
				// Hits for which getFAQ returns null are skipped, so a page can hold fewer than
				// max entries while the total still counts them.
				if (t != null) 
				{
					faqs.add(t);
				}
			}
			return topCollector.getTotalHits();
		} 
		catch (IOException e) 
		{
			_logger.error("lucene search io", e);
		}
		catch(Exception e1)
		{
			_logger.error("lucene search", e1);
		}
		finally
		{
			if(searcher != null)
			{
				try {
					searcher.close();
				} catch (IOException e) {
					_logger.error("", e);
				}
			}
		}
		return -1;
	}

	@Override
	public FAQ addFAQ(FAQ faq)
	{
		if(faq == null)
			return null;
		User user = getUser();
		if(user == null)
			return null;
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getFAQDao(customerID).addFAQ(faq);
	}

	@Override
	public String deleteFAQ(long faqID)
	{
		// end user can't delete a faq
		User user = getUser();
		if(user == null || user.getRole() == User.ROLE_ENDUSER)//end user
			return CommonConstant.FAILED;
		long customerID = getCustomerID(user);
		boolean result = DaoManager.getInstance().getFAQDao(customerID).deleteFAQ(faqID);
		if(result)
			return CommonConstant.SUCCEED;
		else
			return CommonConstant.FAILED;
	}

	@Override
	public FAQ getFAQ(long id)
	{
		User user = getUser();
		if(user == null)
			return null;
		long customerID = getCustomerID(user);
		return DaoManager.getInstance().getFAQDao(customerID).getFAQ(id);
	}

}
