/*
 * Handles one datagram received by the trap listener, on a worker thread. It reads the SNMP
 * version and decodes the packet: SNMPv3 goes through SnmpV3Message with the session's engine ID,
 * and other versions use a plain BER decode. It then answers inform requests and passes traps and
 * informs to the session's listeners. For SNMPv3 informs, SnmpDiscoveryChecker first gets the
 * chance to consume a discovery packet, using the session's engine ID, time, boots and socket.
 * Replies leave on the session's socket toward the packet's source address and port, and any
 * exception is logged and the packet dropped.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.protocol.Msg;
import com.fenbetix.util.Logger;

import java.net.InetAddress;

class SnmpTrapdPacketTask implements Runnable
{
    byte[] packet;
    /**
     * Number of valid bytes in packet; every decoder here is bounded by this count.
     */
    int length;
    InetAddress sourceAddress;
    int sourcePort;
    private final SnmpTrapdSession session;

    public SnmpTrapdPacketTask(SnmpTrapdSession session, byte[] packet, int length, InetAddress sourceAddress, int sourcePort)
    {
        this.session = session;
        this.packet = packet;
        this.length = length;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
    }

    public void run()
    {
        // At logger level 0 the raw buffer is dumped before decoding, so a packet that fails to
        // decode still appears in the log.
        if (Logger.getLevelInt() == 0)
            Logger.hexDump(packet);
        SnmpDataType req = null;
        SnmpV3Message v3Packet = null;
        try
        {
            int version = BerInputStream.getSnmpVersion(packet, length);
            if (version == 3)
            {
                // checkType 2 selects the receiver checks in decodePduMsg. The user is looked up
                // under the session's engine ID, or under a known engine named in the message. A
                // message with no engine ID and no authentication gets through without user
                // checks, so discovery can be answered below.
                v3Packet = SnmpV3Message.decodePduMsg(-1, packet, length, session, 2, session.engineID);
                req = v3Packet.getResultPdu();
            }
            else
            {
                BerInputStream dec = new BerInputStream(packet, length);
                req = dec.decodePdu(false);
            }

            //inform request
            if (req.getType() == 320
                    || req.getType() == -90)
            {
                // The discovery check runs before any reply, so a probe is answered by
                // SnmpDiscoveryChecker instead of being acknowledged as an inform; a positive
                // result means the packet has already been handled.
                if (version == 3)
                {
                    // A v3 reply needs the local engine ID, so without one the inform is dropped
                    // and no listener is notified.
                    if (session.engineID == null)
                    {
                        Logger.warn("Can't receive SNMPv3 inform because engineID is not provided.");
                        return; //cannot submit v3 request without valid engineID
                    }
                    //check if it's a discovery packet
                    if (SnmpDiscoveryChecker.checkDiscovery(v3Packet, session.engineID,
                            SnmpTrapdSession.getEngineTime(),
                            SnmpTrapdSession._engineBoots,
                            SnmpTrapdSession.getSocketOf(session),
                            sourceAddress, sourcePort, session,
                            SnmpTrapdSession.getUnknownEngineIDsCounter(),
                            SnmpTrapdSession.getNotInTimeWindowsCounter()) > 0)
                    {
                        return; //discovery request
                    }
                }
                SnmpPdu respPdu = (SnmpPdu) req;
                if (respPdu.getCommand() == -90) //v2 inform
                {
                    Logger.debug("handle snmpv2 inform request");
                    // The decoded inform object itself becomes the response, so its request ID and
                    // contents go back as they arrived.
                    respPdu.setCommand(-94); //response
                    if (version == 3)
                    {
                        // The v3 reply reuses the security context of the received message
                        // (v3Packet) together with the local engine ID, time and boots.
                        SnmpPduSender.sendPdu(respPdu, v3Packet,
                                SnmpTrapdSession.getSocketOf(session), sourceAddress, sourcePort,
                                session.engineID,
                                SnmpTrapdSession.getEngineTime(),
                                SnmpTrapdSession._engineBoots, session, false);
                    }
                    else
                    {
                        SnmpPduSender.sendPdu(respPdu,
                                SnmpTrapdSession.getSocketOf(session), sourceAddress, sourcePort, false);
                    }
                }
            }


            // Listeners are notified only after any inform reply has been sent, so the sender is
            // acknowledged even if a listener throws.
            switch (req.getType())
            {
                case -92: //v1 trap
                {
                    session.notifyListeners(new Msg[]{(Msg) req});
                    break;
                }
                case -89: //v2 trap
                case -90: //inform
                {
                    // v2 traps and informs share this path. The notification is stamped with the
                    // version and with both endpoints, and the destination is taken from the local
                    // address and port of the session's socket.
                    SnmpV2Notification notif = (SnmpV2Notification) req;
                    notif.setVersion(version);
                    notif.setIpAddress(sourceAddress);
                    notif.setSourcePort(sourcePort);
                    notif.setDestinationAddress(SnmpTrapdSession.getSocketOf(session).getLocalAddress().getHostAddress());
                    notif.setDestinationPort(SnmpTrapdSession.getSocketOf(session).getLocalPort());
                    session.notifyListeners(new Msg[]{notif});
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Decoding, security and send failures all end here; the packet is dropped and the
            // task returns.
            Logger.error(e);
        }
    }


}
