/*
 * Exercises MIB handling against one snmpd started for the class: names resolve to OIDs and back,
 * values turn into labels, modules load, unload and parse into standalone trees, and bad input
 * fails with a located error. MibUtil keeps loaded modules in static state shared by every test,
 * so each test starts and ends with nothing loaded. Several tests read modules from the host's
 * net-snmp MIB directory and need those files present.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MIB loading, parsing, lookup and translation through MibUtil and SnmpSession. */
class MibTest {
    static final String MIBS = "/usr/share/snmp/mibs/", UCD = MIBS + "UCD-SNMP-MIB.txt",
            EXTEND = MIBS + "NET-SNMP-EXTEND-MIB.txt", DESCR = ".1.3.6.1.2.1.1.1.0";
    static Peer agent;

    @BeforeAll
    static void start() throws Exception {
        agent = Peer.snmpd("view lib included .1.3.6.1.2.1.1", "view lib included .1.3.6.1.4.1.2021.10",
                "rocommunity public 127.0.0.1 -V lib", "sysdescr mib-test");
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    /**
     * Runs both before and after each test, so a test that fails midway still leaves nothing
     * loaded for the next.
     */
    @BeforeEach
    @AfterEach
    void unload() {
        MibUtil.unloadAllMibs();
    }

    static String res(String name) {
        return MibTest.class.getResource("/" + name).toString();
    }

    /**
     * Null when no loaded module resolves the name, so tests can assertNull on unknown names.
     */
    static String oid(String name) {
        SnmpOID oid = MibUtil.lookupOID(name);
        return oid == null ? null : oid.toString();
    }

    static SnmpSession session() throws Exception {
        return new SnmpSession("127.0.0.1", agent.port, "public", "public", 1, 2000);
    }

    @Test
    void lookupByNameAndRequestsByName() throws Exception {
        MibUtil.loadMib2();
        // A bare name, a name with an instance, a numeric form without the leading dot and a
        // parent-qualified path all give sysDescr.0, with a leading dot.
        for (String s : new String[] { "sysDescr", "sysDescr.0", "1.3.6.1.2.1.1.1.0", "system.sysDescr" })
            assertEquals(DESCR, oid(s), s);
        // An index after a column name is appended to the column's OID: ifDescr is
        // .1.3.6.1.2.1.2.2.1.2, so ifDescr.3 ends in .2.3, and the table and entry prefix changes
        // nothing.
        assertEquals(".1.3.6.1.2.1.2.2.1.2.3", oid("ifDescr.3"));
        assertEquals(".1.3.6.1.2.1.2.2.1.2.3", oid("ifTable.ifEntry.ifDescr.3"));
        assertEquals(".1.3.6.1.2.1.6.13.1.1", oid("tcpConnState"));
        // An unknown name gives null whether bare, with an instance, or under a known parent.
        assertNull(oid("noSuch"));
        assertNull(oid("noSuch.0"));
        assertNull(oid("system.noSuch"));
        SnmpSession s = session();
        try {
            SnmpVarBind vb = s.snmpGetRequest("sysDescr.0").getFirstVarBind();
            assertEquals(DESCR, vb.getName().toString());
            assertEquals("mib-test", vb.getValue().toString());
            SessionTest.Collector c = new SessionTest.Collector();
            s.snmpWalk("system", c);
            assertEquals(DESCR, c.names().get(0));
            assertTrue(c.names().contains(".1.3.6.1.2.1.1.5.0"));
        } finally {
            s.close();
        }
    }

    @Test
    void translateNamesAndValues() throws Exception {
        MibUtil.loadMib2();
        // translateOID takes a string or an SnmpOID; an instance stays as a suffix after the
        // deepest named node, and true gives the full path from iso.
        assertEquals("sysDescr", MibUtil.translateOID("1.3.6.1.2.1.1.1", false));
        assertEquals("sysDescr.0", MibUtil.translateOID(new SnmpOID(DESCR), false));
        assertEquals("iso.org.dod.internet.mgmt.mib-2.system.sysDescr.0", MibUtil.translateOID(DESCR, true));
        assertEquals("ifDescr.5", MibUtil.translateOID(".1.3.6.1.2.1.2.2.1.2.5", false));
        assertNull(MibUtil.translateOID("2.5", false));
        // Value 6 of ifType row 1 maps to its label; 7 has no label under ifOperStatus, so the
        // number comes back unchanged.
        assertEquals("ethernet-csmacd", MibUtil.translateValue(".1.3.6.1.2.1.2.2.1.3.1", "6"));
        assertEquals("7", MibUtil.translateValue("ifOperStatus.2", "7"));
        // translate does both in one NameValue; an unnamed OID makes the whole result null, not
        // just the name.
        NameValue nv = MibUtil.translate(".1.3.6.1.2.1.2.2.1.8.2", "2", false);
        assertEquals("ifOperStatus.2", nv.getName());
        assertEquals("down", nv.getValue());
        assertNull(MibUtil.translate("2.5", "1", false));

        MibUtil.loadMib(res("TEST-A-MIB"));
        // TEST-A-MIB adds tFlags, a BITS object under enterprise 99999; a brace list maps each bit
        // number to its label, 0 to red and 2 to blue, and keeps unlabelled bits such as 5 as
        // numbers.
        String flags = oid("tFlags.1");
        assertEquals(".1.3.6.1.4.1.99999.1.1.3.1", flags);
        assertEquals("{red, blue}", MibUtil.translateValue(flags, "{0,2}"));
        assertEquals("{green, 5}", MibUtil.translateValue(flags, "{1,5}"));
        assertEquals("{green, blue}", MibUtil.translateValue(flags, "\u0060")); // the octets: bits 1 and 2
        assertEquals("auto", MibUtil.translateValue("tMode.1", "2")); // a TEXTUAL-CONVENTION's labels
    }

    @Test
    void loadAndUnloadRealModules() throws Exception {
        MibUtil.loadMib(UCD);
        assertTrue(MibUtil.isMibFileLoaded());
        SnmpSession s = session();
        try {
            // laLoad.1 resolves through the loaded module; parseFloat throws if the agent's value
            // is not numeric text.
            SnmpVarBind vb = s.snmpGetRequest("laLoad.1").getFirstVarBind();
            assertEquals(".1.3.6.1.4.1.2021.10.1.3.1", vb.getName().toString());
            Float.parseFloat(vb.getValue().toString());
            // The subtree from laTable begins at laIndex.1, the first column's first row, and
            // stays inside laEntry.
            SnmpVarBind[] rows = s.snmpGetSubtree("laTable");
            assertEquals(".1.3.6.1.4.1.2021.10.1.1.1", rows[0].getName().toString());
            assertTrue(rows[rows.length - 1].getName().startsWith(new SnmpOID(".1.3.6.1.4.1.2021.10.1")));
        } finally {
            s.close();
        }

        // loadMibs also loads EXTEND's imports and must write a note naming SNMP-FRAMEWORK-MIB to
        // System.err; stderr goes to a buffer only for that call and is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            MibUtil.loadMibs(new String[] { EXTEND });
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("SNMP-FRAMEWORK-MIB"), log.toString());
        assertEquals(".1.3.6.1.4.1.8072.1.3.2.3.1.1", oid("nsExtendOutput1Line"));
        assertEquals(".1.3.6.1.4.1.8072.1.3", oid("nsExtensions")); // from NET-SNMP-AGENT-MIB
        assertEquals(".1.3.6.1.4.1.8072", oid("netSnmp")); // from NET-SNMP-MIB
        // Unloading UCD drops only its names; netSnmp, loaded as one of EXTEND's imports, stays
        // until unloadAllMibs.
        MibUtil.unloadMib(UCD);
        assertNull(oid("laLoad.1"));
        assertNotNull(oid("netSnmp"));
        MibUtil.unloadAllMibs();
        assertNull(oid("netSnmp"));
        assertFalse(MibUtil.isMibFileLoaded());
    }

