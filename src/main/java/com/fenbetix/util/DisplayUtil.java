package com.fenbetix.util;

/**
 * Makes octet strings safe to display.
 */
public final class DisplayUtil
{
    private DisplayUtil()
    {
    }

    /**
     * Returns a copy of b in which every octet that is not printable ASCII becomes '.'. With
     * keepLineBreaks set, tab, CR and LF are kept as well.
     */
    public static byte[] updateNonDisplayable(byte[] b, boolean keepLineBreaks)
    {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++)
        {
            byte c = b[i];
            boolean printable = c >= 0x20 && c < 0x7f;
            boolean lineBreak = c == '\t' || c == '\r' || c == '\n';
            out[i] = printable || (keepLineBreaks && lineBreak) ? c : (byte) '.';
        }
        return out;
    }
}
