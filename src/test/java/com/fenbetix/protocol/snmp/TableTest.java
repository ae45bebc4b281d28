/*
 * Fetches the agent's interface table through SnmpSession.snmpGetTable and checks the
 * SnmpTableModel it returns: column metadata resolved from the loaded MIB, rows against a
 * separately fetched ifDescr column, identical cells for any chunk size or protocol version,
 * lookup by name or OID, value translation and mapping, change events, and background polling.
 * MibUtil.loadMib2 runs before anything else, since table and column names are resolved through
 * it. The agent and one shared session are created once and closed after all tests.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.event.TableModelEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** snmpGetTable, SnmpTableModel's cells and table polling against snmpd with MIB-II. */
class TableTest {
    /**
     * Shared by all tests: created in start and closed in stop, the session before the agent.
     */
    static Peer agent;
    static SnmpSession s;

    @BeforeAll
    static void start() throws Exception {
        // Must come before any lookup by name such as "ifTable" or "ifDescr".
        MibUtil.loadMib2();
        // The view stops at the end of the .1.3.6.1.2.1.2 subtree, so ifTable's last column is the
        // last object the agent will return.
        agent = Peer.snmpd("view lib included .1.3.6.1.2.1.2", "rocommunity public 127.0.0.1 -V lib");
        s = new SnmpSession("127.0.0.1", agent.port, "public", "public", 1, 2000);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
        agent.close();
    }

    /**
     * Fetches the ifDescr column on its own, as reference values for the table's column 1.
     */
    static String[] ifDescrs() throws Exception {
        SnmpVarBind[] col = s.snmpGetTableColumn("ifDescr");
        String[] out = new String[col.length];
        for (int i = 0; i < col.length; i++) out[i] = col[i].getValue().toString();
        return out;
    }

    /**
     * Flattens a table to strings: each cell's OID, plus the displayed value for column 1, so two
     * tables match only with the same instances, in the same order, with the same descriptions.
     */
    static String[][] cells(SnmpTableModel t) {
        String[][] c = new String[t.getRowCount()][t.getColumnCount()];
        for (int r = 0; r < c.length; r++)
            for (int k = 0; k < c[r].length; k++) c[r][k] = t.get(r, k).getName() + (k == 1 ? "=" + t.getValueAt(r, k) : "");
        return c;
    }

    /**
     * Returns the first row whose column 1 value equals descr, or -1 when none does.
     */
    static int row(SnmpTableModel t, String descr) {
        for (int r = 0; r < t.getRowCount(); r++) if (descr.equals(t.getValueAt(r, 1))) return r;
        return -1;
    }

