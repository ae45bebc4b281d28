/*
 * Tests traps and informs in both directions with the net-snmp tools as peers: SnmpTrapSender
 * toward snmptrapd, snmptrap and snmpinform toward an SnmpTrapdSession, and
 * SnmpSession.snmpInformRequest toward both. Receiver wraps an SnmpTrapdSession on a free local
 * port, runs waitForTrap on its own thread, queues each Msg its listener gets, and on close checks
 * that the thread has ended. Engine IDs are fixed hex strings turned into bytes, so the USM users
 * on both sides are localized to the same engine. Every test uses try-with-resources, so processes
 * and receivers are closed even when an assertion fails.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.Msg;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** SnmpTrapSender, SnmpTrapdSession and snmpInformRequest with snmptrapd, snmptrap and snmpinform. */
class TrapTest {
    static final String ENTERPRISE = ".1.3.6.1.4.1.8072.9999";
    static final String OID = ".1.3.6.1.4.1.8072.9999.1";
    static final String VB = ".1.3.6.1.4.1.8072.9999.2";
    /**
     * The engine IDs given to SnmpTrapSender, to snmptrap's -e option and to the receiving
     * session's setEngineID.
     */
    static final String SENDER = "8000000001aabbcc", PEER = "80000000010a0b0c", RECEIVER = "8000000001010203";
    /**
     * Shared options for every v3 tool call: authPriv with SHA and AES, and the passwords
     * registered on the receiving side.
     */
    static final String[] AUTH_PRIV = { "-l", "authPriv", "-a", "SHA", "-A", "authpass1", "-x", "AES", "-X", "privpass1" };

