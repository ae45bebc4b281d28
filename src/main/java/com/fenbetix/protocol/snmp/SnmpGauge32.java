/*
 * Gauge32 value: SnmpUInt stores and encodes the number, and this class gives tag 0x42 and copies
 * as Gauge32.
 */
package com.fenbetix.protocol.snmp;

/**
 * Gauge32, tag 0x42.
 */
public class SnmpGauge32 extends SnmpUInt
{
    public SnmpGauge32()
    {
    }

    public SnmpGauge32(long value)
    {
        super(value);
    }

    public int getType()
    {
        return 0x42;
    }

    public SnmpDataType copy()
    {
        return new SnmpGauge32(value);
    }
}
