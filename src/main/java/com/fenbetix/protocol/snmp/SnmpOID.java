package com.fenbetix.protocol.snmp;

import java.util.Arrays;

/**
 * OBJECT IDENTIFIER, tag 6: a list of arcs, each an unsigned 32-bit number, shown with a leading
 * dot, ".1.3.6.1.2.1.1.1.0".
 */
public class SnmpOID implements SnmpDataType, Comparable<SnmpOID>
{
    private int[] arcs;

    public SnmpOID()
    {
        arcs = new int[0];
    }

    public SnmpOID(int[] arcs)
    {
        setValue(arcs);
    }

    /** From dotted arcs, "1.3.6.1" or ".1.3.6.1". */
    public SnmpOID(String dotted)
    {
        arcs = parse(dotted);
    }

    public SnmpOID(SnmpOID src)
    {
        arcs = (int[]) src.arcs.clone();
    }

    /** A copy of the arcs. */
    public int[] getValue()
    {
        return (int[]) arcs.clone();
    }

    public void setValue(int[] arcs)
    {
        this.arcs = (int[]) arcs.clone();
    }

    public int getLength()
    {
        return arcs.length;
    }

    /** Adds the arcs of "5", "5.6" or ".5.6" at the end, in place. */
    public SnmpOID append(String dotted)
    {
        int[] more = parse(dotted);
        int[] a = Arrays.copyOf(arcs, arcs.length + more.length);
        System.arraycopy(more, 0, a, arcs.length, more.length);
        arcs = a;
        return this;
    }

    /** True when the last arcs are those of dotted, e.g. ".0". */
    public boolean endsWith(String dotted)
    {
        int[] tail = parse(dotted);
        int from = arcs.length - tail.length;
        if (from < 0)
            return false;
        for (int i = 0; i < tail.length; i++)
        {
            if (arcs[from + i] != tail[i])
                return false;
        }
        return true;
    }

    /** The arcs from index from up to, not including, index to. */
    public SnmpOID suboid(int from, int to)
    {
        return new SnmpOID(Arrays.copyOfRange(arcs, from, to));
    }

    public boolean startsWith(SnmpOID prefix)
    {
        if (prefix.arcs.length > arcs.length)
            return false;
        for (int i = 0; i < prefix.arcs.length; i++)
        {
            if (arcs[i] != prefix.arcs[i])
                return false;
        }
        return true;
    }

    /** Arc by arc, as unsigned numbers; on a common prefix the shorter comes first. */
    public int compareTo(SnmpOID o)
    {
        int n = Math.min(arcs.length, o.arcs.length);
        for (int i = 0; i < n; i++)
        {
            long a = arcs[i] & 0xffffffffL;
            long b = o.arcs[i] & 0xffffffffL;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return arcs.length - o.arcs.length;
    }

    public boolean equals(Object o)
    {
        return o instanceof SnmpOID && Arrays.equals(arcs, ((SnmpOID) o).arcs);
    }

    public int hashCode()
    {
        return Arrays.hashCode(arcs);
    }

    public int getType()
    {
        return 0x06;
    }

    public SnmpDataType copy()
    {
        return new SnmpOID(this);
    }

    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeOid(arcs);
        return encoder.getLength();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arcs.length; i++)
            sb.append('.').append(arcs[i] & 0xffffffffL);
        return sb.toString();
    }

    private static int[] parse(String dotted)
    {
        String s = dotted.trim();
        if (s.startsWith("."))
            s = s.substring(1);
        if (s.length() == 0)
            return new int[0];
        String[] parts = s.split("\\.", -1);
        int[] a = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            long v = Long.parseLong(parts[i]);
            if (v < 0 || v > 0xffffffffL)
                throw new NumberFormatException("Arc out of range: " + parts[i]);
            a[i] = (int) v;
        }
        return a;
    }
}
