package com.fenbetix.core.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Connectionless transport (type 0) that sends datagrams to one remote host and port from a local
 * UDP socket and receives the replies. A receive that waits longer than the timeout throws
 * java.net.SocketTimeoutException; a timeout of 0 waits for ever.
 */
public class UdpTransport {

    static final int MAX_DATAGRAM = 65535;

    private DatagramSocket socket;
    private InetAddress address;
    private int port;
    private int timeout;

    public int getType() {
        return 0;
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void open(String host, int port) throws IOException {
        this.address = InetAddress.getByName(host);
        this.port = port;
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
    }

    public void send(TransportData data) throws IOException {
        socket.send(new DatagramPacket(data.getData(), data.getLength(), address, port));
    }

    public void receive(TransportData data) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        socket.receive(packet);
        data.length = packet.getLength();
        data.data = Arrays.copyOf(packet.getData(), packet.getLength());
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }

    public void setTimeout(int timeout) throws SocketException {
        this.timeout = timeout;
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    /**
     * The local address of the socket.
     */
    public String getHostName() {
        return socket == null ? null : socket.getLocalAddress().getHostAddress();
    }

    /**
     * The local port of the socket.
     */
    public int getPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }
}
