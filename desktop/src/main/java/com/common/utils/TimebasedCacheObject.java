package com.common.utils;

/**
 * An entry of a TimebasedCache: two entries are equal when the objects they hold are equal.
 */
public class TimebasedCacheObject
{
    private Object _object;

    public TimebasedCacheObject(Object o)
    {
        _object = o;
    }

    /**
     * The key it is stored under in the cache (the object's hash code); equal objects give the
     * same key.
     */
    String getKey()
    {
        return String.valueOf(_object.hashCode());
    }

    @Override
    public int hashCode()
    {
        return _object.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TimebasedCacheObject && _object.equals(((TimebasedCacheObject) o)._object);
    }
}
