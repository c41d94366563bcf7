package com.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The e-mail de-duplication rule: an object is known while its time lasts, then forgotten.
 */
public class TimebasedCacheTest
{
    @Test
    public void entriesExpireAfterTheirLife() throws Exception
    {
        TimebasedCache cache = new TimebasedCache(300);
        cache.add(new TimebasedCacheObject(new String("mail-1")), 300);
        assertTrue(cache.contains(new TimebasedCacheObject("mail-1")));
        assertFalse(cache.contains(new TimebasedCacheObject("mail-2")));
        Thread.sleep(450);
        cache.removeExpiredObjects(300);
        assertFalse(cache.contains(new TimebasedCacheObject("mail-1")));
    }
}
