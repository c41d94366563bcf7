/*
 * String-keyed cache in which each entry expires a given number of milliseconds after it was
 * stored. Every put and get first calls flush, which purges expired entries, so the map never
 * returns stale values. All map access is synchronized on the cache instance.
 */
package com.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TimedCache<T>
{
    private HashMap<String, TimedObject<T>> map = new HashMap<String, TimedObject<T>>();

    /**
     * Life is in milliseconds; storing under an existing key replaces the entry and restarts its
     * lifetime.
     */
    public void put(String key, T o, long life)
    {
        TimedObject<T> timedObject = new TimedObject<T>(o, life);
        put(key, timedObject);
    }

    private synchronized void put(String key, TimedObject<T> value)
    {
        flush();
        map.put(key, value);
    }

    /**
     * Returns null for a missing key, an expired entry or a stored null alike.
     */
    public synchronized T get(String key)
    {
        // get is synchronized, so map.get cannot race with a put on another thread.
        flush();
        TimedObject<T> timedObject = map.get(key);
        if (timedObject != null)
            return timedObject.getObject();

        return null;
    }

    public synchronized void flush()
    {
        Set<Map.Entry<String, TimedObject<T>>> set = map.entrySet();
        ArrayList<String> toRemove = null;
        // Keys are collected first because removing from a HashMap while iterating its entry set
        // throws ConcurrentModificationException.
        for (Map.Entry<String, TimedObject<T>> entry : set)
        {
            if (entry.getValue().isExpired())
            {
                // The list is created only when at least one entry has expired.
                if (toRemove == null)
                    toRemove = new ArrayList<String>();
                toRemove.add(entry.getKey());
            }
        }
        if (toRemove != null)
        {
            for (String key : toRemove)
            {
                map.remove(key);
            }
        }
    }

    private static class TimedObject<T>
    {
        private long timeStamp;
        private T object;
        private long life;

        public TimedObject(T o, long life)
        {
            refresh();
            object = o;
            this.life = life;
        }

        public void refresh()
        {
            timeStamp = System.currentTimeMillis();
        }

        /**
         * Expiry is strict: with life 5000 stored at t=0, the entry is still live at t=5000 and
         * expired at t=5001; a negative life expires at once.
         */
        public boolean isExpired()
        {
            return System.currentTimeMillis() - timeStamp > life;
        }

        public T getObject()
        {
            return object;
        }
    }
}
