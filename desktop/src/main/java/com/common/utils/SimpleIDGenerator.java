package com.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique 16-digit ids from the clock (the form the mail engine recognises in a ticket subject):
 * the current time in milliseconds times 1000, or one more than the last id if that is not larger. The last id is shared by all instances of the JVM, so separate generators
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
            long next = Math.max(System.currentTimeMillis() * 1000, last + 1);
            if (_lastID.compareAndSet(last, next))
            {
                return next;
            }
        }
    }
}
