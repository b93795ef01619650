package com.ibm.security.jgss.mech.krb5;

/**
 * A per-message token as read off the wire: its token id and the bytes that follow it.
 */
class Krb5MessageToken {
    private int tokenId;
    private byte[] body;

    Krb5MessageToken(int tokenId, byte[] body) {
        this.tokenId = tokenId;
        this.body = body;
    }

    int getTokenId() {
        return tokenId;
    }

    byte[] getBody() {
        return body;
    }
}
