package com.fenbetix.protocol.snmp;

/**
 * TimeTicks, in hundredths of a second, tag 0x43.
 */
public class SnmpTimeTicks extends SnmpUInt
{
    public SnmpTimeTicks()
    {
    }

    public SnmpTimeTicks(long value)
    {
        super(value);
    }

    public int getType()
    {
        return 0x43;
    }

    public SnmpDataType copy()
    {
        return new SnmpTimeTicks(value);
    }
}
