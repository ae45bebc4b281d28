package com.fenbetix.protocol.snmp;

/**
 * An SNMPv2-Trap PDU (0xA7).
 */
public class SnmpTrap extends SnmpV2Notification
{
    /** The version it is sent with; SnmpTrapSender sets 3 for a v3 trap. */
    int snmpVersion = 1;

    public SnmpTrap()
    {
        super(0xA7);
    }

    public int getType()
    {
        return -89;
    }
}
