package com.fenbetix.protocol.snmp;

/**
 * An InformRequest PDU (0xA6), which the receiver answers with a Response.
 */
public class SnmpInform extends SnmpV2Notification
{
    SnmpInform()
    {
        super(0xA6);
    }

    /**
     * @param sysUpTime the sender's sysUpTime, in hundredths of a second
     * @param trapOID the notification's OID, sent as snmpTrapOID.0
     * @param values further bindings, copied after those two
     */
    public SnmpInform(long sysUpTime, SnmpOID trapOID, SnmpVarBind[] values)
    {
        super(0xA6, sysUpTime, trapOID, values);
    }

    public int getType()
    {
        return -90;
    }
}
