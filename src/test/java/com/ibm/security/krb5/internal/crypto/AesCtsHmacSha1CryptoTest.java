/*
 * Checks that AesCtsHmacSha1Crypto refuses bad calls. The encrypt and decrypt overloads without a
 * key usage throw UnsupportedOperationException, and invalid data, keys, IVs, passwords, salts or
 * key lengths throw IllegalArgumentException. Each loop pass makes one call in its own try, so
 * every case runs, and a call that returns reaches fail with its index.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

public class AesCtsHmacSha1CryptoTest {
    private AesCtsHmacSha1Crypto aes = new AesCtsHmacSha1Crypto();
    /**
     * Sized by KEY_SIZE so the key length is accepted and each bad-input case fails on the
     * argument it changes.
     */
    private byte[] key = new byte[AesCtsHmacSha1Crypto.KEY_SIZE];

    @Test
    public void needsAKeyUsage() throws Exception {
        byte[] data = new byte[16];
        byte[] iv = new byte[16];
        for (int call = 0; call < 4; call++) {
            try {
                switch (call) {
                case 0: aes.encrypt(data, key); break;
                case 1: aes.encrypt(data, key, iv); break;
                case 2: aes.decrypt(data, key); break;
                default: aes.decrypt(data, key, iv);
                }
                fail("call " + call);
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void rejectsBadInput() throws Exception {
        // The cases are: null data, null key, a 24-byte key, an 8-byte IV, ciphertext one byte
        // shorter than HMAC_SIZE, a null password, a password with a non-ASCII é, a salt ending in
        // a newline, a null argument to keyForKey, and an 8-byte key for keyForUsage.
        for (int call = 0; call < 10; call++) {
            try {
                switch (call) {
                case 0: aes.encrypt(null, key, 1); break;
                case 1: aes.decrypt(new byte[16], null, 1); break;
                case 2: aes.encrypt(new byte[16], new byte[24], 1); break;
                case 3: aes.encrypt(new byte[16], key, new byte[8], 1); break;
                case 4: aes.decrypt(new byte[AesCtsHmacSha1Crypto.HMAC_SIZE - 1], key, 1); break;
                case 5: AesCtsHmacSha1Crypto.stringToKey(null); break;
                case 6: AesCtsHmacSha1Crypto.stringToKey("pass\u00e9"); break;
                case 7: AesCtsHmacSha1Crypto.strToKeySalt("password", "EXAMPLE.COM\n"); break;
                case 8: AesCtsHmacSha1Crypto.keyForKey(key, null); break;
                default: AesCtsHmacSha1Crypto.keyForUsage(new byte[8], 1);
                }
                // fail throws AssertionError, which the IllegalArgumentException catch doesn't
                // take, so the test stops at the first call that returns.
                fail("call " + call);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
