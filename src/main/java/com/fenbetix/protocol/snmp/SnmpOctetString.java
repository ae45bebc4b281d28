package com.fenbetix.protocol.snmp;

import java.nio.charset.StandardCharsets;

/**
 * OCTET STRING, tag 4. Bytes and chars map one to one (ISO-8859-1), so toString and getBytes
 * undo each other.
 */
public class SnmpOctetString implements SnmpDataType
{
    byte[] value = new byte[0];

    public SnmpOctetString()
    {
    }

    public SnmpOctetString(byte[] value)
    {
        this.value = value;
    }

    public SnmpOctetString(String value)
    {
        this(getBytes(value));
    }

    /** The octets of s, one per char; null gives none. */
    public static byte[] getBytes(String s)
    {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] getValue()
    {
        return value;
    }

    public void setValue(byte[] value)
    {
        this.value = value;
    }

    public int getType()
    {
        return 0x04;
    }

    public SnmpDataType copy()
    {
        return new SnmpOctetString((byte[]) value.clone());
    }

    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeTagged(getType(), value);
        return encoder.getLength();
    }

    public String toString()
    {
        return new String(value, StandardCharsets.ISO_8859_1);
    }
}
