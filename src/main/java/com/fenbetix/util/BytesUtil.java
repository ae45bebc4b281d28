package com.fenbetix.util;

import java.nio.charset.StandardCharsets;

/**
 * String and byte helpers. Bytes and chars map one to one (ISO-8859-1).
 */
public final class BytesUtil
{
    private BytesUtil()
    {
    }

    /** A copy of s, or null for null. */
    public static String cloneString(String s)
    {
        return s == null ? null : new String(s);
    }

    public static String byteToString(byte[] b)
    {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** True when s is not empty and holds only the digits 0 to 9. */
    public static boolean isDigit(String s)
    {
        if (s == null || s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }
}
