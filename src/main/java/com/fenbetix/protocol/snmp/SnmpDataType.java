package com.fenbetix.protocol.snmp;

/**
 * A value that can stand in a varbind or a message: it knows its BER tag and encodes itself.
 */
public interface SnmpDataType
{
    /** The BER tag as an unsigned number, e.g. 2 for INTEGER; PDUs and traps give their own codes. */
    int getType();

    /** A copy that shares nothing mutable with this value. */
    SnmpDataType copy();

    /** Writes this value, its tag included; returns the encoder's length after it. */
    int encode(PduEncoder encoder) throws SnmpEncodingException;
}
