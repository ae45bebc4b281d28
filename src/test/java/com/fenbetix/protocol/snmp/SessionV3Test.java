/*
 * Starts one snmpd whose config fixes the engine ID and creates USM users at each security level,
 * including one with pre-localized keys, all with read-only access to the subtree holding
 * SYS_NAME. The agent is started once before all tests and closed after them. Each test opens its
 * own version 3 session with empty communities and closes it in finally. The tests cover engine
 * discovery, gets and walks at each level, report PDUs for bad credentials, and discovering the
 * engine again after a timeout or a shifted engine time.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import com.fenbetix.protocol.TimeoutException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SnmpSession's SNMPv3 (USM) jobs against snmpd, its users made by createUser lines. */
class SessionV3Test {
    static final String SYS_NAME = ".1.3.6.1.2.1.1.5.0";
    static final String ENGINE = "800007e5017f000001aa";
    static final String AUTH_KEY = "01991aa211dbbc7201a2d6a938de1d9e13bd32f1";
    static final String PRIV_KEY = "1112131415161718191a1b1c1d1e1f2021222324";
    static Peer agent;

    /**
     * exactEngineID pins the agent's engine ID to ENGINE, so discovery can be compared byte for
     * byte and the "keyed" user's -e localized keys match it; each rouser line sets the lowest
     * security level that user may use, and every user reads only through the lib view.
     */
    static final String[] CONF = { "view lib included .1.3.6.1.2.1.1", "exactEngineID 0x" + ENGINE, "sysname v3-agent",
            "createUser plain", "createUser md5des MD5 md5authpass DES md5privpass",
            "createUser shaaes SHA shaauthpass AES shaprivpass", "createUser shaonly SHA shaonlypass",
            "createUser -e 0x" + ENGINE + " keyed SHA -l 0x" + AUTH_KEY + " DES -l 0x" + PRIV_KEY,
            "rouser plain noauth -V lib", "rouser md5des priv -V lib", "rouser shaaes priv -V lib",
            "rouser shaonly auth -V lib", "rouser keyed priv -V lib" };

    @BeforeAll
    static void start() throws Exception {
        agent = Peer.snmpd(CONF);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.close();
    }

    /**
     * Version 3 with empty communities and a timeout argument of 2000; USM parameters must be set
     * with setV3Params before the first request.
     */
    static SnmpSession session() throws Exception {
        return new SnmpSession("127.0.0.1", agent.port, "", "", 3, 2000);
    }

    /**
     * Reads two hex digits per byte, so "0a1b" gives {0x0a, 0x1b}; a string of odd length loses
     * its last digit.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * Fails the test unless the agent returned error status 0, then returns the first varbind's
     * value as text.
     */
    static String sysName(SnmpSession s) throws Exception {
        SnmpPdu pdu = s.snmpGetRequest(SYS_NAME);
        assertEquals(0, pdu.getErrorStatus());
        return pdu.getFirstVarBind().getValue().toString();
    }

    @Test
    void getAtEachSecurityLevelAfterDiscovery() throws Exception {
        // Each row is user, auth protocol, auth password and priv password, matching the
        // createUser lines in CONF: plain has no passwords and shaonly no priv password.
        String[][] users = { { "plain", "MD5", "", "" }, { "md5des", "MD5", "md5authpass", "md5privpass" },
                { "shaaes", "SHA", "shaauthpass", "shaprivpass" }, { "shaonly", "SHA", "shaonlypass", "" } };
        for (String[] u : users) {
            SnmpSession s = session();
            try {
                // The fourth argument is 1 only for shaaes, the one user CONF creates with AES,
                // and 0 for the others.
                s.setV3Params(u[0], u[1], u[2], u[0].equals("shaaes") ? 1 : 0, u[3]);
                assertEquals("v3-agent", sysName(s), u[0]);
                // The first request made the session discover the agent's engine, whose ID must
                // equal the exactEngineID from CONF.
                assertArrayEquals(hex(ENGINE), s.engine.getEngineID());
            } finally {
                s.close();
            }
        }
    }

    @Test
    void getWithLocalizedKeys() throws Exception {
        SnmpSession s = session();
        try {
            // The keys go in as bytes, the same -l keys that CONF localized to ENGINE, so no
            // password hashing is involved.
            s.setV3Params("keyed", "SHA", hex(AUTH_KEY), hex(PRIV_KEY), "", new byte[0]);
            assertEquals("v3-agent", sysName(s));
        } finally {
            s.close();
        }
    }

