package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos key: its key type and the key bytes.
 */
public class EncryptionKey {
    private int keyType;
    private byte[] keyValue;

    public EncryptionKey(int keyType, byte[] keyValue) {
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    /**
     * Wipes the key bytes.
     */
    public void destroy() {
        if (keyValue != null) {
            Arrays.fill(keyValue, (byte)0);
        }
    }
}
