package com.fenbetix.protocol.snmp;

/**
 * A variable binding: an OID and its value. A new binding holds an empty OID and NULL, never
 * null.
 */
public class SnmpVarBind
{
    SnmpOID _name;

    SnmpDataType _value;

    public SnmpVarBind()
    {
        this(new SnmpOID());
    }

    /** A binding with a NULL value, as a request carries it. */
    public SnmpVarBind(SnmpOID name)
    {
        this(name, new SnmpNull());
    }

    public SnmpVarBind(SnmpOID name, SnmpDataType value)
    {
        _name = name;
        _value = value;
    }

    /** A copy sharing nothing mutable with src. */
    public SnmpVarBind(SnmpVarBind src)
    {
        this(new SnmpOID(src._name), src._value.copy());
    }

    public SnmpOID getName()
    {
        return _name;
    }

    public SnmpDataType getValue()
    {
        return _value;
    }

    public void setValue(SnmpDataType value)
    {
        _value = value;
    }
}
