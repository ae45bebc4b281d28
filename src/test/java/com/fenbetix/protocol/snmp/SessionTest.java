/*
 * Runs SnmpSession requests and SnmpPoller against one snmpd started for the class, whose view
 * covers the system and interfaces groups, readable by public and writable by private. Synchronous
 * calls return the reply PDU; walks, subtrees and async requests hand PDUs one at a time to a
 * Listener, and the nested Collector gathers them for the assertions. The poller tests depend on
 * sleeps set against a poll interval of 1.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;
import com.fenbetix.protocol.TimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SnmpSession's v1 and v2c jobs and SnmpPoller against snmpd. */
class SessionTest {
    static final String SYS_DESCR = ".1.3.6.1.2.1.1.1.0";
    static final String SYS_NAME = ".1.3.6.1.2.1.1.5.0";
    static Peer agent;

    @BeforeAll
    static void start() throws Exception {
        agent = Peer.snmpd("view lib included .1.3.6.1.2.1.1", "view lib included .1.3.6.1.2.1.2",
                "rocommunity public 127.0.0.1 -V lib", "rwcommunity private 127.0.0.1 -V lib",
                "sysdescr lib-test agent");
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    static SnmpSession session(int version) throws Exception {
        // Read community public, write community private; version 0 is v1 and 1 is v2c.
        return new SnmpSession("127.0.0.1", agent.port, "public", "private", version, 2000);
    }

    /** Collects the PDUs that a walk or a poller hands on. */
    static class Collector implements Listener {
        /**
         * A copy-on-write list, as replies can reach handleMsg off the test thread while the test
         * reads the list.
         */
        final List<SnmpPdu> pdus = new CopyOnWriteArrayList<>();

        public void handleMsg(Object source, Msg msg) {
            pdus.add((SnmpPdu) msg);
        }

        /** The names of the varbinds that carry a value, in order. */
        List<String> names() {
            List<String> names = new java.util.ArrayList<>();
            // Types below 0x80 are values; the context-specific tags from 0x80 up, such as
            // endOfMibView, stand for a missing value and are skipped.
            for (SnmpPdu p : pdus)
                for (SnmpVarBind vb : p.getVarBinds())
                    if (vb.getValue().getType() < 0x80) names.add(vb.getName().toString());
            return names;
        }

        /**
         * Counts every varbind, valued or not, over all collected PDUs.
         */
        int varBinds() {
            int n = 0;
            for (SnmpPdu p : pdus) n += p.getVarBindCount();
            return n;
        }
    }

    @Test
    void getOneAndSeveralInV1AndV2c() throws Exception {
        for (int version = 0; version <= 1; version++) {
            SnmpSession s = session(version);
            try {
                assertEquals("lib-test agent", s.snmpGetRequest(SYS_DESCR).getFirstVarBind().getValue().toString());
                SnmpPdu pdu = s.snmpGetRequest(new String[] { SYS_DESCR, SYS_NAME });
                assertEquals(2, pdu.getVarBindCount());
                assertEquals(SYS_NAME, pdu.getVarBind(1).getName().toString());
                // Type 4 is the OCTET STRING tag that sysName carries, and the reply keeps the
                // request's varbind order.
                assertEquals(4, pdu.getVarBind(1).getValue().getType());
            } finally {
                s.close();
            }
        }
    }

    @Test
    void getNextAndGetBulk() throws Exception {
        SnmpSession s = session(1);
        try {
            // GetNext from sysDescr.0 returns the next object, sysObjectID.0.
            assertEquals(".1.3.6.1.2.1.1.2.0", s.snmpGetNextRequest(SYS_DESCR).getFirstVarBind().getName().toString());
            // One non-repeater and three repetitions give 1 + 3 = 4 varbinds: the next after
            // .1.1.1 is sysDescr.0, and the third repetition after .1.1 reaches sysUpTime.0.
            SnmpPdu bulk = s.snmpGetBulkRequest(new String[] { ".1.3.6.1.2.1.1.1", ".1.3.6.1.2.1.1" }, 1, 3);
            assertEquals(4, bulk.getVarBindCount());
            assertEquals(SYS_DESCR, bulk.getVarBind(0).getName().toString());
            assertEquals(".1.3.6.1.2.1.1.3.0", bulk.getVarBind(3).getName().toString());
        } finally {
            s.close();
        }
    }

    /**
     * Command -93 is the SetRequest tag 0xA3 read as a signed byte; the value goes in as an OCTET
     * STRING.
     */
    static SnmpPdu setPdu(String oid, String value) {
        SnmpVarBind vb = new SnmpVarBind(new SnmpOID(oid));
        vb.setValue(new SnmpOctetString(value));
        return new SnmpPdu(-93, new SnmpVarBind[] { vb });
    }

    @Test
    void setAndItsErrors() throws Exception {
        SnmpSession s = session(1);
        SnmpSession readOnly = new SnmpSession("127.0.0.1", agent.port, "public", "public", 1, 2000);
        try {
            assertEquals(0, s.snmpSetRequest(setPdu(SYS_NAME, "renamed")).getErrorStatus());
            assertEquals("renamed", s.snmpGetRequest(SYS_NAME).getFirstVarBind().getValue().toString());

            // sysDescr is read-only, so the agent answers with status 17, and getErrorStatusString
            // gives the code's name.
            SnmpPdu notWritable = s.snmpSetRequest(setPdu(SYS_DESCR, "x"));
            assertEquals(17, notWritable.getErrorStatus());
            assertEquals("Not Writable", notWritable.getErrorStatusString());

            // The readOnly session writes under public, which only reads, and gets status 6.
            SnmpPdu noAccess = readOnly.snmpSetRequest(setPdu(SYS_NAME, "y"));
            assertEquals(6, noAccess.getErrorStatus());
            assertEquals("No Access", noAccess.getErrorStatusString());
        } finally {
            s.close();
            readOnly.close();
        }
    }

    @Test
    void walks() throws Exception {
        SnmpSession s = session(1);
        try {
            Collector walk = new Collector();
            s.snmpWalk(".1.3.6.1.2.1.1", walk);
            // The last PDU's hasMore false is how a listener learns that the walk has ended.
            assertTrue(walk.pdus.size() > 10);
            assertFalse(walk.pdus.get(walk.pdus.size() - 1).hasMore());

            Collector range = new Collector();
            // The range form gets each object from sysDescr.0 to sysUpTime.0, both ends included,
            // so three objects give three PDUs.
            s.snmpGetRequest(new SnmpOID(SYS_DESCR), new SnmpOID(".1.3.6.1.2.1.1.3.0"), range);
            assertEquals(3, range.pdus.size());
            assertEquals(".1.3.6.1.2.1.1.3.0", range.pdus.get(2).getFirstVarBind().getName().toString());

            Collector bulk = new Collector();
            s.snmpBulkWalk(".1.3.6.1.2.1.1", bulk);
            assertFalse(bulk.pdus.get(bulk.pdus.size() - 1).hasMore());
            // Whatever its PDU sizes, the bulk walk must yield the same valued names as the
            // GetNext walk.
            assertEquals(walk.names(), bulk.names());
        } finally {
            s.close();
        }
    }

    @Test
    void subtreesAndTableColumn() throws Exception {
        SnmpSession s = session(1);
        try {
            SnmpOID system = new SnmpOID(".1.3.6.1.2.1.1");
            SnmpVarBind[] all = s.snmpGetSubtree(system);
            assertTrue(all.length >= 7);
            // Every returned name lies under the root, so the walk stops at the subtree's end.
            for (SnmpVarBind vb : all) assertTrue(vb.getName().startsWith(system));

            Collector sub = new Collector();
            s.snmpGetSubtree(system, sub);
            // The listener form ends with an empty PDU whose hasMore is false, so the summed
            // varbinds equal the array form's count.
            SnmpPdu last = sub.pdus.get(sub.pdus.size() - 1);
            assertEquals(0, last.getVarBindCount());
            assertFalse(last.hasMore());
            assertEquals(all.length, sub.varBinds());

            Collector bulk = new Collector();
            s.snmpBulkGetSubtree(system, bulk);
            assertEquals(all.length, bulk.varBinds());

            SnmpVarBind[] ifDescr = s.snmpGetTableColumn(new SnmpOID(".1.3.6.1.2.1.2.2.1.2"));
            assertTrue(ifDescr.length >= 1);
            assertEquals(".1.3.6.1.2.1.2.2.1.2.1", ifDescr[0].getName().toString());
        } finally {
            s.close();
        }
    }

    @Test
    void asyncRequestsReachTheListener() throws Exception {
        SnmpSession s = session(1);
        // The latch waits for three replies; the bulk one, with no non-repeaters and two
        // repetitions, holds two varbinds, so 1 + 1 + 2 = 4.
        CountDownLatch latch = new CountDownLatch(3);
        Collector got = new Collector() {
            public void handleMsg(Object source, Msg msg) {
                super.handleMsg(source, msg);
                latch.countDown();
            }
        };
        s.addListener(got);
        try {
            s.asyncSnmpGetRequest(SYS_DESCR);
            s.asyncSnmpGetNextRequest(SYS_DESCR);
            s.asyncSnmpGetBulkRequest(new SnmpOID[] { new SnmpOID(".1.3.6.1.2.1.1") }, 0, 2);
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals(4, got.varBinds());
        } finally {
            s.close();
        }
    }

    @Test
    void pollerPollsPausesResumesAndStops() throws Exception {
        SnmpSession s = session(1);
        SnmpPoller poller = new SnmpPoller(s);
        Collector got = new Collector();
        poller.addListener(got);
        try {
            // With an interval of 1, a 1500 sleep must see at least two polls, so the first poll
            // goes out at once.
            poller.snmpGetPoll(new String[] { SYS_DESCR }, 1);
            Thread.sleep(1500);
            assertTrue(got.pdus.size() >= 2);
            assertEquals("lib-test agent", got.pdus.get(0).getFirstVarBind().getValue().toString());
            poller.pause();
            // The first wait after pause lets a poll already in flight land before the count is
            // taken.
            Thread.sleep(1200);
            int paused = got.pdus.size();
            Thread.sleep(1500);
            assertEquals(paused, got.pdus.size());
            poller.resume();
            Thread.sleep(500);
            assertTrue(got.pdus.size() > paused);
            poller.stop();
            // Likewise after stop, a settling wait comes before the count that must stay fixed.
            Thread.sleep(1200);
            int stopped = got.pdus.size();
            Thread.sleep(1200);
            assertEquals(stopped, got.pdus.size());

            // the stopped poller starts again
            poller.snmpGetNextPoll(new String[] { SYS_DESCR }, 1);
            // Only the new job's first poll fits in this wait, so exactly one more PDU arrives,
            // naming sysObjectID.0 as GetNext from sysDescr.0.
            Thread.sleep(300);
            poller.stop();
            assertEquals(stopped + 1, got.pdus.size());
            assertEquals(".1.3.6.1.2.1.1.2.0", got.pdus.get(stopped).getFirstVarBind().getName().toString());
        } finally {
            s.close();
        }
    }

    @Test
    void noAnswerTimesOutAndThePollerKeepsTheFailure() throws Exception {
        // Nothing listens on the fresh free port, and the timeout is only 200, so requests fail
        // fast.
        SnmpSession dead = new SnmpSession("127.0.0.1", Peer.freePort(), "public", "private", 1, 200);
        try {
            // a v1 trap waiting at the session's port is no reply
            SnmpTrapSender.sendTrap(new SnmpV1Trap(new SnmpOID(".1.3.6.1.4.1.8072.4"), new SnmpIpAddress("127.0.0.1"), 6, 1, 0),
                    "127.0.0.1", dead._transportLayer.getPort(), "public");
            assertThrows(TimeoutException.class, () -> dead.snmpGetRequest(SYS_DESCR));
            // The poller does not throw its failures to the caller; getLastException keeps the
            // last one, checked after stop.
            SnmpPoller poller = new SnmpPoller(dead);
            poller.snmpGetPoll(new String[] { SYS_DESCR }, 1);
            Thread.sleep(1500);
            poller.stop();
            assertTrue(poller.getLastException() instanceof TimeoutException);
        } finally {
            dead.close();
        }
    }
}
