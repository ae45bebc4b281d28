package com.fenbetix.protocol.snmp;

/**
 * The noSuchObject exception value of an SNMPv2 response, tag 0x80, empty contents.
 */
class NoSuchObjectType extends SnmpNull
{
    public int getType()
    {
        return 0x80;
    }

    /** The value holds no state, so it is shared. */
    public SnmpDataType copy()
    {
        return this;
    }

    public String toString()
    {
        return "noSuchObject";
    }
}
