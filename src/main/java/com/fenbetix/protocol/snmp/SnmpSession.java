/*
 * Acts as an SNMP manager session that turns OIDs or MIB names into request PDUs, encodes them for
 * the target's version, and sends them over the inherited transport layer. Version 3 traffic goes
 * through SnmpV3Message with the session's security parameters, and the engine is discovered
 * lazily on the first v3 send. Other versions go through PduEncoder with the target's communities.
 * Blocking calls go through send, which retries and matches request IDs. Asynchronous calls
 * register the PDU in pendingRequests, and receiveObject later hands back only replies that match
 * a pending entry. Walk, subtree and table methods chain repeated get-next or get-bulk requests,
 * each continuing from the last name returned.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.protocol.Listener;
import com.fenbetix.protocol.TimeoutException;
import com.fenbetix.util.BooleanHolder;
import com.fenbetix.util.CTreeNode;
import com.fenbetix.util.Logger;
import com.fenbetix.util.MibLookup;
import com.fenbetix.util.MibParseException;
import com.fenbetix.util.MibTreeNode;
import com.fenbetix.util.RequestMap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.text.ParseException;

/**
 * Relies on the transport layer, target, retry count, timeout, engine registry and discovery flag
 * it inherits from SnmpBaseSession. MIB loading is static and shared by all sessions.
 */
public class SnmpSession extends SnmpBaseSession {

    /**
     * Holds asynchronous requests by request ID. sendPdu adds an entry only when waitForResponse
     * is true, and receiveObject removes it on the first matching reply. Blocking send never
     * registers here.
     */
    RequestMap pendingRequests = new RequestMap();

    /**
     * Set by setV3Params and read on every v3 encode and decode. discoverEngine changes its level
     * and user name for the duration of a probe, then restores them.
     */
    SecurityParams securityParams;
    /**
     * Null until discovery. While it is null and the target is version 3, sendPdu runs
     * discoverEngine. send clears it on decoding error 1003, and setV3Params clears it so that new
     * credentials are always rediscovered.
     */
    SnmpEngine engine;

    /**
     * Context defaults, applied by getPduData only to v3 PDUs that carry no context name of their
     * own.
     */
    String contextName;
    byte[] contextEngineID;

    /**
     * The same object handed to the base constructor. Its version is read on every encode and
     * decode, so setVersion and ensureVersion affect all later requests.
     */
    SnmpTarget target;

    boolean closed = false;

    /**
     * MIB version passed to name lookups in the single-name requests, the bulk requests and the
     * table lookup.
     */
    String mibVersion;

    volatile boolean polling;


    /**
     * A timeout of 0 is passed through to the base session.
     */
    public SnmpSession(String host, int port, String readCommunity, String writeCommunity, int version)
            throws IOException {
        this(new SnmpTarget(host, port, readCommunity, writeCommunity, version), 0);
    }

    public SnmpSession(String host, int port, String readCommunity, String writeCommunity, int version, int timeout)
            throws IOException {
        this(new SnmpTarget(host, port, readCommunity, writeCommunity, version), timeout);
    }

    /**
     * Keeps its own reference to the target so that it can read and change the version directly.
     */
    public SnmpSession(SnmpTarget target, int timeout) throws IOException {
        super(target, timeout);
        this.target = target;
    }

    public SnmpSession(SnmpTarget target) throws IOException {
        this(target, 0);
    }

    public void setMibVersion(String mibVersion) {
        this.mibVersion = mibVersion;
    }

    public String getMibVersion() {
        return this.mibVersion;
    }



    /**
     * Every static MIB method delegates to MibUtil. In the overloads without saveDir, saveDir is
     * passed as null.
     */
    public static void loadMib(String fileName, String saveDir) throws IOException, ParseException {
        MibUtil.loadMib(fileName, saveDir);
    }

    public static void loadMib(String fileName) throws IOException, ParseException {
        loadMib(fileName, null);
    }

    public static void loadMib(String fileName, boolean compile, String saveDir) throws IOException, ParseException {
        MibUtil.loadMib(fileName, compile, saveDir);
    }

    public static void loadMib(String fileName, boolean compile) throws IOException, ParseException {
        loadMib(fileName, compile, null);
    }

    public static void loadMib2() {
        MibUtil.loadMib2();
    }

    /**
     * Defaults compile to true.
     */
    public static void loadMibs(String[] fileNames, String saveDir) throws IOException, MibParseException {
        loadMibs(fileNames, true, saveDir);
    }

    public static void loadMibs(String[] fileNames, boolean compile, String saveDir) throws IOException,
            MibParseException {
        MibUtil.loadMibs(fileNames, compile, saveDir);
    }

    public static void unloadMib(String moduleName) {
        MibUtil.unloadMib(moduleName);
    }

    public static MibTreeNode parseMib(String fileName) throws IOException, MibParseException {
        return MibUtil.parseMib(fileName);
    }

    public static MibTreeNode parseMib(String fileName, boolean removeRoot) throws IOException, MibParseException {
        return MibUtil.parseMib(fileName, removeRoot);
    }

    /**
     * Defaults removeRoot to true. Each file is parsed into its own tree rather than merged.
     */
    public static MibTreeNode[] parseMibsWithoutMerge(String[] fileNames) throws IOException, MibParseException {
        return MibUtil.parseMibsWithoutMerge(fileNames, true);
    }

