/*
 * Builds an OID tree from the text of MIB modules and records which named numbers each object's
 * type carries. Parser turns a file into tokens and walks its assignments; each OID-valued
 * definition becomes a Def that holds its node, the name of its parent and any numeric steps. Defs
 * from the main file and from every module it imports pile up in one shared list. After all
 * parsing ends, resolve() attaches them, so a definition may name a parent that comes later or
 * lives in another file. Nodes are indexed by plain name and by "name:MODULE", and the first node
 * registered under a key keeps it.
 */
package com.fenbetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Parses a MIB module file (SMIv1 or SMIv2) into a tree below a nameless root above iso. With
 * recursive loading, the modules named in IMPORTS are read from files beside the importing file
 * into the same tree; the SMI, TC and CONF modules are known without files.
 */
public class MibFile
{
    /**
     * Imports from these modules never cause a file to be read; loadModule returns at once for
     * them.
     */
    private static final List<String> KNOWN_MODULES = Arrays.asList("SNMPv2-SMI", "SNMPv2-TC",
            "SNMPv2-CONF", "RFC1155-SMI", "RFC-1212", "RFC-1215");
    /**
     * Suffixes tried in this order after the module name; the first existing file is parsed and
     * the rest are not tried.
     */
    private static final String[] ENDINGS = { "", ".txt", ".mib", ".my" };
    /** The SNMPv2-SMI nodes: name, parent, arc. */
    private static final String[] BASE_NODES = { "iso", null, "1", "org", "iso", "3", "dod", "org", "6",
            "internet", "dod", "1", "directory", "internet", "1", "mgmt", "internet", "2",
            "mib-2", "mgmt", "1", "transmission", "mib-2", "10", "experimental", "internet", "3",
            "private", "internet", "4", "enterprises", "private", "1", "security", "internet", "5",
            "snmpV2", "internet", "6", "snmpDomains", "snmpV2", "1", "snmpProxys", "snmpV2", "2",
            "snmpModules", "snmpV2", "3" };

    /**
     * Nameless root whose children are the top arcs; addOtherSubTree and the parents of arc-less
     * OID values start from here.
     */
    private final MibTreeNode root = new MibTreeNode(null, 0);
    /** Nodes by "name" and by "name:MODULE". */
    final Map<String, MibTreeNode> names = new HashMap<String, MibTreeNode>();
    /**
     * Holds TRAP-TYPE nodes, which are not linked into the tree, and NOTIFICATION-TYPE nodes, in
     * the order they were attached.
     */
    private final Vector<MibTreeNode> traps = new Vector<MibTreeNode>();
    /**
     * Named numbers by type name; only types declared with a { label(n) } list, plus the three
     * preset in the constructor, get an entry here.
     */
    private final Map<String, Syntax> tcSyntax = new HashMap<String, Syntax>();
    /**
     * Base type of each type assignment, followed by attach() when a type has no named numbers of
     * its own: with "Bar ::= Foo" and Foo in tcSyntax, an object of SYNTAX Bar gets Foo's labels.
     */
    private final Map<String, String> tcBase = new HashMap<String, String>();
    /**
     * Pending definitions from all files parsed into this instance; they are emptied only by
     * resolve().
     */
    private final List<Def> defs = new ArrayList<Def>();
    /**
     * Names of the modules defined or already requested, so a module is read at most once and
     * import cycles end.
     */
    private final Set<String> modules = new HashSet<String>();
    private final boolean recursive;

    /** A definition waiting for its parent: the node goes below parent, through the path. */
    private static class Def
    {
        MibTreeNode node;
        String parent;
        /**
         * Numbered steps between the parent and the node: "{ org dod(6) 1 }" gives parent org,
         * path [dod(6)] and arc 1.
         */
        List<MibTreeNode> path = new ArrayList<MibTreeNode>();
        /**
         * Set for TRAP-TYPE, whose parent is the ENTERPRISE name and whose arc is the specific
         * trap number.
         */
        boolean trapType;
        boolean notification;
        /**
         * Source file and line of the definition, used only in the error for a parent that never
         * turns up.
         */
        String file;
        int line;
    }

