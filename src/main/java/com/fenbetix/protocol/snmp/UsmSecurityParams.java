package com.fenbetix.protocol.snmp;

import com.fenbetix.util.BytesUtil;

import java.io.Serializable;

/**
 * The msgSecurityParameters of an SNMPv3 message under the User-based Security Model (RFC 3414
 * section 2.4): an OCTET STRING holding the BER SEQUENCE of engine ID, boots, time, user name,
 * authentication and privacy parameters.
 */
class UsmSecurityParams implements Serializable {

    byte[] authoritativeEngineID = new byte[0];
    int engineBoots;
    int engineTime;
    String userName = "";
    byte[] authenticationParameters = new byte[0];
    byte[] privacyParameters = new byte[0];

    void encode(PduEncoder pe) throws SnmpEncodingException {
        pe.begin(0x04); // the OCTET STRING that holds the SEQUENCE
        pe.beginSequence();
        pe.encodeOctets(authoritativeEngineID);
        pe.encodeInt(engineBoots);
        pe.encodeInt(engineTime);
        // the same charset that SnmpV3Message.decodeSecurityParams reads the name with
        pe.encodeOctets(userName.getBytes());
        pe.encodeOctets(authenticationParameters);
        pe.encodeOctets(privacyParameters);
        pe.endSequence();
        pe.endSequence();
    }

    public String toString() {
        return "engineID=" + BytesUtil.byteToString(authoritativeEngineID) + ", engineBoots=" + engineBoots
                + ", engineTime=" + engineTime + ", userName=" + userName;
    }
}
