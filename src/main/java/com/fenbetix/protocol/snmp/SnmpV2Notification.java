package com.fenbetix.protocol.snmp;

import java.net.InetAddress;

/**
 * An SNMPv2 notification (trap or inform). Its first two bindings are sysUpTime.0 and
 * snmpTrapOID.0 (RFC 3416).
 */
public abstract class SnmpV2Notification extends SnmpPdu
{
    static final SnmpOID SYS_UP_TIME = new SnmpOID(".1.3.6.1.2.1.1.3.0");

    static final SnmpOID SNMP_TRAP_OID = new SnmpOID(".1.3.6.1.6.3.1.1.4.1.0");

    SnmpV2Notification(int command)
    {
        super(command);
    }

    /** sysUpTime.0 and snmpTrapOID.0 first, then a copy of each of values (which may be null). */
    SnmpV2Notification(int command, long sysUpTime, SnmpOID trapOID, SnmpVarBind[] values)
    {
        super(command);
        addVarBind(new SnmpVarBind(new SnmpOID(SYS_UP_TIME), new SnmpTimeTicks(sysUpTime)));
        addVarBind(new SnmpVarBind(new SnmpOID(SNMP_TRAP_OID), new SnmpOID(trapOID)));
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
                addVarBind(new SnmpVarBind(values[i]));
        }
    }

    /** Records the address the notification came from. */
    public void setIpAddress(InetAddress address)
    {
        setSourceAddress(address.getHostAddress());
    }
}