    public static MibTreeNode[] parseMibsWithoutMerge(String[] fileNames, boolean removeRoot) throws IOException,
            MibParseException {
        return MibUtil.parseMibsWithoutMerge(fileNames, removeRoot);
    }


    /**
     * Discovery is skipped while discoveringEngine is set, because discoverEngine itself sends
     * through send and then sendPdu, which would otherwise recurse.
     */
    protected void sendPdu(SnmpPdu pdu, boolean waitForResponse) throws IOException {
        if (target.getVersion() == 3 && engine == null && !discoveringEngine) {
            discoverEngine();
        }

        TransportData data;
        try {
            // Encoding failures are logged and rethrown as an IOException, so callers deal with
            // one exception type.
            data = getPduData(pdu);
        } catch (SnmpEncodingException e) {
            Logger.error(e);
            throw new IOException("Corrupted PDU data");
        }

        if (waitForResponse) {
            // Registered before the packet leaves, so a reply arriving at once can still be
            // matched by receiveObject.
            pendingRequests.put(pdu.getRequestID(), pdu);
        }

        // Hex dumps are produced only at log level 0.
        if (Logger.getLevelInt() == 0) {
            Logger.debug("SEND data length = " + data.getLength());
            Logger.hexDump(data.getData());
        }

        // type 1: connection-oriented transport, opened on demand
        if (_transportLayer.getType() == 1) {
            if (!_transportLayer.isConnected()) _transportLayer.open(target.getHost(), target.getPort());
        }

        // The data is sent as encoded, with no length check.
        _transportLayer.send(data);
    }

    /**
     * Encodes a PDU for the current target version and returns the bytes together with the length
     * the encoder reported.
     */
    public TransportData getPduData(SnmpPdu pdu) throws SnmpEncodingException {
        byte[] pduData;
        int len = 0;

        if (target.getVersion() == 3) {
            // A PDU that already has a context name keeps both its context name and its context
            // engine ID untouched.
            if (pdu.getContextName() == null) {
                pdu.setContextName(this.contextName);

                // A null or empty contextEngineID (EMPTY_BYTES is the default) falls back to the
                // ID of the engine registered for the target.
                if (contextEngineID != null && contextEngineID.length != 0) {
                    pdu.setContextEngineID(contextEngineID);
                } else {
                    pdu.setContextEngineID(lookupEngine(_target).getEngineID());
                }
            }

            SnmpV3Message msg = new SnmpV3Message(pdu);
            len = msg.encodeForTarget(_target, this, this.securityParams);
            pduData = msg.getResult();

        } else {

            PduEncoder encoder = new PduEncoder();
            // Both communities are passed, and the choice between them is left to PduEncoder.
            encoder.encode(pdu, target.getVersion(), target.getReadCommunity(), target.getWriteCommunity());
            pduData = encoder.getBytes();
            len = encoder.getLength();
        }

        return new TransportData(pduData, len);
    }

    /**
     * Does not wait for a reply. The timeout is set to 0 first, and the PDU is registered as
     * pending before startThread is called. Replies come back through receiveObject.
     */
    public void asyncSend(SnmpPdu pdu) throws IOException {
        setTimeout(0);
        this.sendPdu(pdu, true);
        this.startThread();
    }

    /**
     * Uses the same command code as snmpGetRequest but returns at once. Any reply is delivered
     * through the asynchronous path.
     */
    public void asyncSnmpGetRequest(String oidName) throws IOException {
        sendRequest(-96, oidName, false);
    }

    public void asyncSnmpGetRequest(SnmpOID oid) throws IOException {
        sendRequest(-96, oid, false);
    }

    public void asyncSnmpGetRequest(String[] oidNames) throws IOException {
        sendRequest(-96, oidNames, false);
    }

    public void asyncSnmpGetRequest(SnmpOID[] oids) throws IOException {
        sendRequest(-96, oids, false);
    }

    /**
     * Uses the get-next command code that snmpGetNextRequest uses.
     */
    public void asyncSnmpGetNextRequest(String oidName) throws IOException {
        sendRequest(-95, oidName, false);
    }

    public void asyncSnmpGetNextRequest(SnmpOID oid) throws IOException {
        sendRequest(-95, oid, false);
    }

    public void asyncSnmpGetNextRequest(String[] oidNames) throws IOException {
        sendRequest(-95, oidNames, false);
    }

    public void asyncSnmpGetNextRequest(SnmpOID[] oids) throws IOException {
        sendRequest(-95, oids, false);
    }

    /**
     * Resolves names with the session's mibVersion. sendBulkRequest then sets the bulk command and
     * may raise the target version.
     */
    public void asyncSnmpGetBulkRequest(String[] identifiers, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpOID[] oids = toOIDsInMib(identifiers, mibVersion);
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(oids);
        sendBulkRequest(pdu, nonRepeaters, maxRepetitions, false);
    }