    private MibFile(boolean recursive)
    {
        this.recursive = recursive;
        // Each triple must come after the triple of its parent, because the parent is found
        // through names while the list is walked.
        for (int i = 0; i < BASE_NODES.length; i += 3)
        {
            MibTreeNode n = new MibTreeNode(BASE_NODES[i], Integer.parseInt(BASE_NODES[i + 2]));
            n.module = "SNMPv2-SMI";
            (BASE_NODES[i + 1] == null ? root : names.get(BASE_NODES[i + 1])).addChild(n);
            index(n.name, n);
        }
        // These three come from SNMPv2-TC, which is never read from a file, so their numbered
        // labels are preset here.
        tcSyntax.put("TruthValue", syntax("true", "false"));
        tcSyntax.put("RowStatus", syntax("active", "notInService", "notReady", "createAndGo",
                "createAndWait", "destroy"));
        tcSyntax.put("StorageType", syntax("other", "volatile", "nonVolatile", "permanent", "readOnly"));
    }

    private static Syntax syntax(String... labels)
    {
        // Labels are numbered from 1: syntax("true", "false") maps "1" to true and "2" to false.
        Syntax s = new Syntax();
        for (int i = 0; i < labels.length; i++) s.put(String.valueOf(i + 1), labels[i]);
        return s;
    }

    public static MibFile loadMib(String source) throws IOException, MibParseException
    {
        return loadMib(source, true);
    }

    /**
     * Parses the MIB file (a file name or a URL).
     * @param recursively whether the modules named in IMPORTS are loaded from files beside it
     */
    public static MibFile loadMib(String source, boolean recursively) throws IOException, MibParseException
    {
        MibFile mf = new MibFile(recursively);
        // A "file:" URI becomes a File, so its directory is known for imports; a source with "://"
        // after its first character is read as a URL with no directory, so loadModule finds no
        // files beside it.
        if (source.startsWith("file:"))
            mf.parseFile(new File(URI.create(source)));
        else if (source.indexOf("://") > 1)
            mf.parse(new InputStreamReader(new URL(source).openStream(), StandardCharsets.ISO_8859_1),
                    source, null);
        else
            mf.parseFile(new File(source));
        // Called once, after every import has been parsed, so parents defined in any of the files
        // are known.
        mf.resolve();
        return mf;
    }

    /** Parses a MIB from a reader; imports other than the known modules are passed over. */
    static MibFile loadMib(Reader reader, String name) throws IOException, MibParseException
    {
        MibFile mf = new MibFile(true);
        mf.parse(reader, name, null);
        mf.resolve();
        return mf;
    }

    /** True while any MIB is loaded in MibLookup. */
    public static boolean isMibFileLoaded()
    {
        return MibLookup.isLoaded();
    }

    public MibTreeNode getRoot()
    {
        return root;
    }

    /** The NOTIFICATION-TYPE and TRAP-TYPE nodes. */
    public Vector<MibTreeNode> getTraps()
    {
        return traps;
    }

    /** Merges another tree's node, with its subtree, into this tree at the same OID. */
    public void addOtherSubTree(MibTreeNode other)
    {
        // A node without a parent cannot be placed, because the place to merge it is found from
        // its parent's OID.
        if (other == null || other.parent == null) return;
        MibTreeNode p = root;
        int[] arcs = ((MibTreeNode) other.parent).getOID().getValue();
        // Walks this tree along the parent's arcs; if any arc is missing here, nothing is merged.
        for (int i = 0; i < arcs.length && p != null; i++) p = p.child(arcs[i]);
        if (p != null) merge(p, other);
    }

    private void merge(MibTreeNode p, MibTreeNode o)
    {
        // With no node at that arc, the other node and its whole subtree move over and are
        // indexed; otherwise the two are merged and each child is merged in turn.
        MibTreeNode e = p.child(o.arc);
        if (e == null)
        {
            o.parent.removeChild(o);
            p.addChild(o);
            indexTree(o);
            return;
        }
        adopt(e, o);
        // Children are copied out first, because moving one unlinks it and clears its nextSibling,
        // which would end a walk over the chain.
        List<MibTreeNode> children = new ArrayList<MibTreeNode>();
        for (CTreeNode c = o.firstChild; c != null; c = c.nextSibling) children.add((MibTreeNode) c);
        for (MibTreeNode c : children) merge(e, c);
    }

