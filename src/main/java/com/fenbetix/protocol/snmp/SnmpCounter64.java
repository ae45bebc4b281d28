package com.fenbetix.protocol.snmp;

import java.math.BigInteger;

/**
 * Counter64, tag 0x46: an unsigned 64-bit value.
 */
public class SnmpCounter64 implements SnmpDataType
{
    BigInteger value = BigInteger.ZERO;

    public SnmpCounter64()
    {
    }

    public SnmpCounter64(BigInteger value)
    {
        this.value = value;
    }

    public BigInteger getValue()
    {
        return value;
    }

    public void setValue(BigInteger value)
    {
        this.value = value;
    }

    public int getType()
    {
        return 0x46;
    }

    public SnmpDataType copy()
    {
        return new SnmpCounter64(value);
    }

    /** A value with its high bit set gets a leading 0 octet, as toByteArray of a positive number does. */
    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeTagged(0x46, value.toByteArray());
        return encoder.getLength();
    }

    public String toString()
    {
        return value.toString();
    }
}
