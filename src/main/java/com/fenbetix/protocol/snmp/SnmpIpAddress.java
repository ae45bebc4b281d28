/*
 * IPv4 address kept as the octets of SnmpOctetString and built from bytes or a dotted string. The
 * parent's encode writes it with the tag from getType, 0x40.
 */
package com.fenbetix.protocol.snmp;

/**
 * IpAddress, tag 0x40: four octets, shown as a dotted quad.
 */
public class SnmpIpAddress extends SnmpOctetString
{
    public SnmpIpAddress()
    {
        super(new byte[4]);
    }

    public SnmpIpAddress(byte[] value)
    {
        super(value);
    }

    /** From a dotted quad such as "192.168.0.1". */
    public SnmpIpAddress(String dotted)
    {
        super(new byte[4]);
        // Exactly four dot-separated parts are required; each is parsed as a decimal int and cast
        // to a byte.
        String[] parts = dotted.trim().split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
        for (int i = 0; i < 4; i++)
            value[i] = (byte) Integer.parseInt(parts[i]);
    }

    public int getType()
    {
        return 0x40;
    }

    public SnmpDataType copy()
    {
        // Clones the octets so the copy shares no array with this one.
        return new SnmpIpAddress((byte[]) value.clone());
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++)
            sb.append(i == 0 ? "" : ".").append(value[i] & 0xff);
        return sb.toString();
    }
}
