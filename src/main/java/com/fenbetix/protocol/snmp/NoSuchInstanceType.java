package com.fenbetix.protocol.snmp;

/**
 * The noSuchInstance exception value of an SNMPv2 response, tag 0x81, empty contents.
 */
class NoSuchInstanceType extends SnmpNull
{
    public int getType()
    {
        return 0x81;
    }

    /** The value holds no state, so it is shared. */
    public SnmpDataType copy()
    {
        return this;
    }

    public String toString()
    {
        return "noSuchInstance";
    }
}
