package com.fenbetix.protocol.snmp;

/**
 * The endOfMibView exception value of an SNMPv2 response, tag 0x82, empty contents.
 */
class EndOfMibViewType extends SnmpNull
{
    public int getType()
    {
        return 0x82;
    }

    /** The value holds no state, so it is shared. */
    public SnmpDataType copy()
    {
        return this;
    }

    public String toString()
    {
        return "endOfMibView";
    }
}
