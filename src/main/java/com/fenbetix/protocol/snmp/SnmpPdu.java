package com.fenbetix.protocol.snmp;

import com.fenbetix.util.ArrayUtil;
import com.fenbetix.util.BytesUtil;

import java.util.Random;

/**
 * This class represents an SNMP PDU. It defines some PDU fields,
 * such as source address, source port, destination address, destination port,
 * version, etc.
 */
public class SnmpPdu extends VarBindContainer implements SnmpDataType {
	/**
	 * Shared by every PDU in the process. A value of 0 means not yet seeded, so the next
	 * nextRequestID call seeds it from a random number.
	 */
	static int requestIdCounter = 0;

	int version;

	String community = "public";

	int command;

	int requestID;

	String sourceAddress;

	int sourcePort;

	String destinationAddress;

	int destinationPort;

	boolean moreToFollow = true;

	boolean authFailed = false;

	static final String[] errorStatusNames = { "No Error", "Too Big",
			"No Such Name", "Bad Value", "Read Only", "General Error",
			"No Access", "Wrong Type", "Wrong Length", "Wrong Encoding",
			"Wrong Value", "No Creation", "Inconsistent Value",
			"Resource Unavailable", "Commit Failed", "Undo Failed",
			"Authorization Error", "Not Writable", "Inconsistent Name" };

	int errorStatus;

	int errorIndex;

	// SNMPv3 related content
	String contextName;

	byte[] contextEngineID;

	boolean truncated = false;

	/**
	 * Each new PDU draws a fresh request ID; error status and index start at 0.
	 */
	SnmpPdu() {
		this.command = 0;

		nextRequestID(); // set a requestID

		errorStatus = 0;
		errorIndex = 0;
	}

	/**
	 * Copies every field. Community, context name and engine ID are cloned, while the address
	 * strings are shared.
	 */
	public SnmpPdu(SnmpPdu src) {
		super(src);

		version = src.version;
		community = BytesUtil.cloneString(src.community);
		command = src.command;
		requestID = src.requestID;
		errorStatus = src.errorStatus;
		errorIndex = src.errorIndex;
		contextEngineID = ArrayUtil.cloneArray(src.contextEngineID);
		contextName = BytesUtil.cloneString(src.contextName);
		truncated = src.truncated;

		sourceAddress = src.sourceAddress;
		sourcePort = src.sourcePort;
		destinationAddress = src.destinationAddress;
		destinationPort = src.destinationPort;

		moreToFollow = src.moreToFollow;
		authFailed = src.authFailed;
	}

	public SnmpPdu(int command) {
		this();
		this.command = command;
	}

	/**
	 * Each varbind is copied, so later changes to the caller's objects do not reach this PDU. A
	 * null array gives a PDU with no varbinds.
	 */
	public SnmpPdu(int command, SnmpVarBind[] varBinds) {
		this(command);
		if (varBinds != null) {
			this.varBinds.ensureCapacity(varBinds.length);
			for (int i = 0; i < varBinds.length; i++) {
				SnmpVarBind src = varBinds[i];
				addVarBind(new SnmpVarBind(src)); // safe copy
			}
		}
	}

	public SnmpPdu(int command, SnmpVarBind[] varBinds, int requestID) {
		this(command, varBinds);
		// Replaces the ID drawn by the chained constructor.
		this.requestID = requestID;
	}

	public static SnmpPdu decodePdu(byte[] encodedData, int length)
			throws SnmpDecodingException {
		BerInputStream decoder = new BerInputStream(encodedData,
				length);
		int version = BerInputStream.getSnmpVersion(
				encodedData, length);
		// only SNMPv1 (0) and SNMPv2c (1) are decoded here
		if (version != 0 && version != 1)
			return null;
		return (SnmpPdu) decoder.decodePdu(false);
	}

	public static byte[] encodePdu(SnmpPdu pdu) throws SnmpEncodingException {
		PduEncoder encoder = new PduEncoder();
		encoder.encode(pdu, pdu.getVersion(), pdu.getCommunity(), pdu
				.getCommunity());
		byte array[] = encoder.getBytes();
		// Only the first getLength() bytes are copied, so the result length equals the encoded length.
		int len = encoder.getLength();
		byte[] buf = new byte[len];
		System.arraycopy(array, 0, buf, 0, len);
		return buf;
	}

	public boolean hasMore() {
		// Any error status, truncation or authentication failure ends the sequence regardless of
		// moreToFollow.
		return !isTerminal() && moreToFollow;
	}

	public void setHasMore(boolean more) {
		moreToFollow = more;
	}

	private boolean isTerminal() {
		return errorStatus != 0 || truncated || authFailed;
	}

