package com.common.utils;

/**
 * Directory layout of the per-customer, per-user and per-ticket data. Every path starts with "/"
 * and has no trailing "/", so callers append it to a root and append "/" + name to it.
 * Where there are several levels, the upper levels are two-digit buckets taken from the low digits
 * of the id, so no directory gets too many entries: id 123456 at depth 3 gives "/56/34/123456".
 */
public class FilePath
{
    private static final int BUCKET = 100;

    /**
     * The id's own directory, one level: "/" + id.
     */
    public static String getBaseDirectory(long id)
    {
        return getBaseDirectory(id, 1);
    }

    /**
     * depth levels: depth - 1 bucket levels followed by the id itself.
     */
    public static String getBaseDirectory(long id, int depth)
    {
        return buckets(id, depth - 1) + "/" + id;
    }

    /**
     * The bucket directory that holds the files named after the id (e.g. "&lt;id&gt;.eml"): two
     * bucket levels, "/56/34" for 123456.
     */
    public static String getFileDirectory(long id)
    {
        return buckets(id, 2);
    }

    private static String buckets(long id, int levels)
    {
        StringBuilder path = new StringBuilder();
        long rest = Math.abs(id);
        for (int i = 0; i < levels; i++)
        {
            long bucket = rest % BUCKET;
            path.append(bucket < 10 ? "/0" : "/").append(bucket);
            rest /= BUCKET;
        }
        return path.toString();
    }
}