    /**
     * Reads the private traps field by reflection, as MibTreeNode has only a setter for it; the
     * parse methods store the trap nodes they found on the root they return.
     */
    static List<?> traps(MibTreeNode root) throws Exception {
        Field f = MibTreeNode.class.getDeclaredField("traps");
        f.setAccessible(true);
        return (List<?>) f.get(root);
    }

    @Test
    void parseMergedAndApart() throws Exception {
        String[] both = { res("TEST-A-MIB"), res("TEST-B-MIB") };
        // parseMib builds a standalone tree and registers nothing, so isMibFileLoaded stays false.
        MibTreeNode a = MibUtil.parseMib(both[0]);
        MibTreeNode flags = a.searchIgnoreCase("tFlags");
        assertEquals(".1.3.6.1.4.1.99999.1.1.3", flags.getOID().toString());
        assertEquals("BITS", flags.getSyntaxType());
        assertEquals("failed", a.searchIgnoreCase("tState").getSyntax().get("2"));
        assertFalse(MibUtil.isMibFileLoaded());

        // parseMibs merges both files into one tree whose trap list keeps file order: tFailed from
        // A, then bAlarm from B.
        MibTreeNode m = MibUtil.parseMibs(both);
        assertEquals(".1.3.6.1.4.1.99998.1", m.searchIgnoreCase("bCount").getOID().toString());
        List<?> traps = traps(m);
        assertEquals("[tFailed, bAlarm]", traps.toString());
        assertEquals(".1.3.6.1.4.1.99999.2", ((MibTreeNode) traps.get(0)).getOID().toString());
        assertEquals(".1.3.6.1.4.1.99998.0.3", ((MibTreeNode) traps.get(1)).getOID().toString());

        // parseMibsWithoutMerge gives one tree per file, so B's tree lacks A's tFlags and holds
        // only B's trap.
        MibTreeNode[] apart = MibUtil.parseMibsWithoutMerge(both);
        assertNull(apart[1].searchIgnoreCase("tFlags"));
        assertNotNull(apart[1].searchIgnoreCase("bCount"));
        assertEquals("[bAlarm]", traps(apart[1]).toString());
    }

