package com.fenbetix.protocol.snmp;

import java.io.Serializable;

/**
 * The msgGlobalData of an SNMPv3 message (RFC 3412): message ID, maximum size, flags and security
 * model. The security level is the flags' auth (1) and priv (2) bits.
 */
class MsgHeader implements Serializable {

    int msgID;
    int msgMaxSize;
    byte securityLevel;
    boolean reportable;
    int securityModel;

    void encode(PduEncoder pe) throws SnmpEncodingException {
        int flags = securityLevel == 0 ? 0 : securityLevel == 1 ? 1 : 3;
        if (reportable) {
            flags |= 4;
        }
        pe.beginSequence();
        try {
            pe.encodeInt(msgID);
            pe.encodeInt(msgMaxSize);
            pe.encodeOctets(new byte[] { (byte) flags });
            pe.encodeInt(securityModel);
        } finally {
            pe.endSequence();
        }
    }

    public String toString() {
        return "msgID=" + msgID + ", msgMaxSize=" + msgMaxSize + ", securityLevel=" + securityLevel
                + ", reportable=" + reportable + ", securityModel=" + securityModel;
    }
}
