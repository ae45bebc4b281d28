package com.fenbetix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named numbers of a MIB syntax (an enumerated INTEGER or BITS): number to label.
 */
public class Syntax
{
    private final Map<String, String> labels = new LinkedHashMap<String, String>();

    /** The label of the number, e.g. "up" for "1"; null when the number has none. */
    public String get(String number)
    {
        return labels.get(number);
    }

    void put(String number, String label)
    {
        labels.put(number, label);
    }
}
