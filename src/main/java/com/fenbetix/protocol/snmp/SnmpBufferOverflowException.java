package com.fenbetix.protocol.snmp;

/**
 * Thrown when an encoded message does not fit the encoder's buffer.
 */
public class SnmpBufferOverflowException extends SnmpEncodingException
{
    public SnmpBufferOverflowException(String message)
    {
        super(message);
    }
}
