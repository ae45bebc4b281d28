package com.fenbetix.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Splits strings at a separator character.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    public static String[] parse(String s, char separator)
    {
        return parse(s, separator, false);
    }

    /**
     * Splits s at separator; empty parts are dropped, so "a..b" and ".a.b" both give {a, b}.
     * With trim set each part is trimmed, and a part left empty is dropped too.
     */
    public static String[] parse(String s, char separator, boolean trim)
    {
        ArrayList parts = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, String.valueOf(separator));
        while (st.hasMoreTokens())
        {
            String t = st.nextToken();
            if (trim)
                t = t.trim();
            if (t.length() > 0)
                parts.add(t);
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