    @Test
    void sessionFormsAndMibVersion() throws Exception {
        SnmpSession.loadMib(UCD);
        // loadMibs with a tag groups both files under test, and unloadMib with that tag drops
        // both.
        SnmpSession.loadMibs(new String[] { res("TEST-A-MIB"), res("TEST-B-MIB") }, "test");
        assertNotNull(oid("bCount"));
        SnmpSession.unloadMib("test");
        assertNull(oid("tFlags"));
        assertNull(oid("bCount"));
        SnmpSession s = session();
        try {
            // setMibVersion picks which loaded module resolves names for this session; under
            // NET-SNMP-MIB laLoad is unknown and the request throws IllegalArgumentException.
            s.setMibVersion("UCD-SNMP-MIB");
            assertEquals(".1.3.6.1.4.1.2021.10.1.3.2", s.snmpGetRequest("laLoad.2").getFirstVarBind().getName().toString());
            s.setMibVersion("NET-SNMP-MIB");
            assertThrows(IllegalArgumentException.class, () -> s.snmpGetRequest("laLoad.2"));
        } finally {
            s.close();
        }
        SnmpSession.unloadMib(UCD);
        assertFalse(MibUtil.isMibFileLoaded());
    }

    @Test
    void parseErrors() throws Exception {
        Path dir = Files.createTempDirectory("mib");
        Path bad = dir.resolve("BAD-MIB");
        try {
            Files.write(bad, ("BAD-MIB DEFINITIONS ::= BEGIN\nx OBJECT-TYPE\n SYNTAX INTEGER { a(1) b(2) }\n"
                    + " ::= { enterprises 1 }\nEND\n").getBytes("US-ASCII"));
            MibParseException e = assertThrows(MibParseException.class, () -> MibUtil.loadMib(bad.toString()));
            assertTrue(e.getMessage().startsWith(bad + ":3:"), e.getMessage());
            assertThrows(IOException.class, () -> MibUtil.loadMib(dir.resolve("NONE-MIB").toString()));
            // without its imports, the module's root hangs below an unknown node
            e = assertThrows(MibParseException.class, () -> MibUtil.loadMib(EXTEND, false));
            assertTrue(e.getMessage().contains("'nsExtensions'"), e.getMessage());
            assertFalse(MibUtil.isMibFileLoaded());
        } finally {
            // The file goes first because the directory must be empty to delete.
            Files.delete(bad);
            Files.delete(dir);
        }
    }
}
