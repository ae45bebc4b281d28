package com.fenbetix.util;

import com.fenbetix.protocol.snmp.SnmpOID;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded MIBs by context name (by default the source's name), looked up as one: names to
 * nodes and OIDs, OIDs to nodes.
 */
public final class MibLookup
{
    private static final Map<String, List<MibFile>> contexts = new LinkedHashMap<String, List<MibFile>>();
    /** Every loaded file, in load order. */
    private static volatile MibFile[] files = new MibFile[0];

    private MibLookup()
    {
    }

    public static void loadMibs(String[] sources, boolean recursively) throws IOException, MibParseException
    {
        loadMibs(sources, recursively, null);
    }

    /** Loads the files under contextName, or each under its own name when contextName is null. */
    public static void loadMibs(String[] sources, boolean recursively, String contextName)
            throws IOException, MibParseException
    {
        MibFile[] parsed = new MibFile[sources.length];
        for (int i = 0; i < sources.length; i++) parsed[i] = MibFile.loadMib(sources[i], recursively);
        if (contextName != null)
        {
            store(contextName, Arrays.asList(parsed));
            return;
        }
        for (int i = 0; i < sources.length; i++) store(sources[i], Arrays.asList(parsed[i]));
    }

    public static void loadMib(String source, boolean recursively, String contextName)
            throws IOException, MibParseException
    {
        store(contextName != null ? contextName : source,
                Arrays.asList(MibFile.loadMib(source, recursively)));
    }

    public static void loadMib(Reader reader, String contextName) throws IOException, MibParseException
    {
        store(contextName, Arrays.asList(MibFile.loadMib(reader, contextName)));
    }

    public static synchronized void unloadMib(String contextName)
    {
        contexts.remove(contextName);
        update();
    }

    public static synchronized void unloadAllMibs()
    {
        contexts.clear();
        update();
    }

    static boolean isLoaded()
    {
        return files.length > 0;
    }

    private static synchronized void store(String contextName, List<MibFile> parsed)
    {
        contexts.remove(contextName);
        contexts.put(contextName, parsed);
        update();
    }

    private static void update()
    {
        List<MibFile> all = new ArrayList<MibFile>();
        for (List<MibFile> l : contexts.values()) all.addAll(l);
        files = all.toArray(new MibFile[all.size()]);
    }

    /** The node of "name", or of "name:X" where X is a module or a context name. */
    private static MibTreeNode node(String key)
    {
        int colon = key.indexOf(':');
        if (colon > 0)
        {
            List<MibFile> l;
            synchronized (MibLookup.class)
            {
                l = contexts.get(key.substring(colon + 1));
            }
            for (int i = 0; l != null && i < l.size(); i++)
            {
                MibTreeNode n = l.get(i).names.get(key.substring(0, colon));
                if (n != null) return n;
            }
        }
        MibFile[] fs = files;
        for (int i = 0; i < fs.length; i++)
        {
            MibTreeNode n = fs[i].names.get(key);
            if (n != null) return n;
        }
        return null;
    }

    /** The OID of a name ("name" or "name:MODULE"); a scalar's ends with the instance ".0". */
    public static SnmpOID lookupOID(String name)
    {
        MibTreeNode n = node(name);
        if (n == null) return null;
        SnmpOID oid = n.getOID();
        return n.isScalarNode() ? oid.append("0") : oid;
    }

    public static boolean isScalarNode(String name)
    {
        MibTreeNode n = node(name);
        return n != null && n.isScalarNode();
    }

    /** The node of a name, in that case or else in any case. */
    public static MibTreeNode searchIgnoreCase(String name)
    {
        MibTreeNode n = node(name);
        MibFile[] fs = files;
        for (int i = 0; n == null && i < fs.length; i++)
        {
            for (Map.Entry<String, MibTreeNode> e : fs[i].names.entrySet())
            {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
        }
        return n;
    }

    /**
     * The node of a name, of "name.instance", or of a numeric OID (a leading dot allowed): the node
     * of exactly that OID, or the scalar or column of which it is an instance.
     */
    public static MibTreeNode get(String key)
    {
        String k = key.startsWith(".") ? key.substring(1) : key;
        if (k.length() == 0) return null;
        if (Character.isDigit(k.charAt(0)))
        {
            SnmpOID oid;
            try
            {
                oid = new SnmpOID(k);
            }
            catch (RuntimeException ex)
            {
                return null;
            }
            return search(oid.getValue(), false);
        }
        int dot = k.indexOf('.');
        if (dot > 0 && k.substring(dot + 1).matches("[0-9.]+")) k = k.substring(0, dot);
        return node(k);
    }

    /** The deepest node whose OID is a prefix of oid. */
    public static MibTreeNode searchOther(SnmpOID oid)
    {
        return search(oid.getValue(), true);
    }

    private static MibTreeNode search(int[] arcs, boolean anyPrefix)
    {
        MibTreeNode best = null;
        int bestDepth = 0;
        MibFile[] fs = files;
        for (int i = 0; i < fs.length; i++)
        {
            MibTreeNode n = fs[i].getRoot();
            int d = 0;
            for (MibTreeNode c; d < arcs.length && (c = n.child(arcs[d])) != null; d++) n = c;
            if (d == arcs.length && d > 0) return n;
            if (d > bestDepth && (anyPrefix || n.isLeafObject()))
            {
                best = n;
                bestDepth = d;
            }
        }
        return best;
    }

    /** The table node (first child the entry, whose children are the columns), or null. */
    public static MibTreeNode lookupTableNode(String tableName, String mibVersion)
    {
        MibTreeNode n = node(mibVersion != null ? tableName + ":" + mibVersion : tableName);
        return n != null && n.table && n.getFirstChild() != null ? n : null;
    }
}
