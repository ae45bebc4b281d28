/*
 * Counter32 value: SnmpUInt stores and encodes the number, and this subclass supplies tag 0x41 and
 * a copy of its own class.
 */
package com.fenbetix.protocol.snmp;

/**
 * Counter32, tag 0x41.
 */
public class SnmpCounter32 extends SnmpUInt
{
    public SnmpCounter32()
    {
    }

    public SnmpCounter32(long value)
    {
        super(value);
    }

    public int getType()
    {
        return 0x41;
    }

    public SnmpDataType copy()
    {
        return new SnmpCounter32(value);
    }
}