    private void indexTree(MibTreeNode n)
    {
        index(n.name, n);
        for (CTreeNode c = n.firstChild; c != null; c = c.nextSibling) indexTree((MibTreeNode) c);
    }

    private void index(String name, MibTreeNode n)
    {
        // Nameless nodes, such as plain numeric steps, are never indexed.
        if (name == null) return;
        // An existing entry is never replaced, so the node indexed first under a name keeps it.
        if (!names.containsKey(name)) names.put(name, n);
        if (!names.containsKey(name + ":" + n.module)) names.put(name + ":" + n.module, n);
    }

    /** Gives the existing node e what the other definition o of the same OID adds. */
    private static void adopt(MibTreeNode e, MibTreeNode o)
    {
        // Only empty fields are filled; object details are copied only when e is not already an
        // object, so a first definition is never overwritten.
        if (e.name == null) e.name = o.name;
        if (e.module == null) e.module = o.module;
        if (o.objectType && !e.objectType)
        {
            e.objectType = true;
            e.table = o.table;
            e.syntaxType = o.syntaxType;
            e.syntax = o.syntax;
        }
    }

    private void parseFile(File f) throws IOException, MibParseException
    {
        parse(new InputStreamReader(new FileInputStream(f), StandardCharsets.ISO_8859_1), f.getPath(),
                f.getAbsoluteFile().getParentFile());
    }

