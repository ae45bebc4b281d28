package com.fenbetix.protocol.snmp;

import thirdparty.util.concurrent.pool.executor.impl.ExecutorThreadFactory;
import thirdparty.util.concurrent.pool.executor.impl.TrapExecutor;

import com.fenbetix.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Class SnmpTrapdSession is used to receive SNMP traps from remote SNMP agent.
 */
public class SnmpTrapdSession extends SnmpBaseSession {
	protected static int _engineBoots = 0;
	static long startTime = System.currentTimeMillis();

	private DatagramSocket socket;
	private DatagramPacket packet;
	/**
	 * Same as the 256 << 9 the constructor passes: 131072 bytes, 128 KiB.
	 */
	private int receiveBufferSize = 131072;
	byte[] engineID = new byte[0];
    private static SnmpCounter32 unknownEngineIDs = new SnmpCounter32();
    private static SnmpCounter32 notInTimeWindows = new SnmpCounter32();

	private TrapExecutor executor;

	/**
	 * Constructs a trapd session. SNMP trap protocol has UDP port 162 as default trap port.
	 */
	public SnmpTrapdSession() throws SocketException {
		this(162);
	}

	/**
	 * Constructs a trapd session. If a port other than default port(162) is chosen as trap
	 * receiving port, we should provide the the constructor with the port number to trapd
	 * sesssion.
	 * @param port An int that specifies the port to connect to.
	 */
	public SnmpTrapdSession(int port) throws SocketException {
		this(port, null);
	}

	/**
	 * Constructs a trapd session. If a port other than default port(162) is chosen as trap
	 * receiving port, we should provide the the constructor with the port number to trapd
	 * sesssion.
	 * @param port An int that specifies the port to connect to.
	 */
	public SnmpTrapdSession(int port, InetAddress localAddr) throws SocketException {
        super(0);
        executor = null;
        if (localAddr == null) {
            socket = new DatagramSocket(port);
        } else {
            socket = new DatagramSocket(port, localAddr);
        }
        // default the receive buffer size is 128k
        setReceiveBufferSize(256 << 9);
		executor = new TrapExecutor(new ExecutorThreadFactory());

		// waitForTrap sets _state to 1 on entry and stops looping at 3. close treats 3 as already
		// closed, so a new session starts at 0 and close releases it even if it never waited.
		_state = 0;
	}

	/**
	 * Start to wait for traps. Errors while receiving a trap are ignored.
	 */
	public void waitForTrap() {
		_state = 1;

		// Exits only once close() has set _state to 3. Closing the socket makes the blocked
		// receive throw, which is swallowed here before the state is checked again.
		while (_state != 3)
			try {
                receiveTrap();
			}
			catch (Exception e) {
			    // log trap process error
			}
	}

	public synchronized void close() {
		if (_state == 3)
			return;

		// The executor is shut down first so queued tasks stop, then the session and socket are
		// closed. State 2 marks the time in between.
		_state = 2;

		executor.shutdownNow();
		super.close();
		socket.close();

		_state = 3;
	}

	/**
	 * Adds v3 parameters for receiving SNMP v3 trap.
	 */
	public void addV3Params(String user, String authPassword, String privPassword, String authType,
			byte[] engineID) {
		addV3Params(user, authPassword, privPassword, 0, authType, engineID);
	}

	/**
	 * Adds v3 parameters for receiving SNMP v3 trap.
	 */
	public void addV3Params(String user, String authPassword, String privPassword, int privProtocol,
		String authType, byte[] engineID) {

		CryptoInit.init();

		if (user == null)
			throw new RuntimeException("Null user name");
		if (engineID == null)
			throw new RuntimeException("Null engine ID");

		// An existing user and engine ID pair is updated in place and no new engine is added.
		SecurityParams params = lookupUser(user, engineID);

		if (params != null) {
			updateSecurityParams(params, authPassword, privPassword, privProtocol, authType);
			return;
		}

		params = new SecurityParams(user, authPassword, privPassword, privProtocol, authType, engineID);
		addSecurityParams(params);

		addEngine(engineID);
	}

	/**
	 * Returns engine ID of this agent.
	 */
	public byte[] getEngineID() {
		return engineID;
	}

	protected static int getEngineTime() {
		// Seconds since this class was loaded. Past Integer.MAX_VALUE it wraps and bumps
		// _engineBoots, capped at Integer.MAX_VALUE; e.g. Integer.MAX_VALUE + 5 seconds gives 5.
		long seconds = (System.currentTimeMillis() - startTime) / 1000L;

		if (seconds >= Integer.MAX_VALUE) {
			seconds -= Integer.MAX_VALUE;

			if (_engineBoots < Integer.MAX_VALUE)
				_engineBoots++;
		}

		return (int) seconds;
	}

	/**
	 * Sets engine ID.
	 */
	public void setEngineID(byte[] engineID) {
		this.engineID = engineID;
	}

	/**
	 * Sets receive buffer size for the trap session.
     * @exception IllegalArgumentException if size is 0 or negative
	 */
	public void setReceiveBufferSize(int size) {
		receiveBufferSize = size;

		try {
			// A size of 0 or less makes setReceiveBufferSize throw IllegalArgumentException, which
			// is not caught here.
			socket.setReceiveBufferSize(size);
		}
		catch (SocketException e) {
			// If the socket rejects the size, the buffer falls back to the socket's current size.
			try {
				receiveBufferSize = socket.getReceiveBufferSize();
		  	}
			catch (SocketException e0) {
			// log
				Logger.error(e0);
			}
		}

		// Datagrams longer than this buffer are truncated by receive.
		byte[] buf = new byte[receiveBufferSize];

		packet = new DatagramPacket(buf, receiveBufferSize);
		packet.setLength(receiveBufferSize);
	}

	/**
	 * Gets receive buffer size of the trap session.
	 * @return the receive buffer size, or 0 if it cannot be read.
	 */
	public int getReceiveBufferSize() {
		try {
			return socket.getReceiveBufferSize();
		}
		catch (SocketException e) {
			// log
			Logger.error(e);
		}
		return 0;
	}

	/**
	 * not for user
	 */
	public DatagramSocket getSocket() {
		return socket;
	}

	SnmpDataType receiveTrap() throws IOException, SnmpDecodingException {
		// receive shrinks the packet length to the last datagram's size, so it is reset each time
		// to avoid cutting off a longer next datagram.
		packet.setLength(receiveBufferSize);
		socket.receive(packet);
		int length = packet.getLength();
		byte[] data = packet.getData();

		// Copied because the packet buffer is reused by the next receive while the task may still
		// be running on the executor.
		byte[] newData = new byte[length];

		System.arraycopy(data, 0, newData, 0, length);
		SnmpTrapdPacketTask task = new SnmpTrapdPacketTask(this, newData,
			length, packet.getAddress(), packet.getPort());

		try {
			executor.execute(task);
		}
		catch (InterruptedException e) {
		//log
			Logger.error(e);
		}
		// Always returns null; the trap is handled by the task.
		return null;
	}

	static DatagramSocket getSocketOf(SnmpTrapdSession session) {
		return session.socket;
	}

    static SnmpCounter32 getUnknownEngineIDsCounter() {
        return unknownEngineIDs;
    }

    static SnmpCounter32 getNotInTimeWindowsCounter() {
        return notInTimeWindows;
    }
}
