package com.common.utils;

/**
 * A set of objects that each stay for a given time, kept in a TimedCache under the object's hash
 * code. Two different objects with the same hash code replace each other; contains compares with
 * equals, so it never reports an object it was not given.
 */
public class TimebasedCache
{
    private TimedCache<TimebasedCacheObject> _cache = new TimedCache<TimebasedCacheObject>();

    /**
     * @param window the time window of the caller; each entry carries the life given to add
     */
    public TimebasedCache(long window)
    {
    }

    /**
     * @param life milliseconds the entry stays
     */
    public synchronized void add(TimebasedCacheObject o, long life)
    {
        _cache.put(o.getKey(), o, life);
    }

    public synchronized boolean contains(TimebasedCacheObject o)
    {
        return o.equals(_cache.get(o.getKey()));
    }

    /**
     * Drops the entries whose lifetime is over. Each entry keeps the lifetime it was added with,
     * so maxAge only matters for the entries added with it.
     */
    public synchronized void removeExpiredObjects(long maxAge)
    {
        _cache.flush();
    }
}
