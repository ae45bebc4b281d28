/*
 * Holds pending requests keyed by int ID behind one lock: each call boxes the key and locks the
 * instance, so put, get and remove never interleave.
 */
package com.fenbetix.util;

import java.util.HashMap;

/**
 * A thread-safe map from request IDs to pending requests.
 */
public class RequestMap
{
    private final HashMap map = new HashMap();

    public synchronized Object put(int key, Object value)
    {
        return map.put(Integer.valueOf(key), value);
    }

    public synchronized Object get(int key)
    {
        return map.get(Integer.valueOf(key));
    }

    public synchronized Object remove(int key)
    {
        return map.remove(Integer.valueOf(key));
    }
}
