package com.fenbetix.protocol.snmp;

/**
 * BITS: named bits carried in octets, bit 0 being the high bit of the first octet. Tag 3 (BIT
 * STRING), the tag the decoder reads it from.
 */
public class SnmpBits extends SnmpOctetString
{
    public SnmpBits()
    {
    }

    public SnmpBits(byte[] value)
    {
        super(value);
    }

    public int getType()
    {
        return 0x03;
    }

    public SnmpDataType copy()
    {
        return new SnmpBits((byte[]) value.clone());
    }

    /** The numbers of the set bits: "{1,3}" for the octet 0x50, "{}" for none. */
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < value.length * 8; i++)
        {
            if ((value[i / 8] & (0x80 >> (i % 8))) != 0)
                sb.append(sb.length() > 1 ? "," : "").append(i);
        }
        return sb.append('}').toString();
    }
}
