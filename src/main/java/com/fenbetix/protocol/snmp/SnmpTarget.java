/*
 * Holds the connection settings for one agent. Every field is set in a constructor, and only the
 * version has a setter.
 */
package com.fenbetix.protocol.snmp;

/**
 * The agent a session talks to: host, UDP port, read and write communities and the SNMP version
 * (0 v1, 1 v2c, 3 v3).
 */
public class SnmpTarget {

    String host;
    int port;
    String readCommunity;
    String writeCommunity;
    /**
     * Stored as given, with no range check against the listed version codes.
     */
    int version;

    /**
     * Without a version argument the target defaults to 0, SNMPv1.
     */
    public SnmpTarget(String host, int port, String readCommunity, String writeCommunity) {
        this(host, port, readCommunity, writeCommunity, 0);
    }

    public SnmpTarget(String host, int port, String readCommunity, String writeCommunity, int version) {
        this.host = host;
        this.port = port;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
