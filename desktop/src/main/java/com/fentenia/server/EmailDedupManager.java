/*
 * Keeps one process-wide time-based cache of recorded emails, so callers can check emailExists and
 * record with addEmailObject.
 */
package com.fentenia.server;

import com.common.utils.TimebasedCache;
import com.common.utils.TimebasedCacheObject;

class EmailDedupManager {
	/**
	 * 900000, which is 15 minutes in milliseconds.
	 */
	private static final long CACHE_WINDOW = 15 * 60 * 1000; // remove emails that are 15 mins older than
	private static TimebasedCache _emailCache;
	static {
		_emailCache = new TimebasedCache(CACHE_WINDOW);
	}
	
	
	public static boolean emailExists(EmailObject eo) {
		_emailCache.removeExpiredObjects(CACHE_WINDOW);
		return _emailCache.contains(new TimebasedCacheObject(eo)) ;
	}
	
	public static void addEmailObject(EmailObject eo ) {
		_emailCache.add( new TimebasedCacheObject(eo), CACHE_WINDOW);
	}
	
}
