package com.fenbetix.protocol.snmp;

/**
 * NULL, tag 5: the value of a varbind in a request.
 */
public class SnmpNull implements SnmpDataType
{
    public int getType()
    {
        return 0x05;
    }

    public SnmpDataType copy()
    {
        return new SnmpNull();
    }

    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeTagged(getType(), new byte[0]);
        return encoder.getLength();
    }

    public String toString()
    {
        return "NULL";
    }
}