    public void asyncSnmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(oids);
        sendBulkRequest(pdu, nonRepeaters, maxRepetitions, false);
    }

    /**
     * Registers the PDU as pending, sends it, and immediately closes a connection-oriented
     * transport.
     */
    public void write(SnmpPdu pdu) throws IOException {
        sendPdu(pdu, true);

        if (_transportLayer.getType() == 1) {
            _transportLayer.close();
        }
    }

    /**
     * Blocks until a reply with a pending request ID arrives, passing -1 as the request ID to the
     * decoder. Non-PDU results, including null, are skipped, as are replies whose ID is not
     * pending. Decoding failures are logged and reading continues, while other IOExceptions
     * propagate to the caller.
     */
    protected Object receiveObject() throws IOException {

        while (true) {
            try {
                SnmpDataType response = receivePdu(-1);
                if (!(response instanceof SnmpPdu)) {
                    continue;
                }
                SnmpPdu pdu = (SnmpPdu) response;
                Object o = pendingRequests.get(pdu.getRequestID());
                if (o == null) {
                    continue;
                } else {
                    // Removal means a duplicate reply with the same ID is discarded later.
                    pendingRequests.remove(pdu.getRequestID());
                }
                return pdu;
            } catch (SnmpDecodingException e) {
                Logger.warn("Received corrupted packet");
            }
        }
    }

    /**
     * Synchronous request. Each of _tries attempts resends the PDU and keeps reading until the
     * transport times out. Replies with a different request ID are logged and skipped without
     * using up an attempt. A TimeoutException is thrown only if no reply other than a v1 trap
     * arrived in any attempt; otherwise the last one is returned.
     */
    public synchronized SnmpPdu send(SnmpPdu pdu) throws IOException {
        SnmpPdu ret = null;
        // Captured once, so every retry resends the same PDU with the same request ID.
        int requestID = pdu.getRequestID();

        for (int i = 0; i < _tries; i++) {
            // Not registered as pending, so replies are read only by the loop below.
            sendPdu(pdu, false);

            long startTime = System.currentTimeMillis();
            while (true) {
                try {
                    SnmpDataType respObj = null;

                    try {
                        // The request ID is handed to the v3 decoder. A connection-oriented
                        // transport is closed after each packet received.
                        respObj = receivePdu(requestID);
                        if (_transportLayer.getType() == 1) {
                            _transportLayer.close();
                        }
                    } catch (InterruptedIOException e) {
                        Logger.info("receive time out.");
                        // A receive timeout ends only the current attempt. The outer loop then
                        // resends, up to _tries times in total.
                        break;
                    }

                    if (respObj == null) continue;
                    // a v1 trap (-92) is no reply and does not replace the last response
                    if (respObj.getType() != -92) {
                        ret = (SnmpPdu) respObj;
                    }
                    // Skips a trap that arrived before any other reply, because ret is still null.
                    if (ret == null) continue;

                    if (requestID == ret.getRequestID()) {
                        return ret;
                    }

                    Logger.info("Request ID does NOT match. Go back to " + "receive() again.");
                    Logger.info("Send PDU's request ID = " + requestID + ", " + "received PDU's request ID = "
                            + ret.getRequestID());

                } catch (SnmpDecodingException e) {
                    // forget the engine so that it is discovered again
                    if (e.getErrorCode() == 1003) {
                        engine = null;
                    }

                    Logger.error(e);
                }
            }

        }

        if (ret == null) {
            throw new TimeoutException("time out after retries");
        }

        return ret;
    }

    /**
     * Reads one packet and decodes it by target version. For v3 the expected requestId and this
     * session are handed to the decoder.
     */
    private SnmpDataType receivePdu(int requestId) throws IOException, SnmpDecodingException {
        TransportData data = new TransportData();

        _transportLayer.receive(data);
        byte[] recbuf = data.getData();
        int packetLength = data.getLength();

        if (Logger.getLevelInt() == 0) {
            Logger.debug("RECV data length = " + packetLength);
            Logger.hexDump(recbuf);
        }

        SnmpDataType response = null;

        if (target.getVersion() == 3) {
            SnmpV3Message snmpV3Msg = SnmpV3Message.decodePduMsg(requestId, recbuf, packetLength, this);
            response = snmpV3Msg.getResultPdu();
            // When the session expects authentication (level above 0) and the reply carries empty
            // authentication parameters, the PDU is returned marked authFailed rather than
            // dropped.
            if (response != null && securityParams != null && securityParams.getSecurityLevel() > 0) {
                int len = snmpV3Msg.getAuthenticationParameters().length;
                if (len == 0) {
                    ((SnmpPdu) response).authFailed = true;
                }
            }
        } else {
            BerInputStream decoder = new BerInputStream(data);
            response = decoder.decodePdu(false);
        }

        if (response != null) {
            if (response instanceof SnmpPdu) {
                SnmpPdu pdu = (SnmpPdu) response;
                // The source is set from the target's host and port, not read from the packet. The
                // destination is the local transport's host and port.
                pdu.setSourceAddress(target.getHost());
                pdu.setSourcePort(target.getPort());
                pdu.setDestinationAddress(_transportLayer.getHostName());
                pdu.setDestinationPort(_transportLayer.getPort());
            }
        }

        return response;
    }

    /**
     * These overloads block through send and return its reply, or throw TimeoutException.
     */
    public SnmpPdu snmpGetRequest(String oidName) throws IOException {
        return sendRequest(-96, oidName, true);
    }

    public SnmpPdu snmpGetRequest(SnmpOID oid) throws IOException {
        return sendRequest(-96, oid, true);
    }

    public SnmpPdu snmpGetRequest(String[] oids) throws IOException {
        return sendRequest(-96, oids, true);
    }

    public SnmpPdu snmpGetRequest(SnmpOID[] oids) throws IOException {
        return sendRequest(-96, oids, true);
    }

    /**
     * Gets startNode, then issues get-next requests from each returned name until a name compares
     * at or beyond endNode, or the agent reports no more. With endNode null, only hasMore stops
     * the loop. The first reply reaches the listener only when its error status is 0. A get-next
     * reply whose name has already passed endNode is still delivered, because the comparison
     * happens before the next request.
     */
    public void snmpGetRequest(SnmpOID startNode, SnmpOID endNode, Listener listener) throws IOException {
        SnmpPdu pdu = snmpGetRequest(startNode);
        if (pdu.getErrorStatus() == 0) {
            listener.handleMsg(this, pdu);
        }
        SnmpVarBind vb = pdu.getFirstVarBind();
        while (true) {
            SnmpOID oidName = vb.getName();
            if (endNode != null) {
                int val = oidName.compareTo(endNode);
                if (val >= 0) {
                    break;
                }
            }
            pdu = snmpGetNextRequest(oidName);
            listener.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getFirstVarBind();
        }
    }

    /**
     * Resolves with no MIB version.
     */
    static SnmpOID toOID(String objectId) {
        return toOIDInMib(objectId, null);
    }

    static SnmpOID toOIDInMib(String objectId, String mibVersion) {
        char c = objectId.charAt(0);
        if ((c >= '0' && c <= '9') || (c == '.' && Character.isDigit(objectId.charAt(1)))) {

            return new SnmpOID(objectId);
        }

        SnmpOID oid = MibUtil.lookupOID(objectId, mibVersion);
        if (oid == null) {
            throw new IllegalArgumentException("Passed MIB node name can't be translated to numeric OID. Either "
                    + "the corresponding MIB is not loaded (call loadMib method to load)"
                    + " or OID name is not spelled correctly");
        }
        return oid;
    }

    static SnmpOID[] toOIDs(String[] ids) {
        return toOIDsInMib(ids, null);
    }

    /**
     * Resolves names in order. The first one that cannot be resolved throws, and no array is
     * returned.
     */
    static SnmpOID[] toOIDsInMib(String[] ids, String mibVersion) {
        SnmpOID[] ret = new SnmpOID[ids.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = toOIDInMib(ids[i], mibVersion);
        }
        return ret;
    }

    /**
     * Builds a single-OID PDU with the given command. waitForResponse chooses between the blocking
     * send and asyncSend, and the asynchronous branch returns null.
     */
    private SnmpPdu sendRequest(int cmd, String oidName, boolean waitForResponse) throws IOException {
        SnmpOID oid = toOIDInMib(oidName, mibVersion);

        SnmpPdu pdu = new SnmpPdu();
        pdu.setOID(oid);
        pdu.setCommand(cmd);

        if (waitForResponse) {
            return send(pdu);
        } else {
            asyncSend(pdu);
            return null;
        }
    }

    private SnmpPdu sendRequest(int cmd, SnmpOID oid, boolean waitForResponse) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(cmd);
        pdu.setOID(oid);
        if (waitForResponse) {
            return send(pdu);
        } else {
            asyncSend(pdu);
            return null;
        }
    }

    /**
     * Resolves each name through toOID, which uses no MIB version.
     */
    private SnmpPdu sendRequest(int cmd, String[] oidNames, boolean waitForResponse) throws IOException {
        SnmpOID[] oids = new SnmpOID[oidNames.length];
        for (int i = 0; i < oidNames.length; i++) {
            oids[i] = toOID(oidNames[i]);
        }
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(cmd);
        pdu.setOIDs(oids);
        if (waitForResponse) {
            return send(pdu);
        } else {
            asyncSend(pdu);
            return null;
        }
    }

    private SnmpPdu sendRequest(int cmd, SnmpOID[] oids, boolean waitForResponse) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setCommand(cmd);
        pdu.setOIDs(oids);
        if (waitForResponse) {
            return send(pdu);
        } else {
            asyncSend(pdu);
            return null;
        }
    }

    public SnmpPdu snmpGetNextRequest(String oidName) throws IOException {
        return sendRequest(-95, oidName, true);
    }

    public SnmpPdu snmpGetNextRequest(SnmpOID oid) throws IOException {
        return sendRequest(-95, oid, true);
    }

    public SnmpPdu snmpGetNextRequest(String[] oidNames) throws IOException {
        return sendRequest(-95, oidNames, true);
    }

    public SnmpPdu snmpGetNextRequest(SnmpOID[] oids) throws IOException {
        return sendRequest(-95, oids, true);
    }

    /**
     * Uses the caller's PDU and varbinds as given. A fresh request ID is taken on every call, so a
     * PDU reused for several sets never repeats an ID.
     */
    public SnmpPdu snmpSetRequest(SnmpPdu pdu) throws IOException {
        pdu.setCommand(-93);
        pdu.nextRequestID();
        return send(pdu);
    }

    /**
     * Names are resolved with the session's mibVersion.
     */
    public SnmpPdu snmpGetBulkRequest(String[] oidNames, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(toOIDsInMib(oidNames, mibVersion));
        return sendBulkRequest(pdu, nonRepeaters, maxRepetitions, true);
    }

    public SnmpPdu snmpGetBulkRequest(SnmpOID[] oids, int nonRepeaters, int maxRepetitions) throws IOException {
        SnmpPdu pdu = new SnmpPdu();
        pdu.setOIDs(oids);
        return sendBulkRequest(pdu, nonRepeaters, maxRepetitions, true);
    }

    private SnmpPdu sendBulkRequest(SnmpPdu pdu, int nonRepeaters, int maxRepetitions, boolean waitForResponse)
            throws IOException {
        // Runs before encoding, because getPduData reads the target version when the PDU is
        // encoded.
        ensureVersion();

        pdu.setCommand(-91);
        pdu.setNonRepeaters(nonRepeaters);
        pdu.setMaxRepetitions(maxRepetitions);

        if (waitForResponse)
            return send(pdu);
        else {
            asyncSend(pdu);
            return null;
        }
    }

    // bulk and inform requests need at least version 1
    private void ensureVersion() {
        // Changes the shared target, so a session created with version 0 sends every later
        // request, of any kind, as version 1.
        if (target.getVersion() < 1) target.setVersion(1);
    }

    public void snmpWalk(String rootNode, Listener listener) throws IOException {
        snmpWalk(toOID(rootNode), listener);
    }

    /**
     * Walks from rootNode with get-next, with no subtree bound. Each reply, including the last
     * one, goes to the listener, and the next request always starts from the first varbind's name.
     * Only hasMore ends the walk.
     */
    public void snmpWalk(SnmpOID rootNode, Listener listener) throws IOException {
        SnmpPdu pdu = snmpGetNextRequest(rootNode);
        listener.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }
        SnmpVarBind vb = pdu.getFirstVarBind();
        while (true) {
            SnmpOID oidName = vb.getName();
            pdu = snmpGetNextRequest(oidName);
            listener.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getFirstVarBind();
        }
    }

    public void snmpBulkWalk(String rootNode, Listener listener) throws IOException {
        snmpBulkWalk(toOID(rootNode), listener);
    }

    /**
     * Like snmpWalk but with get-bulk, using 0 non-repeaters and 50 repetitions. Each request
     * continues from the last varbind of the previous reply.
     */
    public void snmpBulkWalk(SnmpOID rootNode, Listener listener) throws IOException {
        int maxRepetitions = 50;
        SnmpPdu pdu = snmpGetBulkRequest(new SnmpOID[] { rootNode }, 0, maxRepetitions);
        listener.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }
        SnmpVarBind vb = pdu.getLastVarBind();

        while (true) {
            SnmpOID oidName = vb.getName();
            pdu = snmpGetBulkRequest(new SnmpOID[] { oidName }, 0, maxRepetitions);
            listener.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getLastVarBind();
        }
    }

    public void snmpGetSubtree(String rootNodeName, Listener listener) throws IOException {
        snmpGetSubtree(toOID(rootNodeName), listener);
    }

    /**
     * Ends with a reply emptied of varbinds as soon as get-next leaves rootNode by prefix. For
     * example, with root 1.3.6.1.2.1.2, a returned name 1.3.6.1.2.1.3.1.0 ends the walk. The
     * emptied reply is still delivered to the listener, with hasMore false, so the listener always
     * sees the end.
     */
    public void snmpGetSubtree(SnmpOID rootNode, Listener listener) throws IOException {
        boolean isInTree;
        boolean hasMore;
        SnmpPdu pdu = snmpGetNextRequest(rootNode);
        SnmpVarBind vb = pdu.getFirstVarBind();
        isInTree = vb.getName().startsWith(rootNode);
        if (!isInTree) {
            pdu.removeAllVarBinds();
            pdu.setHasMore(false);
        }

        listener.handleMsg(this, pdu);
        hasMore = pdu.hasMore();
        if (!hasMore) {
            return;
        }

        while (true) {
            pdu = snmpGetNextRequest(vb.getName());
            vb = pdu.getFirstVarBind();
            isInTree = vb.getName().startsWith(rootNode);

            if (!isInTree) {
                pdu.setHasMore(false);
                pdu.removeAllVarBinds();
            }

            listener.handleMsg(this, pdu);

            if (!pdu.hasMore()) {
                return;
            }
        }
    }

    public void snmpBulkGetSubtree(String rootNode, Listener listener) throws IOException {
        snmpBulkGetSubtree(toOID(rootNode), listener);
    }

    public void snmpBulkGetSubtree(SnmpOID rootNode, Listener listener) throws IOException {
        snmpBulkGetSubtree(rootNode, listener, -1);
    }

    /**
     * A negative maxRepetitions selects 50. Each reply is trimmed to rootNode before the listener
     * sees it. The next request starts from the last varbind, which at that point is still inside
     * the tree.
     */
    public void snmpBulkGetSubtree(SnmpOID rootNode, Listener listener, int maxRepetitions) throws IOException {
        if (maxRepetitions < 0) {
            maxRepetitions = 50;
        }

        SnmpPdu pdu = snmpGetBulkRequest(new SnmpOID[] { rootNode }, 0, maxRepetitions);
        pdu = trimToSubtree(rootNode, pdu);
        listener.handleMsg(this, pdu);
        if (!pdu.hasMore()) {
            return;
        }

        SnmpVarBind vb = pdu.getLastVarBind();

        while (true) {
            SnmpOID oidName = vb.getName();
            pdu = snmpGetBulkRequest(new SnmpOID[] { oidName }, 0, maxRepetitions);
            pdu = trimToSubtree(rootNode, pdu);
            listener.handleMsg(this, pdu);
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getLastVarBind();
        }
    }

    private SnmpPdu trimToSubtree(SnmpOID rootNode, SnmpPdu pdu) {
        boolean inTree = pdu.getLastVarBind().getName().startsWith(rootNode);
        if (inTree) {
            return pdu;
        }
        pdu.setHasMore(false);

        for (int i = 0; i < pdu.getVarBindCount(); i++) {
            SnmpVarBind vb = pdu.getVarBind(i);
            if (vb.getName().startsWith(rootNode)) {
                continue;
            }
            pdu.removeAllVarBinds(i);
            return pdu;
        }
        return pdu;
    }

    public SnmpVarBind[] snmpGetSubtree(String rootNodeName) throws IOException {
        return snmpGetSubtree(toOID(rootNodeName));
    }

    /**
     * Collects the first varbind of each get-next reply while it stays within rootNode. An
     * immediate exit from the tree gives an empty array. A reply whose hasMore is false ends the
     * loop before its varbind is examined.
     */
    public SnmpVarBind[] snmpGetSubtree(SnmpOID rootNode) throws IOException {
        SnmpVarBindList list = new SnmpVarBindList();
        boolean isInTree;
        SnmpPdu pdu = snmpGetNextRequest(rootNode);
        SnmpVarBind vb = pdu.getFirstVarBind();

        SnmpOID oidName = vb.getName();
        isInTree = oidName.startsWith(rootNode);
        if (isInTree) {
            list.add(pdu.getFirstVarBind());
        } else {
            pdu.setHasMore(false);
            return list.toArray();
        }

        while (true) {
            pdu = snmpGetNextRequest(vb.getName());
            if (!pdu.hasMore()) {
                break;
            }
            vb = pdu.getFirstVarBind();

            oidName = vb.getName();
            isInTree = oidName.startsWith(rootNode);
            if (isInTree) {
                list.add(pdu.getFirstVarBind());
            } else {
                pdu.setHasMore(false);
                break;
            }

        }

        return list.toArray();
    }

    public boolean snmpGetTable(final String tableName, SnmpTableModel tbl) throws IOException {
        return snmpGetTable(tableName, tbl, -1);
    }

    /**
     * Returns false only when the table node cannot be found. Every other ending, including an
     * error reply, returns true with the rows gathered so far. The table node's first child is the
     * entry, and the entry's children are the columns, so numEntries is the column count.
     */
    public boolean snmpGetTable(String tableName, SnmpTableModel tbl, int pollingType) throws IOException {
        tableName = translateTableName(tableName);

        MibTreeNode root = MibLookup.lookupTableNode(tableName, mibVersion);
        if (root == null) {
            return false;
        }
        tbl._tableName = tableName;
        tbl._tableOID = new SnmpOID(root.getOID());
        tbl.pollingType = pollingType;
        CTreeNode entry = root.getFirstChild();
        int numEntries = entry.getChildNodeCount();
        MibTreeNode entryRoot = (MibTreeNode) root.getFirstChild().getFirstChild();
        MibTreeNode tree = entryRoot;

        // state: 0 = column still polled, 2 = column ended in this round, 1 = column ended earlier
        int[] state = new int[numEntries];
        // next: offset from a column's index to its position in the returned varbinds
        int[] next = new int[numEntries];
        tbl.session = this;
        int doneNum = 0;
        for (int i = 0; i < numEntries; i++) {
            tree = (MibTreeNode) tree.getNextSibling();
            if (tree == null) {
                break;
            }
        }

        // doneNum is 0 here, so the first request asks for every column.
        int numCells = numEntries - doneNum;
        SnmpOID[] OIDs = new SnmpOID[numCells];
        SnmpOID[] columnOIDs = new SnmpOID[numEntries];
        int curPdu = 0;
        tree = entryRoot;
        for (int i = 0; i < numEntries; i++) {
            if (state[i] == 0) {
                // next is all zero at this point, so column i goes into OIDs[i].
                OIDs[i + next[i]] = tree.getOID();
            }

            columnOIDs[i] = tree.getOID();

            tbl.addColumnName(tree.getName());
            tbl.addColumnOID(tree.getOID().toString());
            tbl.addColumnDataType(tree.getSyntaxType());

            tree = (MibTreeNode) tree.getNextSibling();
            if (tree == null) {
                break;
            }
        }

        while (true) {
            BooleanHolder more = new BooleanHolder(true);

            SnmpVarBind[] vbs;
            SnmpPdu rpdu = null;
            // A pollingType of 0 or less sends every column in one get-next. A "too big" error
            // retries in chunks of 10, and any other error ends the table. A positive pollingType
            // always sends chunks of that size.
            if (pollingType <= 0) {
                SnmpPdu pdu = snmpGetNextRequest(OIDs);
                int err = pdu.getErrorStatus();
                if (err > 0) {
                    // response too big: ask again in chunks of 10
                    if (err == 1) {
                        vbs = getVarBindsChunked(OIDs, 10, more);
                    }

                    else {
                        return true;
                    }
                } else
                {
                    rpdu = pdu;
                    vbs = pdu.getVarBinds();
                }
            } else {
                vbs = getVarBindsChunked(OIDs, pollingType, more);
            }

            if (vbs == null) {
                return true;
            }
            if (vbs.length == 0) {
                return true;
            }

            if (rpdu != null) {
                // On the chunked path, more was already set from the last chunk.
                more.setValue(rpdu.hasMore());
            }

            SnmpVarBind[] row = new SnmpVarBind[numEntries];
            for (int i = 0; i < numEntries; i++) {
                if (state[i] == 0) {
                    // next[i] is minus the number of earlier columns that have ended, so j is the
                    // column's position in this round's varbinds. For example, with 4 columns
                    // where column 1 ended before, next is [0,0,-1,-1], and column 3 reads vbs[2].
                    int j = i + next[i];
                    // A column ends once GetNext walks past its own OID prefix, into the next
                    // column or beyond the table, or past the end of the agent's view.
                    if (vbs[j].getName().startsWith(columnOIDs[i]) == false || vbs[j].getValue().getType() >= 0x80) {
                        state[i] = 2;
                        doneNum++;
                    }
                }
            }

            if (doneNum == numEntries) {
                return true;
            }

            // The array shrinks only when columns end. Otherwise it is refilled in place.
            if (numEntries - doneNum != numCells) {
                numCells = numEntries - doneNum;
                OIDs = new SnmpOID[numCells];
            }

            curPdu = 0;
            for (int i = 0; i < numEntries; i++) {
                if (state[i] == 0) {
                    int j = i + next[i];
                    // The next request continues each active column from its last returned name. A
                    // column that ended in this round has already been switched to state 2, so its
                    // cell in row stays null.
                    OIDs[curPdu++] = new SnmpOID(vbs[j].getName());
                    row[i] = vbs[j];
                }
            }

            // Offsets are shifted only after this round's varbinds have been read, because the
            // loops above still need the old positions.
            for (int i = 0; i < numEntries; i++) {
                if (state[i] == 2) {
                    for (int j = i + 1; j < numEntries; j++) {
                        next[j]--;
                    }
                    state[i] = 1;
                }
            }

            tbl.addRow(row);

            if (more.getValue() == false) {
                return true;
            }
        }
    }

    /**
     * Splits oids into GetNext requests of at most pollingType OIDs and concatenates the varbinds
     * in order. Example: 25 OIDs with a size of 10 go out as requests of 10, 10 and 5. more
     * reflects only the last request. A reply with an error status gives null.
     */
    private SnmpVarBind[] getVarBindsChunked(SnmpOID[] oids, int pollingType, BooleanHolder more) throws IOException {
        int chunkSize = pollingType;

        // Clamped so that one chunk never exceeds the number of OIDs.
        if (chunkSize > oids.length) chunkSize = oids.length;
        SnmpOID[] chunkOIDs = new SnmpOID[chunkSize];
        boolean lastRun = false;
        SnmpVarBindList list = new SnmpVarBindList();

        int start = 0;

        while (true) {
            // The remaining OIDs become the last chunk when they fit. For example, 20 OIDs with a
            // size of 10 give two requests, and the second is marked last because exactly 10
            // remain.
            if (oids.length - start <= chunkSize) {
                chunkSize = oids.length - start;
                chunkOIDs = new SnmpOID[chunkSize];
                lastRun = true;
            }

            System.arraycopy(oids, start, chunkOIDs, 0, chunkSize);
            SnmpPdu pdu = snmpGetNextRequest(chunkOIDs);
            // a chunk with an error ends the table, as an error reply does unchunked
            if (pdu.getErrorStatus() != 0) {
                return null;
            }
            more.setValue(pdu.hasMore());
            list.add(pdu.getVarBinds());

            if (lastRun) {
                break;
            } else {
                start += chunkSize;
            }
        }

        return list.toArray();
    }

    public SnmpTableModel snmpGetTable(String tableName) throws IOException {
        return snmpGetTable(tableName, -1);
    }

    /**
     * Returns null when the table is unknown, and otherwise a model filled by the boolean
     * overload.
     */
    public SnmpTableModel snmpGetTable(String tableName, int pollingType) throws IOException {

        tableName = translateTableName(tableName);

        SnmpTableModel tbl = new SnmpTableModel(tableName);
        boolean succ = snmpGetTable(tableName, tbl, pollingType);
        if (succ == false) {
            return null;
        } else {
            return tbl;
        }
    }

    /**
     * Any dot marks the argument as an OID string, which is translated to a table name. A failed
     * translation throws IllegalArgumentException. Names without a dot are returned unchanged.
     */
    private String translateTableName(String tableName) {
        if (tableName.indexOf(".") >= 0) {
            String name = MibUtil.translateOID(tableName, false);
            if (name == null) {
                throw new IllegalArgumentException("Passed OID can't be translated to table name");
            }
            return name;
        }

        return tableName;
    }

    /**
     * Reads one column as the subtree under its OID, collected into an array.
     */
    public SnmpVarBind[] snmpGetTableColumn(SnmpOID oid) throws IOException {
        return snmpGetSubtree(oid);
    }

    public SnmpVarBind[] snmpGetTableColumn(String columnName) throws IOException {
        SnmpOID oid = toOID(columnName);
        if (oid == null) {
            return null;
        }
        return snmpGetSubtree(oid);
    }


    /**
     * Raises the version to at least 1 and blocks in send, with its retries, for the
     * acknowledgement.
     */
    public SnmpPdu snmpInformRequest(long sysUpTimeVal, SnmpOID trapEntID, SnmpVarBind[] values) throws IOException {
        ensureVersion();
        return send(new SnmpInform(sysUpTimeVal, trapEntID, values));
    }


    /**
     * Does nothing when the value is unchanged. Otherwise both the base session and the transport
     * get the new timeout.
     */
    public void setTimeout(int timeout) throws SocketException {
        if (timeout == _timeout) return;
        super.setTimeout(timeout);
        _transportLayer.setTimeout(timeout);
    }

    /**
     * The default context engine ID. Being empty, it makes getPduData use the ID of the engine
     * registered for the target.
     */
    static final byte[] EMPTY_BYTES = {};

    /**
     * Uses an empty context name, the default engine ID and privacy protocol 0.
     */
    public void setV3Params(String userName, String authType, String authPassword, String privPassword) {
        setV3Params(userName, authType, authPassword, privPassword, "", EMPTY_BYTES);
    }

    public void setV3Params(String userName, String authType, String authPassword, int privProtocol,
            String privPassword) {
        setV3Params(userName, authType, authPassword, privProtocol, privPassword, "", EMPTY_BYTES);
    }

    public void setV3Params(String userName, String authType, String authPassword, String privPassword,
            String contextName, byte[] contextEngineID) {
        setV3Params(userName, authType, authPassword, 0, privPassword, contextName, contextEngineID);
    }


    /**
     * Replaces the credentials and clears engine, so the next v3 send runs discovery again. The
     * engine ID starts empty and is filled in by discoverEngine.
     */
    public void setV3Params(String userName, String authType, String authPassword, int privProtocol,
            String privPassword, String contextName, byte[] contextEngineID) {

        CryptoInit.init();
        this.engine = null;

        this.contextName = contextName;
        this.contextEngineID = contextEngineID;
        this.securityParams = new SecurityParams(userName, authPassword, privPassword, privProtocol, authType,
                new byte[0]);
    }

    /**
     * Variant for keys that are already localized, with no passwords to derive them from.
     */
    public void setV3Params(String userName, String authType, byte[] localizedAuthKey, byte[] privateKey,
            String contextName, byte[] contextEngineID) {
        CryptoInit.init();
        this.engine = null;
        this.contextName = contextName;
        this.contextEngineID = contextEngineID;
        this.securityParams = new SecurityParams(userName, authType, localizedAuthKey, privateKey, new byte[0]);
    }


    /**
     * Needs securityParams, so setV3Params must be called before the first v3 request. First a get
     * with no OIDs is sent at security level 0 under the user "initial" with an empty engine ID,
     * and the engine is then read from the session's engine field. After that the real user and
     * level are put back, and the discovered engine ID is stored in the security parameters.
     */
    private synchronized SnmpEngine discoverEngine() throws IOException {
        discoveringEngine = true;
        SnmpEngine en = new SnmpEngine(_target.getHost(), _target.getPort());
        byte secLev = securityParams.getSecurityLevel();
        String originalUsername = securityParams.getUserName();
        try {
            byte[] originalEngineID = new byte[0];
            securityParams.setEngineID(originalEngineID);

            securityParams.setSecurityLevel((byte) 0);
            securityParams.setUserName("initial");

            addEngine(en);

            // Goes through the full send, so retries apply and a TimeoutException escapes after
            // the finally block has run.
            this.send(new SnmpPdu(-96, null));

            en = engine;

            addEngine(en);

            securityParams.setSecurityLevel(secLev);
            securityParams.setUserName(originalUsername);
            securityParams.setEngineID(en.getEngineID());

            addSecurityParams(securityParams);

            // no engine time yet: send an authenticated request to synchronize it
            if (en.getEngineTime() == 0 && secLev > 0) {
                // The second probe is forced to level 1 with engine time and boots set to 0. The
                // engine read afterwards replaces the one registered after the first probe.
                securityParams.setSecurityLevel((byte) 1);
                en.setEngineTime(0);
                en.setEngineBoots(0);

                this.send(new SnmpPdu(-96, null));
                en = engine;
                addEngine(en);
            }

        } finally {
            // restored even when discovery fails, so that the next discovery keeps the user
            securityParams.setSecurityLevel(secLev);
            securityParams.setUserName(originalUsername);
            discoveringEngine = false;
        }

        // sendPdu ignores this value, and the engine field is what later requests use.
        return en;
    }


    public int getVersion() {
        return target.getVersion();
    }

    /**
     * Takes effect on the next encode. Switching to version 3 while engine is null makes the next
     * send run discovery.
     */
    public void setVersion(int version) {
        target.setVersion(version);
    }

    public void close() {
        // Returns early while closed is set, and otherwise defers to the base close.
        if (closed) return;

        super.close();
    }
}