    @Test
    void getNextGetBulkAndWalkAtAuthPriv() throws Exception {
        SnmpSession s = session();
        try {
            s.setV3Params("shaaes", "SHA", "shaauthpass", 1, "shaprivpass");
            assertEquals(".1.3.6.1.2.1.1.2.0",
                    s.snmpGetNextRequest(".1.3.6.1.2.1.1.1.0").getFirstVarBind().getName().toString());
            // With 0 and 3 as the last two arguments, exactly three varbinds come back, and the
            // third (index 2) must be the third object under the subtree.
            SnmpPdu bulk = s.snmpGetBulkRequest(new String[] { ".1.3.6.1.2.1.1" }, 0, 3);
            assertEquals(3, bulk.getVarBindCount());
            assertEquals(".1.3.6.1.2.1.1.3.0", bulk.getVarBind(2).getName().toString());
            SessionTest.Collector walk = new SessionTest.Collector();
            s.snmpWalk(".1.3.6.1.2.1.1", walk);
            assertTrue(walk.names().contains(SYS_NAME));
            // The last PDU the walk collected must report no more data, which shows that the walk
            // stopped at the end of the subtree.
            assertFalse(walk.pdus.get(walk.pdus.size() - 1).hasMore());

            // a Response without authentication, though this user asks for it, is refused
            SnmpPdu plain = new SnmpPdu(-94, new SnmpVarBind[] { new SnmpVarBind(new SnmpOID(SYS_NAME), new SnmpOctetString("other")) });
            plain.setContextEngineID(s.engine.getEngineID());
            SnmpV3Message m = new SnmpV3Message(plain);
            // The reply is encoded with zero for the level and flag arguments and null keys in
            // SecurityParams, then decoded under its own request ID by a session whose user
            // requires auth and priv.
            int len = m.encodeMessage(s.engine.getEngineID(), 0, 0, s, new SecurityParams("shaaes", null, 0, (byte) 0, null, null,
                    s.engine.getEngineID()), (byte) 0, plain.getRequestID(), false);
            assertThrows(SnmpDecodingException.class, () -> SnmpV3Message.decodePduMsg(plain.getRequestID(), m.getResult(), len, s));
        } finally {
            s.close();
        }
    }

    @Test
    void wrongPasswordAndUnknownUserGiveTheAgentsReport() throws Exception {
        SnmpSession s = session();
        try {
            // A known user with a wrong password gets a report back from the agent, and the
            // session returns it as a PDU carrying an error string.
            s.setV3Params("shaonly", "SHA", "wrongpassword", "");
            SnmpPdu wrong = s.snmpGetRequest(SYS_NAME);
            assertEquals("Authentication failure", wrong.getErrorString());
            assertEquals(".1.3.6.1.6.3.15.1.1.5.0", wrong.getFirstVarBind().getName().toString());

            // An unknown user on the same session also gets a report, which differs from the
            // wrong-password one only in its varbind OID.
            s.setV3Params("nobody", "SHA", "nobodypass", "");
            SnmpPdu unknown = s.snmpGetRequest(SYS_NAME);
            assertEquals(".1.3.6.1.6.3.15.1.1.3.0", unknown.getFirstVarBind().getName().toString());
        } finally {
            s.close();
        }
    }

    @Test
    void discoveryAfterATimeoutKeepsTheUser() throws Exception {
        // Nothing listens on this free port yet, so the first get runs into the short 300 timeout.
        int port = Peer.freePort();
        SnmpSession s = new SnmpSession("127.0.0.1", port, "", "", 3, 300);
        try {
            s.setV3Params("md5des", "MD5", "md5authpass", "md5privpass");
            assertThrows(TimeoutException.class, () -> s.snmpGetRequest(SYS_NAME));
            // The agent starts on that port only now, and the same session must discover it and
            // authenticate as md5des, so the failed discovery must have kept the USM parameters.
            try (Peer started = Peer.snmpdOn(port, CONF)) {
                assertEquals("v3-agent", sysName(s));
            }
        } finally {
            s.close();
        }
    }

    @Test
    void outOfTimeWindowDiscoversTheEngineAgain() throws Exception {
        SnmpSession s = session();
        try {
            s.setV3Params("md5des", "MD5", "md5authpass", "md5privpass");
            // The first get discovers the engine and learns its time.
            sysName(s);
            SnmpEngine stale = s.engine;
            // Moving the cached engine time 1000 ahead puts the next request outside the agent's
            // time window; the get must still succeed through a new discovery, which replaces the
            // engine object.
            stale.setEngineTime(stale.getEngineTime() + 1000);
            assertEquals("v3-agent", sysName(s));
            assertNotSame(stale, s.engine);
        } finally {
            s.close();
        }
    }
}
