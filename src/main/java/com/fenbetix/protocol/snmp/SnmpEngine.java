package com.fenbetix.protocol.snmp;

/**
 * An SNMPv3 authoritative engine as this side knows it: its engine ID, boots and time, and the
 * host and port it is reached at. The engine time runs on from the last value set.
 */
public class SnmpEngine {

    byte[] engineID = new byte[0];
    int engineBoots;
    int engineTime;
    long timeSetAt = System.currentTimeMillis();
    String host;
    int port;

    public SnmpEngine(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public SnmpEngine(String host, int port, byte[] engineID) {
        this(host, port);
        this.engineID = engineID;
    }

    public SnmpEngine(byte[] engineID, int engineBoots, int engineTime, String host, int port) {
        this(host, port, engineID);
        this.engineBoots = engineBoots;
        this.engineTime = engineTime;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    public int getEngineBoots() {
        return engineBoots;
    }

    public void setEngineBoots(int engineBoots) {
        this.engineBoots = engineBoots;
    }

    /**
     * The last engine time set plus the seconds elapsed since.
     */
    public int getEngineTime() {
        return engineTime + (int) ((System.currentTimeMillis() - timeSetAt) / 1000L);
    }

    public void setEngineTime(int engineTime) {
        this.engineTime = engineTime;
        this.timeSetAt = System.currentTimeMillis();
    }

    /**
     * The engine time as last set, without the time elapsed since.
     */
    public int getLatestReceivedEngineTime() {
        return engineTime;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }
}
