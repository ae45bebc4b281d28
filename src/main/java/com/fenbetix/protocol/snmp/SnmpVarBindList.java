/*
 * Appends bindings in order to a Vector. It hands them back by index or as a new array whose
 * elements are the same objects that were added.
 */
package com.fenbetix.protocol.snmp;

import java.util.Vector;

/**
 * A growing list of variable bindings.
 */
public class SnmpVarBindList
{
    private final Vector list = new Vector();

    public void add(SnmpVarBind vb)
    {
        list.add(vb);
    }

    public void add(SnmpVarBind[] vbs)
    {
        for (int i = 0; i < vbs.length; i++)
            list.add(vbs[i]);
    }

    public SnmpVarBind get(int i)
    {
        return (SnmpVarBind) list.get(i);
    }

    public int size()
    {
        return list.size();
    }

    public SnmpVarBind[] toArray()
    {
        return (SnmpVarBind[]) list.toArray(new SnmpVarBind[list.size()]);
    }
}