    @Test
    void getTableByNameChunksAndOid() throws Exception {
        String[] descrs = ifDescrs();
        assertTrue(descrs.length >= 1);
        SnmpTableModel t = s.snmpGetTable("ifTable");
        assertEquals(22, t.getColumnCount());
        assertEquals("ifDescr", t.getColumnName(1));
        assertEquals(".1.3.6.1.2.1.2.2.1.2", t.getColumnOID(1));
        assertEquals("DisplayString", t.getColumnDataType(1));
        assertEquals("ifSpecific", t.getColumnName(21));
        assertEquals(".1.3.6.1.2.1.2.2", t.getTableOID().toString());
        assertEquals(descrs.length, t.getRowCount());
        for (int r = 0; r < descrs.length; r++) {
            assertEquals(descrs[r], t.getValueAt(r, 1));
            // Each cell's OID is the column OID plus the row's index, which column 0 holds, so the
            // row with index 1 has its ifDescr cell at .1.3.6.1.2.1.2.2.1.2.1.
            assertEquals(".1.3.6.1.2.1.2.2.1.2." + t.getValueAt(r, 0), t.get(r, 1).getName().toString());
        }

        String[][] all = cells(t);
        // The chunk arguments 1, 5 and 40 must each give exactly the cells of the default fetch.
        for (int chunk : new int[] { 1, 5, 40 })
            assertArrayEquals(all, cells(s.snmpGetTable("ifTable", chunk)), "chunk " + chunk);
        // The table can also be named by its OID, and the model then reports its MIB name.
        SnmpTableModel byOid = s.snmpGetTable(".1.3.6.1.2.1.2.2");
        assertEquals("ifTable", byOid.getTableName());
        assertArrayEquals(all, cells(byOid));

        // A session with version argument 0 repeats the fetch, both by default and with chunk 11.
        SnmpSession v1 = new SnmpSession("127.0.0.1", agent.port, "public", "public", 0, 2000);
        try {
            assertArrayEquals(all, cells(v1.snmpGetTable("ifTable")), "v1");
            // ifTable ends the agent's view: the last chunk's noSuchName error ends the table
            assertArrayEquals(all, cells(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> v1.snmpGetTable("ifTable", 11))), "v1 chunks");
        } finally {
            v1.close();
        }
        // A column name or an unknown name gives null instead of a table.
        assertNull(s.snmpGetTable("ifDescr"));
        assertNull(s.snmpGetTable("noSuchTable"));
    }

    @Test
    void cellsTranslateMapAndSet() throws Exception {
        SnmpTableModel t = s.snmpGetTable("ifTable");
        int lo = row(t, "lo");
        assertTrue(lo >= 0);
        // Until translation is switched on, enumerated columns show their raw numbers.
        assertEquals("24", t.getValueAt(lo, 2));
        assertEquals("1", t.getValueAt(lo, 6));
        t.setTranslateValue(true);
        assertEquals("softwareLoopback", t.getValueAt(lo, 2));
        assertEquals("up", t.getValueAt(lo, 6));
        // setValueMap replaces the translated text "up" for column 6 only; ifDescr in column 1
        // keeps its value.
        t.setValueMap(6, "up", "UP");
        assertEquals("UP", t.getValueAt(lo, 6));
        assertEquals("lo", t.getValueAt(lo, 1));

        List<TableModelEvent> events = new CopyOnWriteArrayList<>();
        t.addTableModelListener(events::add);
        // Writing 2 into column 6 shows "down", since only "up" is mapped, and fires exactly one
        // event naming that row and column.
        t.setValueAt(new SnmpInt(2), lo, 6);
        assertEquals("down", t.getValueAt(lo, 6));
        assertEquals(1, events.size());
        assertEquals(lo, events.get(0).getFirstRow());
        assertEquals(6, events.get(0).getColumn());

        // In a hand-built model, the column data types, added in column order, decide how
        // getValueAt formats each raw value.
        SnmpTableModel m = new SnmpTableModel();
        m.addColumnDataType("DateAndTime");
        m.addColumnDataType("Opaque");
        m.addColumnDataType("DisplayString");
        SnmpVarBind date = new SnmpVarBind(new SnmpOID(".1.3.6.1.4.1.1"));
        date.setValue(new SnmpOctetString(new byte[] { 7, (byte) 232, 3, 5, 13, 30, 15, 0, '+', 2, 0 }));
        SnmpVarBind opaque = new SnmpVarBind(new SnmpOID(".1.3.6.1.4.1.2"));
        // Opaque values print as space-separated two-digit hex, so the byte 4 prints as 04.
        opaque.setValue(new SnmpOpaque(new byte[] { (byte) 0x9f, 0x78, 4 }));
        SnmpVarBind text = new SnmpVarBind(new SnmpOID(".1.3.6.1.4.1.3"));
        // In a DisplayString column the non-printable byte 1 prints as a dot, giving "a.b".
        text.setValue(new SnmpOctetString(new byte[] { 'a', 1, 'b' }));
        m.addRow(new SnmpVarBind[] { date, opaque, text });
        // The second row's null cell prints as "NULL".
        m.addRow(new SnmpVarBind[] { date, null, text });
        assertEquals(2, m.getRowCount());
        assertEquals("2024-3-5,13:30:15.0,+2:0", m.getValueAt(0, 0));
        assertEquals("9f 78 04", m.getValueAt(0, 1));
        assertEquals("a.b", m.getValueAt(0, 2));
        assertEquals("NULL", m.getValueAt(1, 1));
    }

    @Test
    void pollingRefillsRefreshesAndStops() throws Exception {
        String[] descrs = ifDescrs();
        SnmpTableModel t = s.snmpGetTable("ifTable");
        List<String> refills = new CopyOnWriteArrayList<>();
        t.addTableModelListener(e -> {
            // Only events whose last row is Integer.MAX_VALUE count as refills; each records the
            // row count and first description at that moment.
            if (e.getLastRow() == Integer.MAX_VALUE) refills.add(t.getRowCount() + " " + t.getValueAt(0, 1));
        });
        // The local edit changes the first description, so each refill must restore the agent's
        // value, which is why every recorded refill must show descrs[0].
        t.setValueAt(new SnmpOctetString("changed"), 0, 1);

        t.startPolling(200);
        // A second start with the same period is allowed; pollingThread is read only after it.
        t.startPolling(200);
        PollingThread first = t.pollingThread;
        // With a period of 200, one second of sleep should give at least two refills.
        Thread.sleep(1000);
        assertTrue(refills.size() >= 2, "refills " + refills);
        for (String r : refills) assertEquals(descrs.length + " " + descrs[0], r);

        // Restarting with 60000 must end the first thread, and the new period is too long to
        // refill during the waits that follow, so the only extra refill comes from refreshNow.
        t.startPolling(60000);
        first.join(2000);
        assertFalse(first.isAlive());
        Thread.sleep(300);
        int before = refills.size();
        t.refreshNow();
        Thread.sleep(500);
        assertEquals(before + 1, refills.size());

        PollingThread last = t.pollingThread;
        // stopPolling must end the thread that is currently polling.
        t.stopPolling();
        last.join(2000);
        assertFalse(last.isAlive());
    }
}
