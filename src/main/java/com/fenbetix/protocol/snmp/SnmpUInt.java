package com.fenbetix.protocol.snmp;

/**
 * An unsigned 32-bit value, 0 to 4294967295. By itself it is an Unsigned32, which shares
 * Gauge32's tag 0x42; the subclasses give their own tags.
 */
public class SnmpUInt implements SnmpDataType
{
    long value;

    public SnmpUInt()
    {
    }

    public SnmpUInt(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public int getType()
    {
        return 0x42;
    }

    public SnmpDataType copy()
    {
        return new SnmpUInt(value);
    }

    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeUnsigned(getType(), value);
        return encoder.getLength();
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
