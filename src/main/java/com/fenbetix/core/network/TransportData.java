package com.fenbetix.core.network;

/**
 * One datagram's worth of bytes: the data handed to a transport to send, or filled in by it on
 * receive.
 */
public class TransportData {

    byte[] data;
    int length;

    public TransportData() {
    }

    public TransportData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
