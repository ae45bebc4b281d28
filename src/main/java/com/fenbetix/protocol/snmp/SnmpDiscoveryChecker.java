package com.fenbetix.protocol.snmp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Answers the discovery steps of an SNMPv3 sender towards this receiver, the authoritative engine
 * for informs (RFC 3414 section 4): a message for an empty or other engine ID gets a Report of
 * usmStatsUnknownEngineIDs, sent without authentication, so the sender learns the engine ID; an
 * authenticated message outside the time window gets an authenticated Report of
 * usmStatsNotInTimeWindows, so the sender learns the engine boots and time.
 */
class SnmpDiscoveryChecker {

    static final String USM_STATS_UNKNOWN_ENGINE_IDS = ".1.3.6.1.6.3.15.1.1.4.0";
    static final String USM_STATS_NOT_IN_TIME_WINDOWS = ".1.3.6.1.6.3.15.1.1.2.0";
    static final int TIME_WINDOW = 150;

    private SnmpDiscoveryChecker() {
    }

    /**
     * Sends the Report a discovery message asks for.
     * @return 1 when a Report was sent, 0 when the message is to be processed as usual.
     */
    static int checkDiscovery(SnmpV3Message msg, byte[] engineID, int engineTime, int engineBoots,
            DatagramSocket socket, InetAddress address, int port, SnmpBaseSession session,
            SnmpCounter32 unknownEngineIDs, SnmpCounter32 notInTimeWindows) throws IOException {
        // only a reportable message may be answered with a Report (RFC 3412 7.1.3)
        if (!msg.header.reportable) {
            return 0;
        }
        byte[] msgEngineID = msg.getEngineID();
        String oid;
        SnmpCounter32 counter;
        byte securityLevel;
        if (msgEngineID.length == 0 || !Arrays.equals(msgEngineID, engineID)) {
            oid = USM_STATS_UNKNOWN_ENGINE_IDS;
            counter = unknownEngineIDs;
            securityLevel = 0;
        } else if (msg.getSecurityLevel() > 0 && (msg.getEngineBoots() != engineBoots
                || Math.abs(msg.getEngineTime() - engineTime) > TIME_WINDOW)) {
            oid = USM_STATS_NOT_IN_TIME_WINDOWS;
            counter = notInTimeWindows;
            securityLevel = 1;
        } else {
            return 0;
        }

        SnmpCounter32 value;
        synchronized (counter) {
            counter.setValue((counter.getValue() + 1) & 0xFFFFFFFFL);
            value = new SnmpCounter32(counter.getValue());
        }
        SnmpPdu report = new SnmpPdu(-88, new SnmpVarBind[] { new SnmpVarBind(new SnmpOID(oid), value) });
        report.setRequestID(((SnmpPdu) msg.getResultPdu()).getRequestID());

        // SnmpPduSender sends at the security level of the message it answers
        msg.header.securityLevel = securityLevel;
        // time before boots, in the order SnmpTrapdPacketTask passes them for its Response
        SnmpPduSender.sendPdu(report, msg, socket, address, port, engineID, engineTime, engineBoots, session, false);
        return 1;
    }
}