    /**
     * The leading "1" keeps leading zero digits and a clear sign bit, and the first byte is then
     * dropped: "00ff" becomes 0x0100ff, {1, 0, 255}, then {0, 255}; the hex must have even length.
     */
    static byte[] bytes(String hex) {
        byte[] b = new java.math.BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    static SnmpVarBind[] value(String text) {
        return new SnmpVarBind[] { new SnmpVarBind(new SnmpOID(VB), new SnmpOctetString(text)) };
    }

    /** A SnmpTrapdSession on 127.0.0.1, waiting on its own thread, whose listener keeps what arrives. */
    static class Receiver implements Listener, AutoCloseable {
        final SnmpTrapdSession session;
        /**
         * Filled from the receive thread by handleMsg and drained by the test thread, hence a
         * blocking queue.
         */
        final BlockingQueue<Msg> got = new LinkedBlockingQueue<>();
        final Thread thread;
        final int port;

        Receiver() throws Exception {
            port = Peer.freePort();
            session = new SnmpTrapdSession(port, InetAddress.getByName("127.0.0.1"));
            // The listener is added before waitForTrap starts, so the first message already finds
            // it.
            session.addListener(this);
            thread = new Thread(session::waitForTrap);
            thread.start();
        }

        public void handleMsg(Object source, Msg msg) {
            got.add(msg);
        }

        Msg next() throws InterruptedException {
            // Waits at most five seconds and returns null on timeout, which makes the caller fail.
            return got.poll(5, TimeUnit.SECONDS);
        }

        /** Runs snmptrap or snmpinform from a fixed client port, to this receiver, with one string varbind. */
        int send(String program, int fromPort, String value, String... options) throws Exception {
            // -r 1 and -t 2 give the tool one retry and a two-second timeout, and --clientaddr
            // with --clientaddrUsesPort sets its source port.
            List<String> cmd = new ArrayList<>(Arrays.asList(program, "-On", "-r", "1", "-t", "2",
                    "--clientaddrUsesPort=yes", "--clientaddr=127.0.0.1:" + fromPort));
            cmd.addAll(Arrays.asList(options));
            cmd.add("127.0.0.1:" + port);
            // options[1] is the value after -v, so version 1 gets the v1 trap arguments
            // (enterprise, agent address, generic 6, specific 17, empty uptime) and any other
            // version gets an empty uptime followed by the notification OID.
            cmd.addAll(options[1].equals("1") ? Arrays.asList(ENTERPRISE, "127.0.0.1", "6", "17", "") : Arrays.asList("", OID));
            cmd.addAll(Arrays.asList(VB, "s", value));
            Process p = Peer.run(cmd.toArray(new String[0])).process;
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
            // Callers assert an exit status of 0; the waitFor assertion fails the test if the tool
            // runs longer than ten seconds.
            return p.exitValue();
        }

        /** Checks a v2c/v3 notification: its OID, value and source. */
        SnmpV2Notification expect(int type, String value, int fromPort) throws InterruptedException {
            SnmpV2Notification n = (SnmpV2Notification) next();
            assertEquals(type, n.getType());
            // Varbind 1 holds the notification OID, and the last varbind holds the string sent; a
            // fromPort of 0 skips the port check.
            assertEquals(OID, n.getVarBind(1).getValue().toString());
            assertEquals(value, n.getLastVarBind().getValue().toString());
            assertEquals("127.0.0.1", n.getSourceAddress());
            if (fromPort > 0) assertEquals(fromPort, n.getSourcePort());
            return n;
        }

        public void close() throws Exception {
            session.close();
            // close must unblock waitForTrap, because the thread has three seconds to end.
            thread.join(3000);
            assertFalse(thread.isAlive(), "close() ends waitForTrap");
        }
    }

    @Test
    void senderTrapsReachSnmptrapd() throws Exception {
        try (Peer trapd = Peer.snmptrapd("authCommunity log public", "authCommunity log PUBLIC",
                "createUser -e 0x" + SENDER + " trapuser SHA authpass1 AES privpass1", "authUser log trapuser")) {
            SnmpV1Trap v1 = new SnmpV1Trap(new SnmpOID(ENTERPRISE), new SnmpIpAddress("127.0.0.1"), 6, 17, 42);
            v1.setVarBinds(value("one"));
            SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, v1);
            // The timestamp argument 42 appears in snmptrapd's output as 0:00:00.42.
            assertTrue(trapd.awaitOutput(ENTERPRISE + " Enterprise Specific Trap (17) Uptime: 0:00:00.42", 5000), trapd.output());
            assertTrue(trapd.awaitOutput(VB + " = STRING: \"one\"", 5000), trapd.output());

            SnmpTrap v2 = new SnmpTrap();
            // This first varbind names the notification with OID, which snmptrapd prints just
            // before the string varbind.
            v2.addVarBind(new SnmpVarBind(new SnmpOID(SnmpV2Notification.SNMP_TRAP_OID), new SnmpOID(OID)));
            v2.addVarBind(value("two")[0]);
            SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, v2, false, "public");
            assertTrue(trapd.awaitOutput("= OID: " + OID + "\t" + VB + " = STRING: \"two\"", 5000), trapd.output());

            // the shared engine is set here, so that no earlier caller's engine ID is used
            SnmpTrapSender.setSnmpEngine("localhost", bytes(SENDER), 5, 1);
            // trapuser is registered for this destination with the same passwords, protocols and
            // engine as snmptrapd's createUser -e line, so snmptrapd can check and decrypt the v3
            // trap.
            SnmpTrapSender.addV3Params("trapuser", "authpass1", "privpass1", 1, "SHA", bytes(SENDER), "127.0.0.1", trapd.port);
            v2.getLastVarBind().setValue(new SnmpOctetString("three"));
            // The same trap object, with its last value changed, is sent again with true after the
            // v3 parameters are in place.
            SnmpTrapSender.sendTrap("127.0.0.1", trapd.port, v2, true, "public");
            assertTrue(trapd.awaitOutput("= OID: " + OID + "\t" + VB + " = STRING: \"three\"", 5000), trapd.output());
        }
    }

    @Test
    void trapdSessionReceivesSnmptrap() throws Exception {
        try (Receiver r = new Receiver()) {
            // trapuser is localized to PEER, the engine ID that the v3 snmptrap call below passes
            // with -e.
            r.session.addV3Params("trapuser", "authpass1", "privpass1", 1, "SHA", bytes(PEER));
            assertEquals(0, r.send("snmptrap", 0, "one", "-v", "1", "-c", "public"));
            SnmpV1Trap v1 = (SnmpV1Trap) r.next();
            assertEquals(ENTERPRISE, v1.getEnterprise().toString());
            assertEquals(17, v1.getSpecificTrap());
            assertEquals("127.0.0.1", v1.getAgentAddress().toString());
            assertEquals("one", v1.getLastVarBind().getValue().toString());

            int from = Peer.freePort();
            // From here on the source port is fixed, and expect checks that the notification
            // reports it.
            assertEquals(0, r.send("snmptrap", from, "two", "-v", "2c", "-c", "public"));
            r.expect(-89, "two", from);

            List<String> v3 = new ArrayList<>(Arrays.asList("-v", "3", "-e", "0x" + PEER, "-u", "trapuser"));
            v3.addAll(Arrays.asList(AUTH_PRIV));
            assertEquals(0, r.send("snmptrap", from, "three", v3.toArray(new String[0])));
            assertEquals(3, r.expect(-89, "three", from).getVersion());
        }
    }

    @Test
    void snmpinformGetsItsResponse() throws Exception {
        try (Receiver r = new Receiver()) {
            // For informs the receiver's own engine ID is set and the user is localized to it; the
            // v3 snmpinform below has no -e and has to discover it.
            r.session.setEngineID(bytes(RECEIVER));
            r.session.addV3Params("informuser", "authpass1", "privpass1", 1, "SHA", bytes(RECEIVER));
            int from = Peer.freePort();
            assertEquals(0, r.send("snmpinform", from, "two", "-v", "2c", "-c", "public"));
            r.expect(-90, "two", from);

            List<String> v3 = new ArrayList<>(Arrays.asList("-v", "3", "-u", "informuser"));
            v3.addAll(Arrays.asList(AUTH_PRIV));
            assertEquals(0, r.send("snmpinform", from, "three", v3.toArray(new String[0])));
            assertEquals(3, r.expect(-90, "three", from).getVersion());
        }
    }

    @Test
    void snmpInformRequestGetsTheResponse() throws Exception {
        try (Receiver r = new Receiver();
                Peer trapd = Peer.snmptrapd("authCommunity log public")) {
            r.session.setEngineID(bytes(RECEIVER));
            r.session.addV3Params("authuser", "authpass1", null, "MD5", bytes(RECEIVER));
            // SnmpSession takes an engine time of 0 for "not known yet" and then sends a GET, which
            // the receiver does not answer: its clock (from class loading) must be past 0
            while (SnmpTrapdSession.getEngineTime() == 0) Thread.sleep(100);
            // For version arguments 1 and 3, the receiver must answer the inform with a response
            // that echoes the varbind, and its listener must get a notification with that same
            // version.
            for (int version : new int[] { 1, 3 }) {
                SnmpSession s = new SnmpSession("127.0.0.1", r.port, "public", "public", version, 2000);
                try {
                    // Auth without priv: the null priv password matches the receiver's entry for
                    // authuser.
                    if (version == 3) s.setV3Params("authuser", "MD5", "authpass1", null);
                    SnmpPdu resp = s.snmpInformRequest(100, new SnmpOID(OID), value("v" + version));
                    assertEquals(-94, resp.getCommand());
                    assertEquals("v" + version, resp.getLastVarBind().getValue().toString());
                    assertEquals(version, r.expect(-90, "v" + version, 0).getVersion());
                } finally {
                    s.close();
                }
            }
            // The same inform to snmptrapd must also be answered and logged.
            SnmpSession s = new SnmpSession("127.0.0.1", trapd.port, "public", "public", 1, 2000);
            try {
                assertEquals(-94, s.snmpInformRequest(100, new SnmpOID(OID), value("peer")).getCommand());
                assertTrue(trapd.awaitOutput("\"peer\"", 5000), trapd.output());
            } finally {
                s.close();
            }
        }
    }

    @Test
    void closeWithoutWaitingFreesThePort() throws Exception {
        int port = Peer.freePort();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // A second session can bind the same port right after the first is closed without
        // waitForTrap ever having run, so close must release the socket.
        new SnmpTrapdSession(port, local).close();
        new SnmpTrapdSession(port, local).close();
    }

    @Test
    void v3TrapFromAnUnknownUserReachesNoListener() throws Exception {
        try (Receiver r = new Receiver()) {
            r.session.addV3Params("trapuser", "authpass1", "privpass1", 1, "SHA", bytes(PEER));
            List<String> v3 = new ArrayList<>(Arrays.asList("-v", "3", "-e", "0x" + PEER, "-u", "stranger"));
            v3.addAll(Arrays.asList(AUTH_PRIV));
            // A v3 trap from a user the session does not know must be dropped, and the receiver
            // must keep running.
            assertEquals(0, r.send("snmptrap", 0, "lost", v3.toArray(new String[0])));
            assertEquals(0, r.send("snmptrap", 0, "after", "-v", "2c", "-c", "public"));
            r.expect(-89, "after", 0);
            // After the v2c trap, nothing else may arrive within 300 ms, so the stranger's trap
            // was not delivered late either.
            assertNull(r.got.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
