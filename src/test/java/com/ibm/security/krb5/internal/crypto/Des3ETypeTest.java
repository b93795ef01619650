/*
 * Checks that Des3EType refuses bad calls, one call per loop pass. Encrypt and decrypt without a
 * key usage throw UnsupportedOperationException, and bad arguments throw IllegalArgumentException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

public class Des3ETypeTest {
    private Des3EType des3 = new Des3EType();
    /**
     * Sized by KEY_SIZE so the key length is accepted by the cases that vary something else.
     */
    private byte[] key = new byte[Des3EType.KEY_SIZE];

    @Test
    public void needsAKeyUsage() throws Exception {
        byte[] data = new byte[8];
        byte[] iv = new byte[8];
        for (int call = 0; call < 4; call++) {
            try {
                switch (call) {
                case 0: des3.encrypt(data, key); break;
                case 1: des3.encrypt(data, key, iv); break;
                case 2: des3.decrypt(data, key); break;
                default: des3.decrypt(data, key, iv);
                }
                fail("call " + call);
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void rejectsBadInput() throws Exception {
        // The cases are: null data, null key, a 16-byte key, a 16-byte IV, ciphertext one byte
        // shorter than SHA1_DIGEST_SIZE, a null password, a null String to deriveKey, and an
        // 8-byte key to the usage form of deriveKey.
        for (int call = 0; call < 8; call++) {
            try {
                switch (call) {
                case 0: des3.encrypt(null, key, 1); break;
                case 1: des3.encrypt(new byte[8], null, 1); break;
                case 2: des3.encrypt(new byte[8], new byte[16], 1); break;
                case 3: des3.encrypt(new byte[8], key, new byte[16], 1); break;
                case 4: des3.decrypt(new byte[Des3EType.SHA1_DIGEST_SIZE - 1], key, 1); break;
                case 5: Des3EType.stringToKey(null); break;
                case 6: Des3EType.deriveKey(key, (String)null); break;
                default: Des3EType.deriveKey(new byte[8], 1);
                }
                // A call that returns reaches fail, whose AssertionError escapes the catch and
                // names the case index.
                fail("call " + call);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
