package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A node of the MIB tree: its name, its arc below the parent, and for an OBJECT-TYPE its syntax.
 * The nameless root sits above iso and adds no arc to the OID.
 */
public class MibTreeNode extends CTreeNode
{
    String name;
    int arc;
    String module;
    String syntaxType = "";
    Syntax syntax;
    boolean objectType;
    boolean table;
    private Vector traps;

    MibTreeNode(String name, int arc)
    {
        this.name = name;
        this.arc = arc;
    }

    public String getName()
    {
        return name;
    }

    /** A new SnmpOID on each call: callers append to it in place. */
    public SnmpOID getOID()
    {
        int len = 0;
        for (CTreeNode n = this; n.parent != null; n = n.parent) len++;
        int[] arcs = new int[len];
        for (MibTreeNode n = this; n.parent != null; n = (MibTreeNode) n.parent) arcs[--len] = n.arc;
        return new SnmpOID(arcs);
    }

    /** The dotted path of names from iso, e.g. "iso.org.dod.internet.mgmt.mib-2.system.sysDescr". */
    public String getFullName()
    {
        String s = toString();
        for (MibTreeNode n = (MibTreeNode) parent; n != null && n.parent != null; n = (MibTreeNode) n.parent)
            s = n + "." + s;
        return s;
    }

    /** The syntax as written: a base type ("INTEGER", "BITS", "Counter32"), or a TC's name. */
    public String getSyntaxType()
    {
        return syntaxType;
    }

    /** The named numbers of the syntax, or null. */
    public Syntax getSyntax()
    {
        return syntax;
    }

    /** True for an OBJECT-TYPE that is neither a table, an entry nor a column. */
    public boolean isScalarNode()
    {
        return isLeafObject() && !(parent instanceof MibTreeNode && ((MibTreeNode) parent).isEntry());
    }

    boolean isEntry()
    {
        return parent instanceof MibTreeNode && ((MibTreeNode) parent).table;
    }

    /** True for an object with a value: a scalar or a column. */
    boolean isLeafObject()
    {
        return objectType && !table && !isEntry();
    }

    /** Searches the subtree below this node, nearest first, for a node of that name in any case. */
    public MibTreeNode searchIgnoreCase(String name)
    {
        List<MibTreeNode> level = new ArrayList<MibTreeNode>();
        level.add(this);
        while (!level.isEmpty())
        {
            List<MibTreeNode> next = new ArrayList<MibTreeNode>();
            for (MibTreeNode n : level)
            {
                for (CTreeNode c = n.firstChild; c != null; c = c.nextSibling)
                {
                    if (name.equalsIgnoreCase(((MibTreeNode) c).name)) return (MibTreeNode) c;
                    next.add((MibTreeNode) c);
                }
            }
            level = next;
        }
        return null;
    }

    public void setTrapNodes(Vector traps)
    {
        this.traps = traps;
    }

    /** The child with that arc, or null. */
    MibTreeNode child(int arc)
    {
        for (CTreeNode c = firstChild; c != null; c = c.nextSibling)
            if (((MibTreeNode) c).arc == arc) return (MibTreeNode) c;
        return null;
    }

    /** Adds a child in arc order. */
    void addChild(MibTreeNode child)
    {
        CTreeNode prev = null;
        for (CTreeNode c = firstChild; c != null && ((MibTreeNode) c).arc < child.arc; c = c.nextSibling)
            prev = c;
        insertChild(prev, child);
    }

    public String toString()
    {
        return name != null ? name : String.valueOf(arc);
    }
}
