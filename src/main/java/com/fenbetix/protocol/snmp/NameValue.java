package com.fenbetix.protocol.snmp;

/**
 * A translated OID name and its translated value.
 */
public class NameValue
{
    private final String name;

    private final String value;

    public NameValue(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
