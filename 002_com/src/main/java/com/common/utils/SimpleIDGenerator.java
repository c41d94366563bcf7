package com.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids from the clock: the current time in milliseconds, or one more than the last id if
 * that is not larger. The last id is shared by all instances of the JVM, so separate generators
 * never give the same id.
 */
public class SimpleIDGenerator
{
    private static final AtomicLong _lastID = new AtomicLong();

    public long nextID()
    {
        while (true)
        {
            long last = _lastID.get();
            long next = Math.max(System.currentTimeMillis(), last + 1);
            if (_lastID.compareAndSet(last, next))
            {
                return next;
            }
        }
    }
}
