/*
 * Reads one framed per-message token from a stream and checks it. readFrom strips the outer tag,
 * length and mechanism OID and returns the inner token. buildMessageToken then checks the inner
 * token's two-byte id against the expected one and splits off the body. Subclasses supply
 * readToken. Any framing fault, mismatch or I/O failure becomes a DEFECTIVE_TOKEN GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A Kerberos v5 per-message token: reads one token in the RFC 2743 section 3.1
 * framing and hands on its inner token.
 */
abstract class Krb5TokenBase {
    static final int STATE_READY = 2;
    static final int STATE_READ = 3;

    private static final int TOKEN_TAG = 0x60;

    protected int tokenId;
    protected byte[] buffer;
    protected MessageProp messageProp;
    protected int offset;
    protected boolean initiator;
    protected EncryptionKey key;
    /**
     * Set to STATE_READY at construction; buildMessageToken moves it to STATE_READ once the token
     * id matches.
     */
    protected int tokenState;

    Krb5TokenBase(int tokenId, byte[] buffer, MessageProp messageProp, int offset,
            boolean initiator, EncryptionKey key) {
        this.tokenId = tokenId;
        this.buffer = buffer;
        this.messageProp = messageProp;
        this.offset = offset;
        this.initiator = initiator;
        this.key = key;
        this.tokenState = STATE_READY;
    }

    abstract Krb5MessageToken readToken() throws GSSException;

    /**
     * Reads one framed token and returns its inner token, which starts with the token id.
     */
    byte[] readFrom(InputStream input) throws GSSException {
        try {
            DataInputStream in = new DataInputStream(input);
            if (in.readUnsignedByte() != TOKEN_TAG) {
                throw defective();
            }
            // The length covers the OID and the inner token together, which is why the OID size is
            // subtracted below.
            int length = readLength(in);
            byte[] mechanism = Krb5MechFactory.getMechanismOid().getDER();
            byte[] oid = new byte[mechanism.length];
            in.readFully(oid);
            // The inner token must hold at least the two token-id bytes that buildMessageToken
            // reads.
            if (!Arrays.equals(oid, mechanism) || length - oid.length < 2) {
                throw defective();
            }
            byte[] inner = new byte[length - oid.length];
            in.readFully(inner);
            return inner;
        } catch (IOException e) {
            throw defective();
        }
    }

    Krb5MessageToken buildMessageToken(byte[] inner) throws GSSException {
        // The id is big-endian from the first two bytes, e.g. 0x02 0x01 gives 0x0201.
        int id = ((inner[0] & 0xff) << 8) | (inner[1] & 0xff);
        if (id != tokenId) {
            throw defective();
        }
        tokenState = STATE_READ;
        return new Krb5MessageToken(id, Arrays.copyOfRange(inner, 2, inner.length));
    }

    private static int readLength(DataInputStream in) throws IOException, GSSException {
        // In short form, one byte below 0x80 is the length itself. In long form, the low seven
        // bits count the length bytes that follow, from one to three, e.g. 0x82 0x01 0x00 gives
        // 256.
        int first = in.readUnsignedByte();
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 3) {
            throw defective();
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | in.readUnsignedByte();
        }
        return length;
    }

    private static GSSException defective() {
        return new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
}
