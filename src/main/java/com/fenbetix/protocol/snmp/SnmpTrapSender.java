/*
 * Encodes SNMP traps and sends them as UDP datagrams. v1 traps are encoded directly with a
 * community string. v2c/v3 traps go through encodeTrap, which uses community encoding when no
 * security params are found for the target and builds a v3 message otherwise. All state is static
 * and shared by every caller: a default socket, one engine, a store of users, and a table of
 * params keyed by host and port. addV3Params must run for a given host:port before a v3 send to it
 * will find params.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class SnmpTrapSender {
	/**
	 * Holds the v3 users and the engine that v3 encoding looks up.
	 */
	static SnmpBaseSession paramsManager = new SnmpBaseSession();
	/**
	 * Maps "host:port" strings from hostKey to SecurityParams; a later addV3Params for the same
	 * key replaces the entry.
	 */
	static Hashtable v3Params = new Hashtable();
	/**
	 * Created by the first addV3Params or setSnmpEngine call and reused after that.
	 */
	static SnmpEngine engine;
    static DatagramSocket socket;

    static {
	    try {
	        // Bound to any free local port; used by every send that passes no socket of its own.
	        socket = new DatagramSocket();
	    } catch (Exception e) {}
	}

	private SnmpTrapSender() {
	}

	/**
	 * Sends a V2/V3 trap.
	 */

	public static void sendTrap(String host, int port, SnmpTrap trap, boolean isV3)
		throws SnmpEncodingException, UnknownHostException {
		sendTrap(host, port, trap, isV3, "PUBLIC");
	}

	/**
	 * Sends a V2/V3 trap.
	 */

	public static void sendTrap(String host, int port, SnmpTrap trap, boolean isV3, String community)
		throws SnmpEncodingException, UnknownHostException {
		sendTrap(host, port, trap, isV3, community, socket);
	}

	public static void sendTrap(String host, int port, SnmpTrap trap, boolean isV3,
								String community, DatagramSocket socket) throws SnmpEncodingException, UnknownHostException {
		// Passing null selects the shared static socket.
		if (socket == null)
			socket = SnmpTrapSender.socket;

		SecurityParams params = null;

        if (isV3) {
            // This changes the caller's trap object, and it happens even when no params are found.
            trap.snmpVersion = 3;
            params = (SecurityParams) v3Params.get(hostKey(host, port));
        }

		sendEncodedTrap(host, port, trap, params, community, socket);
	}

	/**
	 * Sends a SnmpV1Trap packet to the target specified.
	 */

	public static void sendTrap(String host, int port, SnmpV1Trap trap)
		throws SnmpEncodingException, UnknownHostException {
		sendTrap(trap, host, port, "PUBLIC");
	}

	/**
	 * Sends a SnmpV1Trap packet to the target specified.
	 */

	public static void sendTrap(SnmpV1Trap trap, String host, int port, String community)
		 throws SnmpEncodingException, UnknownHostException {
	    // A fresh encoder on each call means concurrent v1 sends never share encoder state.
	    PduEncoder encoder = new PduEncoder();

	    DatagramPacket dgram = null;
	    encoder.reset();
	    encoder.encodeV1Trap(trap, community);
	    byte[] result = encoder.getBytes();
	    // The encoded length can be shorter than the byte array, so the packet is built from this
	    // length.
	    int length = encoder.getLength();
	    dgram = new DatagramPacket(result, length);
        dgram.setAddress(InetAddress.getByName(host));
	    dgram.setPort(port);
	    try {
	        if (Logger.getLevelInt() == 0) {
	            Logger.debug("SEND SNMPv1 trap data length = " +
			        				length + ", to " + host + ":" + port);
                Logger.hexDump(result, 0, length);
	        }
	        // v1 traps always use the shared socket. A send IOException is only logged, but an
	        // UnknownHostException from getByName reaches the caller.
	        socket.send(dgram);
	    }
		catch (IOException e) {
		    // log packet send error
		    Logger.error(e);
        }
	}

	/**
	 * Adds v3 parameters for sending SNMP v3 trap.
	 */

	public static synchronized void addV3Params(String user, String authPassword, String privPassword, String authType,
		byte[] engineID, String hostname, int port) {
		addV3Params(user, authPassword, privPassword, 0, authType, engineID, hostname, port);
	}

	/**
	 * Adds v3 parameters for sending SNMP v3 trap.
	 */

	public static synchronized void addV3Params(String user, String authPassword, String privPassword, int privProtocol,
                            String authType, byte[] engineID, String hostname, int port) {
		CryptoInit.init();

		// A known user with this engine ID is updated in place and bound to this host:port; no new
		// params or engine are created.
		SecurityParams params = paramsManager.lookupUser(user, engineID);

		if (params != null) {
			paramsManager.updateSecurityParams(params, authPassword, privPassword, privProtocol, authType);
			v3Params.put(hostKey(hostname, port), params);
			return;
		}

		params = new SecurityParams(user, authPassword, privPassword, privProtocol, authType, engineID);
		paramsManager.addSecurityParams(params);

		// Only the first registration's engineID seeds the engine; later IDs don't change it here,
		// but setSnmpEngine can.
		if (engine == null) {
			engine = new SnmpEngine("localhost", 0, engineID);
			paramsManager.addEngine(engine);
		}

		v3Params.put(hostKey(hostname, port), params);
	}

    /**
     * Creates the single shared engine if it is absent, then overwrites its host, ID, time and
     * boots in place; a null host becomes "localhost".
     */
    public static synchronized void setSnmpEngine(String host, byte[] engineId, int engineTime, int engineBoots) {
        if (host == null)
            host = "localhost";

        if (engine == null) {
            engine = new SnmpEngine(host, 0, engineId);
            paramsManager.addEngine(engine);
        }

        engine.setHost(host);
        engine.setEngineID(engineId);
        engine.setEngineTime(engineTime);
        engine.setEngineBoots(engineBoots);
    }

	private static String hostKey(String hostname, int port) {
		return hostname + ":" + port;
	}

    static TransportData encodeTrap(String hostname, int port, SnmpPdu pdu, SecurityParams params, String community)
    		throws SnmpEncodingException{
        byte[] result = null;
        int length = 0;
        // The one community string serves as both the read and the write community.
        SnmpTarget target = new SnmpTarget(hostname, port, community, community);
        if (params == null) {
            PduEncoder encoder = new PduEncoder();
            encoder.encode(pdu, 1, target.getReadCommunity(), target.getWriteCommunity());
            result = encoder.getBytes();
            length = encoder.getLength();
        }
        else {
            // This sets the context engine ID on the caller's PDU from the user's params before
            // encoding.
            pdu.setContextEngineID(params.getEngineID());
            SnmpV3Message msg = new SnmpV3Message(pdu);
            // encodeForEngine returns the encoded length, and getResult may be longer than that,
            // so the length is kept separately.
            length = msg.encodeForEngine(engine, paramsManager, params);
            result = msg.getResult();
        }
        return new TransportData(result, length);
    }
	static void sendEncodedTrap(String hostname, int port, SnmpPdu pdu, SecurityParams params, String community, DatagramSocket socket)
		throws SnmpEncodingException, UnknownHostException {

	    DatagramPacket dgram = null;
	    try {
	        TransportData data = encodeTrap(hostname, port, pdu, params, community);
	        dgram = new DatagramPacket(data.getData(), data.getLength());
            dgram.setAddress(InetAddress.getByName(hostname));
	        dgram.setPort(port);
	        if (Logger.getLevelInt() == 0) {
	            Logger.debug("SEND v2c/v3 trap data length = " +
			        				data.getLength() + ", to " + hostname + ":" + port);
                Logger.hexDump(data.getData(), 0, data.getLength());
	        }
	        socket.send(dgram);
	    }
		catch (UnknownHostException e) {
		    // an unknown host reaches the caller, as for v1 traps; send failures are only logged
		    throw e;
		}
		catch (IOException e) {
		    // log packet send error
		    Logger.error(e);
        }
	}
}