	void nextRequestID() {
		// the counter is shared, so it is guarded by the class, not by this PDU
		synchronized (SnmpPdu.class) {
			// A counter that has landed on exactly 0 is reseeded here, so it does not restart from 1.
			if (requestIdCounter == 0)
				requestIdCounter = new Random(System.currentTimeMillis()).nextInt();

			requestIdCounter++;
			// Keeps IDs within 0..65534: a value above 0xffff or below 0 is made positive and reduced
			// modulo 0xffff. For example, 70001 becomes 4466 and 65535 becomes 0.
			if (requestIdCounter > 0xffff || requestIdCounter < 0) {
				if (requestIdCounter < 0) {
					requestIdCounter = -requestIdCounter;
				}
				requestIdCounter %= 0xffff;
			}
			requestID = requestIdCounter;
		}
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getRequestID() {
		return requestID;
	}

	/**
	 * Sets request ID of this PDU.
	 * 
	 * @param requestID
	 *            Request ID for this PDU
	 */
	public void setRequestID(int requestID) {
		this.requestID = requestID;
	}

	public void setOID(String oid) {
		setOID(new SnmpOID(oid));
	}

	/**
	 * Set OID to this SNMpPdu. Remove all previous stored VarBinds.
	 * 
	 * @param oid
	 *            Set oid to this PDU
	 */
	public void setOID(SnmpOID oid) {
		removeAllVarBinds();
		addVarBind(new SnmpVarBind(oid));
		// A fresh request ID is drawn whenever the varbind list is replaced, so a reused PDU does
		// not resend the previous ID.
		nextRequestID();
	}

	public void setOIDs(String[] oids) {
		SnmpOID[] oids2 = new SnmpOID[oids.length];
		for (int i = 0; i < oids.length; i++)
			oids2[i] = new SnmpOID(oids[i]);
		setOIDs(oids2);
	}

	/**
	 * Set OID list to this SnmpPdu. Previous stored VarBinds will be removed.
	 */
	public void setOIDs(SnmpOID[] oids) {
		SnmpVarBind[] varBinds = new SnmpVarBind[oids.length];
		for (int i = 0; i < varBinds.length; i++)
			varBinds[i] = new SnmpVarBind(oids[i]);
		setVarBinds(varBinds);
		nextRequestID();
	}

	public int getCommand() {
		// For example, a command of 0xA0 is returned as -96.
		return (byte) (command & 0xff); // truncated to a signed byte
	}

	public int getType() {
		return 320;
	}

	public String getTypeString() {
		return "PDU";
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	/**
	 * Returns 'Authentication failure' if authentication failed, otherwise
	 * the error status string.
	 */
	public String getErrorString() {
		if (authFailed)
			return "Authentication failure";
		return getErrorStatusString();
	}

	public String getErrorStatusString() {
		return getErrorStatusString(errorStatus);
	}

	public static String getErrorStatusString(int errorStatus) {
		// unknown values map to "General Error"
		return errorStatus >= 0 && errorStatus < errorStatusNames.length ? errorStatusNames[errorStatus]
				: errorStatusNames[5];
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public int getErrorIndex() {
		return errorIndex;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}

	public int getNonRepeaters() {
		// Non-repeaters share the errorStatus field, the slot the SNMP GetBulk PDU uses for them.
		// A nonzero value therefore also makes hasMore return false and getErrorString report an
		// error.
		return errorStatus;
	}

	public void setNonRepeaters(int nonRepeaters) {
		this.errorStatus = nonRepeaters;
	}

	public int getMaxRepetitions() {
		// Max-repetitions share the errorIndex field in the same way.
		return errorIndex;
	}

	public void setMaxRepetitions(int maxRepetitions) {
		this.errorIndex = maxRepetitions;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public byte[] getContextEngineID() {
		return contextEngineID;
	}

	public void setContextEngineID(byte[] contextEngineID) {
		// The array is stored by reference; only the copy constructor clones it.
		this.contextEngineID = contextEngineID;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * Set source address of this PDU.
	 * 
	 * @param sourceAddress
	 *            the sourceAddress to set
	 */
	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	/**
	 * @param sourcePort
	 *            the sourcePort to set
	 */
	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	/**
	 * @return the destinationPort
	 */
	public int getDestinationPort() {
		return destinationPort;
	}

	/**
	 * @param destinationPort
	 *            the destinationPort to set
	 */
	public void setDestinationPort(int destinationPort) {
		this.destinationPort = destinationPort;
	}

	/**
	 * @return the destination address
	 */
	public String getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * @param destinationAddress
	 *            the destinationAddress to set
	 */
	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	/**
	 * Does the same thing with getSourceAddress.
	 */
	public String getIpAddress() {
		return sourceAddress;
	}

	public void setIpAddress(String ipAddress) {
		// setIpAddress and setSourceAddress write the same field.
		this.sourceAddress = ipAddress;
	}

	public String toString() {
		return "SNMP version:" + getVersion() + "; SNMP command:"
				+ getCommand() + "; Community:" + getCommunity();

	}

	public SnmpDataType copy() {
		return new SnmpPdu(this);
	}

	public int encode(PduEncoder encoder) throws SnmpEncodingException {
		return encoder.encode(this);
	}
}
