package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Msg;

import java.util.Vector;

/**
 * The ordered variable bindings of a PDU or a trap.
 */
public abstract class VarBindContainer implements Msg
{
    Vector varBinds = new Vector();

    VarBindContainer()
    {
    }

    /** Copies each binding of src. */
    VarBindContainer(VarBindContainer src)
    {
        for (int i = 0; i < src.getVarBindCount(); i++)
            varBinds.add(new SnmpVarBind(src.getVarBind(i)));
    }

    public void addVarBind(SnmpVarBind vb)
    {
        varBinds.add(vb);
    }

    /** Replaces all bindings by those given. */
    public void setVarBinds(SnmpVarBind[] vbs)
    {
        varBinds.clear();
        for (int i = 0; i < vbs.length; i++)
            varBinds.add(vbs[i]);
    }

    public SnmpVarBind[] getVarBinds()
    {
        return (SnmpVarBind[]) varBinds.toArray(new SnmpVarBind[varBinds.size()]);
    }

    public SnmpVarBind getVarBind(int i)
    {
        return (SnmpVarBind) varBinds.get(i);
    }

    public int getVarBindCount()
    {
        return varBinds.size();
    }

    /** The first binding, or null when there is none. */
    public SnmpVarBind getFirstVarBind()
    {
        return varBinds.isEmpty() ? null : (SnmpVarBind) varBinds.firstElement();
    }

    /** The last binding, or null when there is none. */
    public SnmpVarBind getLastVarBind()
    {
        return varBinds.isEmpty() ? null : (SnmpVarBind) varBinds.lastElement();
    }

    public void removeAllVarBinds()
    {
        varBinds.clear();
    }

    /** Drops the bindings from index from on. */
    public void removeAllVarBinds(int from)
    {
        varBinds.setSize(from);
    }
}
