package com.fenbetix.util;

import java.util.Arrays;

/**
 * Byte array comparison and copying.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    /** True when both are null, or both hold the same octets. */
    public static boolean compareArray(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /** True when a[aOff..aOff+aLen) and b[bOff..bOff+bLen) hold the same octets. */
    public static boolean compareArray(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen)
    {
        if (aLen != bLen)
            return false;
        for (int i = 0; i < aLen; i++)
        {
            if (a[aOff + i] != b[bOff + i])
                return false;
        }
        return true;
    }

    public static byte[] cloneArray(byte[] a)
    {
        return a == null ? null : (byte[]) a.clone();
    }
}
