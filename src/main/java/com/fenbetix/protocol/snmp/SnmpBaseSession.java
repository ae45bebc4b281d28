package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.core.network.UdpTransport;
import com.fenbetix.protocol.ListenerManager;
import com.fenbetix.protocol.Msg;
import com.fenbetix.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Base of the SNMP sessions: the UDP transport to the target, the retry count and timeout, a
 * receiving thread that hands what is received to the listeners, and the SNMPv3 stores of known
 * engines and of users' security parameters.
 */
public class SnmpBaseSession extends ListenerManager {

    /** The timeout in milliseconds used when a constructor is given 0. */
    static final int DEFAULT_TIMEOUT = 5000;

    protected UdpTransport _transportLayer;
    protected SnmpTarget _target;
    protected int _tries = 3;
    protected int _timeout;
    protected int _state;
    volatile boolean discoveringEngine;

    private final Vector<SnmpEngine> engines = new Vector<SnmpEngine>();
    private final Vector<SecurityParams> users = new Vector<SecurityParams>();
    private Thread receiver;
    private volatile boolean closing;

    public SnmpBaseSession() {
        this(0);
    }

    public SnmpBaseSession(int timeout) {
        _timeout = timeout == 0 ? DEFAULT_TIMEOUT : timeout;
    }

    /**
     * Opens the UDP transport to the target.
     */
    public SnmpBaseSession(SnmpTarget target, int timeout) throws IOException {
        this(timeout);
        _target = target;
        _transportLayer = new UdpTransport();
        _transportLayer.setTimeout(_timeout);
        _transportLayer.open(target.getHost(), target.getPort());
    }

    /**
     * Sets the receive timeout in milliseconds; 0 waits for ever.
     */
    public void setTimeout(int timeout) throws SocketException {
        _timeout = timeout;
    }

    /**
     * Starts the receiving thread unless it runs already. It hands each message that
     * receiveObject returns to the listeners, until the session is closed.
     */
    public synchronized void startThread() {
        if (receiver != null && receiver.isAlive()) {
            return;
        }
        receiver = new Thread(new Runnable() {
            public void run() {
                receiveLoop();
            }
        }, "SnmpSession receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receiveLoop() {
        while (!closing) {
            try {
                Object obj = receiveObject();
                if (obj instanceof Msg) {
                    notifyListeners(new Msg[] { (Msg) obj });
                }
            } catch (InterruptedIOException e) {
                // a timeout set by a later synchronous call: keep waiting
            } catch (IOException e) {
                if (!closing) {
                    Logger.error(e);
                }
                return;
            }
        }
    }

    /**
     * Receives the next datagram from the transport. Sessions that decode messages return those
     * instead.
     */
    protected Object receiveObject() throws IOException {
        TransportData data = new TransportData();
        _transportLayer.receive(data);
        return data;
    }

    /**
     * Closes the transport, which also ends the receiving thread.
     */
    public void close() {
        closing = true;
        if (_transportLayer != null) {
            _transportLayer.close();
        }
    }

    /**
     * Adds an engine, replacing one known at the same host and port.
     */
    public void addEngine(SnmpEngine engine) {
        synchronized (engines) {
            for (Iterator<SnmpEngine> it = engines.iterator(); it.hasNext();) {
                SnmpEngine e = it.next();
                if (e == engine || (e.getHost() != null && e.getHost().equals(engine.getHost())
                        && e.getPort() == engine.getPort())) {
                    it.remove();
                }
            }
            engines.add(engine);
        }
    }

    /**
     * Returns the engine with this ID, creating it when none is known.
     */
    public SnmpEngine addEngine(byte[] engineID) {
        synchronized (engines) {
            SnmpEngine engine = lookupEngine(engineID);
            if (engine == null) {
                engine = new SnmpEngine(null, 0, engineID);
                engines.add(engine);
            }
            return engine;
        }
    }

    public SnmpEngine lookupEngine(SnmpTarget target) {
        synchronized (engines) {
            for (SnmpEngine e : engines) {
                if (e.getHost() != null && e.getHost().equals(target.getHost()) && e.getPort() == target.getPort()) {
                    return e;
                }
            }
            return null;
        }
    }

    public SnmpEngine lookupEngine(byte[] engineID) {
        synchronized (engines) {
            for (SnmpEngine e : engines) {
                if (Arrays.equals(e.getEngineID(), engineID)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Adds a user's parameters, replacing those of the same user name and engine ID.
     */
    public void addSecurityParams(SecurityParams params) {
        synchronized (users) {
            for (Iterator<SecurityParams> it = users.iterator(); it.hasNext();) {
                SecurityParams p = it.next();
                if (p == params || (params.getUserName() != null && params.getUserName().equals(p.getUserName())
                        && Arrays.equals(p.getEngineID(), params.getEngineID()))) {
                    it.remove();
                }
            }
            users.add(params);
        }
    }

    /**
     * The parameters of a user at an engine, or null.
     */
    public SecurityParams lookupUser(String userName, byte[] engineID) {
        synchronized (users) {
            for (SecurityParams p : users) {
                if (userName != null && userName.equals(p.getUserName()) && Arrays.equals(p.getEngineID(), engineID)) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * Gives known parameters new passwords and protocols; the keys are made again for their
     * engine ID.
     */
    public void updateSecurityParams(SecurityParams params, String authPassword, String privPassword,
            int privProtocol, String authType) {
        params.setPasswords(authPassword, privPassword, privProtocol, authType);
    }
}
