package com.fenbetix.protocol.snmp;

/**
 * A decoding failure caused by SNMPv3 security: authentication, privacy or an unknown user.
 */
public class SnmpSecurityException extends SnmpDecodingException
{
    public SnmpSecurityException(String message)
    {
        super(message);
    }

    public SnmpSecurityException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