    private void parse(Reader reader, String file, File dir) throws IOException, MibParseException
    {
        // The whole text is read into memory before parsing, and the reader is closed even when
        // reading fails.
        StringBuilder sb = new StringBuilder();
        try
        {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;) sb.append(buf, 0, n);
        }
        finally
        {
            reader.close();
        }
        new Parser(file, dir, sb).parse();
    }

    /** Loads an imported module from a file beside the importer, unless known or loaded. */
    private void loadModule(String module, File dir, String importer) throws IOException, MibParseException
    {
        // add() is false for a module seen before, including one defined in a file already parsed,
        // which stops A and B importing each other forever.
        if (KNOWN_MODULES.contains(module) || !modules.add(module)) return;
        for (int i = 0; dir != null && i < ENDINGS.length; i++)
        {
            File f = new File(dir, module + ENDINGS[i]);
            if (f.isFile())
            {
                parseFile(f);
                return;
            }
        }
        // A missing RFC1213-MIB falls back to a bundled resource; any other missing module only
        // logs a warning and parsing goes on.
        if (module.equals("RFC1213-MIB") && ResourceUtil.getResource("RFC1213.MIB") != null)
            parse(ResourceUtil.getResourceAsReader("RFC1213.MIB"), "RFC1213.MIB", null);
        else
            Logger.warn("MIB module " + module + " imported by " + importer + " not found, passed over");
    }

    /** Hangs every definition below its parent; a parent still unknown at the end is an error. */
    private void resolve() throws MibParseException
    {
        // Repeats whole passes while a pass attaches something: with c under b listed before b
        // under a, the first pass skips c and attaches b, and the second attaches c.
        for (boolean progress = true; progress && !defs.isEmpty();)
        {
            progress = false;
            for (Iterator<Def> it = defs.iterator(); it.hasNext();)
            {
                Def d = it.next();
                // The parent is looked up in the definition's own module first, so a name defined
                // in several modules resolves to the local one.
                MibTreeNode p = d.parent == null ? root : names.get(d.parent + ":" + d.node.module);
                if (p == null) p = names.get(d.parent);
                if (p == null) continue;
                it.remove();
                progress = true;
                attach(d, p);
            }
        }
        // Defs left over form no chain to a known node; only the first one is reported.
        if (!defs.isEmpty())
        {
            Def d = defs.get(0);
            throw new MibParseException(d.file, d.line, "'" + d.node.name + "' has an unknown parent '"
                    + d.parent + "'");
        }
    }

    private void attach(Def d, MibTreeNode p)
    {
        MibTreeNode n = d.node;
        if (n.objectType && n.syntax == null)
        {
            String t = n.syntaxType;
            // Follows the chain of base types for at most ten steps, which also ends a loop in
            // tcBase.
            for (int i = 0; t != null && n.syntax == null && i < 10; i++, t = tcBase.get(t))
                n.syntax = tcSyntax.get(t);
        }
        if (d.trapType)
        {
            // a v1 trap is enterprise.0.specific, outside the tree
            MibTreeNode zero = new MibTreeNode(null, 0);
            zero.parent = p;
            n.parent = zero;
            traps.add(n);
            return;
        }
        // Each step reuses a node already at that arc, merging into it, or else is inserted
        // itself.
        for (MibTreeNode step : d.path)
        {
            MibTreeNode c = p.child(step.arc);
            if (c == null) p.addChild(c = step);
            else adopt(c, step);
            index(step.name, c);
            p = c;
        }
        // A negative arc means the OID value was just "{ parent }".
        if (n.arc < 0)
        {
            index(n.name, p); // { parent } alone: another name for the parent
            return;
        }
        // A second definition of an OID already in the tree merges into the existing node and is
        // indexed to it.
        MibTreeNode e = p.child(n.arc);
        if (e == null) p.addChild(e = n);
        else adopt(e, n);
        index(n.name, e);
        if (d.notification) traps.add(e);
    }

    /** Reads the tokens of one file: its modules, imports and assignments. */
    private class Parser
    {
        private final String file;
        private final File dir;
        private final List<String> tokens = new ArrayList<String>();
        /**
         * Source line of each token, kept at the token's index and doubled in size when full.
         */
        private int[] lines = new int[1024];
        /**
         * Index of the next token to consume.
         */
        private int p;
        /**
         * Name of the module being parsed; it is stored on every node created.
         */
        private String module;

        Parser(String file, File dir, CharSequence s) throws MibParseException
        {
            this.file = file;
            this.dir = dir;
            int n = s.length();
            int line = 1;
            for (int i = 0; i < n;)
            {
                char c = s.charAt(i);
                int start = i;
                int startLine = line;
                // Lines are counted before whitespace is skipped, so a newline always advances the
                // count.
                if (c == '\n') line++;
                if (Character.isWhitespace(c))
                {
                    i++;
                    continue;
                }
                if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-')
                {
                    // a comment ends at the end of the line or at the next "--"
                    for (i += 2; i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r'; i++)
                    {
                        if (s.charAt(i) == '-' && i + 1 < n && s.charAt(i + 1) == '-')
                        {
                            i += 2;
                            break;
                        }
                    }
                    continue;
                }
                // A quoted string, quotes included, is one token, so "::=" or "END" inside a
                // DESCRIPTION never ends a clause.
                if (c == '"' || c == '\'')
                {
                    for (i++; i < n && s.charAt(i) != c; i++)
                        if (s.charAt(i) == '\n') line++;
                    if (i++ >= n) throw new MibParseException(file, startLine, "unterminated string");
                    if (c == '\'' && i < n && Character.isLetter(s.charAt(i))) i++; // 'ff'H, '01'B
                }
                else if (Character.isLetterOrDigit(c) || c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))
                {
                    // A hyphen continues a name or number unless it starts "--", so "mib-2" is one
                    // token; "-5" starts a number because of the digit after the hyphen.
                    for (i++; i < n; i++)
                    {
                        char d = s.charAt(i);
                        if (!Character.isLetterOrDigit(d) && d != '_'
                                && (d != '-' || i + 1 < n && s.charAt(i + 1) == '-')) break;
                    }
                }
                else if (c == ':' && i + 2 < n && s.charAt(i + 1) == ':' && s.charAt(i + 2) == '=') i += 3;
                else if (c == '.' && i + 1 < n && s.charAt(i + 1) == '.') i += 2;
                else i++;
                // Every token that is not whitespace or a comment ends here; "::=" and ".." were
                // taken as single tokens above, and any other symbol is one character.
                if (tokens.size() == lines.length) lines = Arrays.copyOf(lines, lines.length * 2);
                lines[tokens.size()] = startLine;
                tokens.add(s.subSequence(start, i).toString());
            }
        }

        private MibParseException error(String msg)
        {
            int i = Math.min(Math.max(p - 1, 0), tokens.size() - 1);
            return new MibParseException(file, i < 0 ? 1 : lines[i], msg);
        }

        private String next() throws MibParseException
        {
            if (p >= tokens.size()) throw error("unexpected end of file");
            return tokens.get(p++);
        }

        private String peek()
        {
            // Gives "" at the end of the tokens, so comparisons fail instead of throwing.
            return p < tokens.size() ? tokens.get(p) : "";
        }

        private void expect(String s) throws MibParseException
        {
            String t = next();
            if (!t.equals(s)) throw error("expected '" + s + "' but found '" + t + "'");
        }

        private String ident(String t) throws MibParseException
        {
            if (!Character.isLetter(t.charAt(0))) throw error("expected a name but found '" + t + "'");
            return t;
        }

        private long number(String t) throws MibParseException
        {
            try
            {
                return Long.parseLong(t);
            }
            catch (NumberFormatException ex)
            {
                throw error("expected a number but found '" + t + "'");
            }
        }

        private void skipTo(String end) throws MibParseException
        {
            // Consumes everything up to and including end; reaching the end of the file throws.
            while (!next().equals(end))
            {
            }
        }

        /** Passes over a balanced group, such as a constraint "(SIZE (0..255))". */
        private void skipGroup(String open, String close) throws MibParseException
        {
            expect(open);
            // Counts nesting so that inner groups, as in "(SIZE (0..255))", do not end the skip
            // early.
            for (int depth = 1; depth > 0;)
            {
                String t = next();
                if (t.equals(open)) depth++;
                else if (t.equals(close)) depth--;
            }
        }

        void parse() throws IOException, MibParseException
        {
            // A file may hold several modules, each from its name to its END.
            while (p < tokens.size())
            {
                module = ident(next());
                modules.add(module);
                expect("DEFINITIONS");
                // Passes over anything between DEFINITIONS and "::=", such as tagging options.
                skipTo("::=");
                expect("BEGIN");
                for (String t; !(t = next()).equals("END");)
                {
                    if (t.equals("IMPORTS")) imports();
                    else if (t.equals("EXPORTS")) skipTo(";");
                    else assignment(ident(t));
                }
            }
        }

        private void imports() throws IOException, MibParseException
        {
            List<String> from = new ArrayList<String>();
            // Only the module name after each FROM is kept; the imported symbol lists are ignored.
            for (String t; !(t = next()).equals(";");)
                if (t.equals("FROM")) from.add(ident(next()));
            // Imports are loaded at once, in the middle of this file's parse, and add their Defs
            // to the same shared list.
            if (recursive)
                for (String m : from) loadModule(m, dir, file);
        }

        private void assignment(String name) throws MibParseException
        {
            String kind = next();
            if (kind.equals("MACRO"))
            {
                // Consumes the macro body through its own END, so the module's END loop is not
                // ended early.
                skipTo("END");
                return;
            }
            MibTreeNode n = new MibTreeNode(name, -1);
            n.module = module;
            if (kind.equals("::="))
            {
                // a type or a TEXTUAL-CONVENTION: objects of this type inherit its named numbers
                if (peek().equals("TEXTUAL-CONVENTION")) skipTo("SYNTAX");
                // The base type is recorded even without named numbers, so a later type can
                // inherit through this one.
                tcBase.put(name, type(n));
                if (n.syntax != null) tcSyntax.put(name, n.syntax);
                return;
            }
            // Any other assignment must be a macro invocation such as OBJECT-TYPE.
            ident(kind);
            int line = lines[p - 1];
            String enterprise = null;
            n.objectType = kind.equals("OBJECT-TYPE");
            // Clauses are scanned token by token; only SYNTAX of an OBJECT-TYPE and ENTERPRISE of
            // a TRAP-TYPE are used.
            for (String t; !(t = next()).equals("::=");)
            {
                if (n.objectType && t.equals("SYNTAX")) n.syntaxType = type(n);
                else if (kind.equals("TRAP-TYPE") && t.equals("ENTERPRISE")) enterprise = ident(next());
            }
            Def d = new Def();
            d.node = n;
            d.file = file;
            d.line = line;
            d.notification = kind.equals("NOTIFICATION-TYPE");
            // A TRAP-TYPE value is a bare number, the specific trap number below its enterprise.
            if (kind.equals("TRAP-TYPE"))
            {
                n.arc = (int) number(next());
                d.parent = enterprise;
                d.trapType = true;
            }
            else if (!peek().equals("{"))
            {
                // The node is dropped and no Def is made.
                next(); // a value other than an OID is passed over
                return;
            }
            else oidValue(d);
            defs.add(d);
        }

        /** Reads "{ parent name(1) 2 }" or "{ 1 3 6 }": the parent, the path and the arc. */
        private void oidValue(Def d) throws MibParseException
        {
            expect("{");
            List<MibTreeNode> parts = new ArrayList<MibTreeNode>();
            for (String t; !(t = next()).equals("}");)
            {
                MibTreeNode step;
                // A token not starting with a letter is read as an arc.
                if (!Character.isLetter(t.charAt(0))) step = new MibTreeNode(null, (int) number(t));
                else
                {
                    step = new MibTreeNode(t, -1);
                    if (peek().equals("("))
                    {
                        next();
                        step.arc = (int) number(next());
                        expect(")");
                    }
                }
                step.module = module;
                parts.add(step);
            }
            if (parts.isEmpty()) throw error("empty OID value");
            // A first part without a number names the parent: "{ iso 3 }" gives parent iso and arc
            // 3, while "{ 1 3 6 }" has no parent, so resolve() uses the root, with path [1, 3] and
            // arc 6.
            if (parts.get(0).arc < 0) d.parent = parts.remove(0).name;
            if (!parts.isEmpty())
            {
                MibTreeNode last = parts.remove(parts.size() - 1);
                if (last.arc < 0) throw error("expected a number in the OID value of " + d.node.name);
                d.node.arc = last.arc;
            }
            for (MibTreeNode step : parts)
                if (step.arc < 0) throw error("expected a number for " + step.name);
            d.path = parts;
            // Without a parent the last part must have given an arc.
            if (d.parent == null && d.node.arc < 0) throw error("empty OID value");
        }

        /** Reads a SYNTAX type into n (named numbers, table) and gives its name. */
        private String type(MibTreeNode n) throws MibParseException
        {
            String t = next();
            // A tag such as "[APPLICATION 4] IMPLICIT" is passed over and the type after it is
            // read.
            if (t.equals("["))
            {
                skipTo("]");
                if (peek().equals("IMPLICIT") || peek().equals("EXPLICIT")) next();
                return type(n);
            }
            // SEQUENCE OF marks a table node; a plain SEQUENCE or CHOICE body is skipped as a
            // group.
            if (t.equals("SEQUENCE") && peek().equals("OF"))
            {
                next();
                ident(next());
                n.table = true;
                t = "SEQUENCE OF";
            }
            else if (t.equals("SEQUENCE") || t.equals("CHOICE")) skipGroup("{", "}");
            else if (t.equals("OCTET"))
            {
                expect("STRING");
                t = "OCTET STRING";
            }
            else if (t.equals("OBJECT"))
            {
                expect("IDENTIFIER");
                t = "OBJECT IDENTIFIER";
            }
            else ident(t);
            if (peek().equals("{"))
            {
                // named numbers or bits: { up(1), down(2) }
                next();
                n.syntax = new Syntax();
                // s starts as "," so the first label is read without a separator: "{ up(1),
                // down(2) }" maps "1" to up and "2" to down.
                for (String s = ","; !s.equals("}"); s = next())
                {
                    if (!s.equals(",")) throw error("expected ',' or '}' but found '" + s + "'");
                    String label = ident(next());
                    expect("(");
                    String num = next();
                    n.syntax.put(String.valueOf(number(num)), label);
                    expect(")");
                }
            }
            while (peek().equals("(")) skipGroup("(", ")");
            return t;
        }
    }
}
