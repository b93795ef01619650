package com.ibm.security.krb5.internal.crypto;

/**
 * Sets odd parity on a DES key: the low bit of each byte makes its count of one bits odd.
 */
public final class DesKeyParity {

    /**
     * Sets odd parity on the 8 key bytes at the offset.
     */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte)((Integer.bitCount(high) % 2 == 0) ? high | 1 : high);
        }
    }
}
