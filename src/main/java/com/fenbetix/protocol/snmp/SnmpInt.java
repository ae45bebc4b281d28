/*
 * Signed 32-bit INTEGER that the encoder writes with tag 2; the value starts at 0 and toString
 * gives it in signed decimal.
 */
package com.fenbetix.protocol.snmp;

/**
 * INTEGER (Integer32), tag 2.
 */
public class SnmpInt implements SnmpDataType
{
    int value;

    public SnmpInt()
    {
    }

    public SnmpInt(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int getType()
    {
        return 0x02;
    }

    public SnmpDataType copy()
    {
        return new SnmpInt(value);
    }

    /**
     * Returns the encoder's total length after writing, not the size of this value alone.
     */
    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeInt(value);
        return encoder.getLength();
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
