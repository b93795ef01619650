package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends one datagram to a KDC and waits for its answer.
 */
public class UDPClient {
    private static final int MAX_DATAGRAM = 65536;

    private DatagramSocket socket;
    private int timeout;

    public UDPClient(String host, int port, int timeout) throws IOException {
        this.socket = new DatagramSocket();
        this.socket.connect(InetAddress.getByName(host), port);
        this.timeout = timeout;
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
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
