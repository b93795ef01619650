package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends one datagram to a KDC and waits for its answer. The socket is closed
 * when the exchange ends: after receive, or when send fails.
 */
public class UDPClient {
    private static final int MAX_DATAGRAM = 65536;

    private DatagramSocket socket;
    private int timeout;

    public UDPClient(String host, int port, int timeout) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        this.socket = new DatagramSocket();
        this.socket.connect(address, port);
        this.timeout = timeout;
    }

    public void send(byte[] data) throws IOException {
        try {
            socket.send(new DatagramPacket(data, data.length));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Waits up to the timeout for one datagram; no answer ends in a SocketTimeoutException.
     */
    public byte[] receive() throws IOException {
        byte[] buffer = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.setSoTimeout(timeout);
            socket.receive(packet);
        } finally {
            socket.close();
        }
        return Arrays.copyOf(buffer, packet.getLength());
    }
}
