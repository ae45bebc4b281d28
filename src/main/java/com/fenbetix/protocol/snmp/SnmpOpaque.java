package com.fenbetix.protocol.snmp;

/**
 * Opaque, tag 0x44 on the wire. getType() stays 4, that of the octet string it is, so a table
 * column of Opaque values is read as octets.
 */
public class SnmpOpaque extends SnmpOctetString
{
    public SnmpOpaque()
    {
    }

    public SnmpOpaque(byte[] value)
    {
        super(value);
    }

    public SnmpDataType copy()
    {
        return new SnmpOpaque((byte[]) value.clone());
    }

    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        encoder.encodeTagged(0x44, value);
        return encoder.getLength();
    }

    /** The octets in hex, space separated: "9f 78 04". */
    public String toHexString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++)
            sb.append(i == 0 ? "" : " ").append(String.format("%02x", value[i] & 0xff));
        return sb.toString();
    }
}
