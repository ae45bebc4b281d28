package com.fenbetix.protocol.snmp;

/**
 * Thrown when received data cannot be decoded or checked. The optional error code tells the cause
 * (1001 unknown user, 1002 authentication failed, 1003 out of time window, 1004 unknown engine,
 * 1005 unknown security model); 0 when none is given.
 */
public class SnmpDecodingException extends Exception
{
    private final int errorCode;

    public SnmpDecodingException(String message)
    {
        this(message, 0);
    }

    public SnmpDecodingException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
