package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends a message to a KDC over TCP and reads its answer, each behind a 4-byte
 * big-endian length (RFC 4120 section 7.2.2). The socket is closed when the
 * exchange ends: after receive, or when send fails.
 */
public class TCPClient {
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;

    public TCPClient(String host, int port) throws IOException {
        this.socket = new Socket(host, port);
        this.out = new DataOutputStream(socket.getOutputStream());
        this.in = new DataInputStream(socket.getInputStream());
    }

    public void send(byte[] data) throws IOException {
        try {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public byte[] receive() throws IOException {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("bad reply length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        } finally {
            socket.close();
        }
    }
}
