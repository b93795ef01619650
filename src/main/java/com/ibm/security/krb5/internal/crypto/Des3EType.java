/*
 * Implements Kerberos triple-DES encryption with HMAC-SHA1 integrity and its key derivation. The
 * key-usage overloads of encrypt and decrypt build a five-byte constant from the usage number and
 * a purpose byte, call deriveKey for an encryption key and an integrity key, run des3encrypt and
 * hmacSha1, and zero both derived keys afterwards. encrypt returns ciphertext followed by a
 * 20-byte HMAC. decrypt verifies that HMAC, strips the 8-byte confounder and stores the plaintext
 * in an instance field that decryptedData returns. The overloads without a usage number throw
 * instead. stringToKey n-folds text to 21 bytes, expands it with makeKey and derives the final
 * key.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends CryptoBase {
    
    /**
     * Plaintext from the last successful decrypt on this instance, returned by decryptedData; it
     * is null until then and is left unchanged when a decrypt fails.
     */
    private byte[] decrypted = null;
    
    // Kerberos key derivation usage numbers
    private static final int KD_USAGE_MIN = 1;
    /**
     * Key usage values for the keyUsage parameter; encrypt and decrypt write the chosen value as
     * four big-endian bytes at the start of each derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    private static final int KD_USAGE_MAX = 24;
    /**
     * Purpose bytes for the fifth byte of the derivation constant: encrypt and decrypt use
     * KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the HMAC key, so the two keys differ
     * for the same usage.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;
    
    // General crypto constants
    public static final int KEY_SIZE = 24;
    /**
     * NFOLD_SIZE is the 21 bytes of key material that makeKey spreads over KEY_SIZE's 24 bytes, 7
     * per 8-byte group. BLOCK_SIZE is the cipher block and IV length, and SHA1_DIGEST_SIZE is the
     * length of the HMAC appended to ciphertext.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    
    /**
     * Constant that stringToKey passes to deriveKey; its length differs from BLOCK_SIZE, so it
     * goes through the n-fold branch there.
     */
    private static final byte[] KERBEROS = new byte[0];
    
    /**
     * Eight-byte IV used whenever a caller passes a null ivec; every call through this class
     * shares this one array.
     */
    private static final byte[] ZERO_IV = new byte[] { (byte) 0, (byte) 0,
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, };
    
    /**
     * Hex dumper for level-7 debug output, assigned in the static block at class load.
     */
    private static HexDumpEncoder encoder;
    
    @Override
    public int eType() {
        return 16;
    }
    
    @Override
    public final byte[] decryptedData(byte[] inbuf) {
        // Ignores inbuf and returns the stored result of the last successful decrypt, or null
        // before one.
        return decrypted;
    }
    
    @Override
    public int confounderSize() {
        return 8;
    }
    
    @Override
    public int minimumPadSize() {
        return 0;
    }
    
    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }
    
    @Override
    public byte[] calculateChecksum(byte[] data, int keyUsage)
            throws KrbCryptoException {
        return null;
    }
    
    @Override
    public int checksumSize() {
        return -1;
    }
    
    @Override
    public int checksumType() {
        return -1;
    }
    
    @Override
    public int keyType() {
        return 16;
    }
    
    @Override
    public int keySize() {
        return KEY_SIZE;
    }
    
    /**
     * Not supported; encryption requires a key usage number.
     */
    @Override
    public final byte[] encrypt(byte[] inbuf, byte[] key, byte[] ivec)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(encodedStrings[25]);
        return null;
    }
    
    /**
     * Not supported; decryption requires a key usage number.
     */
    @Override
    public final void decrypt(byte[] inbuf, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(encodedStrings[25]);
    }
    
    @Override
    public final byte[] encrypt(byte[] inbuf, byte[] key)
            throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(encodedStrings[25]);
        return null;
    }
    
    @Override
    public final void decrypt(byte[] inbuf, byte[] key)
            throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(encodedStrings[25]);
    }
    
    @Override
    public final void decrypt(byte[] inbuf, byte[] key, int keyUsage)
            throws KrbApErrException, KrbCryptoException {
        // Delegates with a null IV, which the four-argument decrypt replaces with ZERO_IV.
        decrypt(inbuf, key, null, keyUsage);
    }
    
    /**
     * Decrypts the data and verifies its HMAC-SHA1 checksum. The plaintext
     * without the confounder is kept for decryptedData.
     * 
     * @param inbuf
     *            the data to be decrypted.
     * @param key
     *            the key to decrypt with.
     * @param ivec
     *            the initial vector, or null for zeros.
     * @param keyUsage
     *            the encryption use number.
     */
    @Override
    public final void decrypt(byte[] inbuf, byte[] key, byte[] ivec,
            int keyUsage) throws KrbApErrException, KrbCryptoException {
            
        if (Krb5Debug.on(7)) {
            new Krb5Debug(encodedStrings[6] + Thread.currentThread().getName()
                    + encodedStrings[3]).out(7, DES3 + encodedStrings[12] + keyUsage);
        }
        // Rejects a null inbuf or key, a key that is not 24 bytes, and a non-null IV that is not 8
        // bytes.
        checkInputs(inbuf, key, ivec, keyUsage);
        
        // Input must hold at least the 20-byte trailing HMAC; exactly 20 bytes leaves an empty
        // ciphertext part.
        if (inbuf.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[9]);
        }
        
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        
        byte[] kcl = null;
        byte[] kic = null;
        
        try {
            // Five-byte derivation constant. Bytes 0 to 3 are keyUsage in big-endian order, and
            // byte 4 is a purpose byte set before each deriveKey call; for usage 3 with
            // KD_ENCRYPTION it is 00 00 00 03 AA.
            byte[] constant = new byte[5];
            intToBytesMSBF(keyUsage, constant);
            // Everything before the last 20 bytes is ciphertext; for example, a 44-byte inbuf
            // gives 24 bytes of ciphertext and a 20-byte checksum.
            int edlen = inbuf.length - SHA1_DIGEST_SIZE;
            byte[] ed = new byte[edlen];
            System.arraycopy(inbuf, 0, ed, 0, edlen);
            
            /**
             * Dk(Ke, ciphertext)
             */
            constant[4] = KD_ENCRYPTION;
            // Encryption key for this usage; the HMAC key is derived separately from the same base
            // key with KD_INTEGRITY.
            kcl = deriveKey(key, constant);
            byte[] kedecrypted = des3encrypt(ed, ivec, kcl, Cipher.DECRYPT_MODE);
            
            /**
             * HMAC check
             */
            byte[] edchecksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(inbuf, edlen, edchecksum, 0, SHA1_DIGEST_SIZE);
            constant[4] = KD_INTEGRITY;
            kic = deriveKey(key, constant);
            // The HMAC covers the whole decrypted block, confounder and padding included, which
            // matches what encrypt signs.
            byte[] hmaccheck = hmacSha1(kedecrypted, kic);
            if (!Arrays.equals(hmaccheck, edchecksum)) {
                
                if (Krb5Debug.on(7)) {
                    Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                            + Thread.currentThread().getName()
                            + encodedStrings[3]);
                    krb5debug.out(7, DES3 + encodedStrings[13]);
                    HexDumpEncoder he = new HexDumpEncoder();
                    krb5debug.out(7, DES3 + encodedStrings[10] + he.encodeBuffer(edchecksum));
                }
                
                // On a checksum mismatch no plaintext is stored, and the derived keys are still
                // zeroed in finally.
                throw new KrbApErrException(31);
            }
            
            /**
             * Strip off the confounder
             */
            if (kedecrypted.length < 8) {
                // Rejects a decrypted block shorter than the confounder, so the copy below cannot
                // get a negative length.
                throw new KrbApErrException(31,
                        encodedStrings[14], null );
            }
            // Drops only the 8-byte confounder; zero padding added by encrypt stays at the end, so
            // a 24-byte block yields 16 bytes.
            byte[] plain = new byte[kedecrypted.length - 8];
            System.arraycopy(kedecrypted, 8, plain, 0, plain.length);
            
            decrypted = plain;
            
            if (Krb5Debug.on(7)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                        + Thread.currentThread().getName() + encodedStrings[3]);
                String t = encoder.encodeBuffer(decrypted);
                krb5debug.out(7, DES3 + encodedStrings[11] + t);
            }
        } catch (KrbApErrException e) {
            // Kerberos exceptions that are already typed are rethrown unchanged, so the generic
            // handler below does not wrap them.
            throw e;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as one from the cipher or MAC provider, is wrapped in
            // KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Derived keys are zeroed on every exit path, including thrown exceptions.
            if ( kcl != null )
                Arrays.fill (kcl, (byte)0);
            if ( kic != null )
                Arrays.fill (kic, (byte)0);
        }
    }
    
    @Override
    public final byte[] encrypt(byte[] inbuf, byte[] key, int keyUsage)
            throws KrbCryptoException {
        // Passes a null IV, which the four-argument encrypt replaces with ZERO_IV.
        return encrypt(inbuf, key, null, keyUsage);
    }
    
    /**
     * Encrypts a random confounder, the data and zero padding, and appends
     * the HMAC-SHA1 checksum of the plaintext.
     * 
     * @param inbuf
     *            the data to be encrypted.
     * @param key
     *            the key to encrypt with.
     * @param ivec
     *            the initial vector, or null for zeros.
     * @param keyUsage
     *            the encryption use number.
     * @return the encrypted data.
     */
    @Override
    public final byte[] encrypt(byte[] inbuf, byte[] key, byte[] ivec,
            int keyUsage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            new Krb5Debug(encodedStrings[6] + Thread.currentThread().getName()
                    + encodedStrings[3]).out(7, DES3 + encodedStrings[16] + keyUsage);
        }
        // Same input rules as decrypt, but with no minimum inbuf length, so empty data still
        // produces a confounder block and a checksum.
        checkInputs(inbuf, key, ivec, keyUsage);
        
        if (ivec == null) {
            ivec = ZERO_IV;
        }
        
        byte[] kcl = null;
        byte[] kic = null;
        
        try {
            byte[] constant = new byte[5];
            intToBytesMSBF(keyUsage, constant);
            
            /**
             * Dk(Ke, confounder | message | padding)
             */
            constant[4] = KD_ENCRYPTION;
            // Both keys are derived before any data is processed, reusing one constant array and
            // changing only its last byte.
            kcl = deriveKey(key, constant);
            constant[4] = KD_INTEGRITY;
            kic = deriveKey(key, constant);
            
            // Pads to a multiple of BLOCK_SIZE with zero bytes. For example, 13 bytes gives mod 5
            // and padlen 3, so clearText is 8 + 13 + 3 = 24 bytes; a length that is already a
            // multiple of 8 gets no padding.
            int mod = inbuf.length % BLOCK_SIZE;
            int padlen = (mod == 0) ? 0 : (BLOCK_SIZE - mod);
            
            // A fresh random confounder on each call makes equal inputs encrypt to different
            // ciphertext under the same key and IV.
            byte[] confounder = RandomBytes.generate(8);
            byte[] clearText = new byte[confounder.length + inbuf.length
                                        + padlen];
            System.arraycopy(confounder, 0, clearText, 0, confounder.length);
            System.arraycopy(inbuf, 0, clearText, confounder.length, inbuf.length);
            if (padlen != 0) {
                Arrays.fill(clearText, confounder.length + inbuf.length,
                        clearText.length, (byte) 0);
            }
            byte[] ciphertext = des3encrypt(clearText, ivec, kcl,
                    Cipher.ENCRYPT_MODE);
            // The HMAC is taken over the plaintext block, not the ciphertext, which is what
            // decrypt recomputes after decrypting.
            byte[] ch = hmacSha1(clearText, kic);
            // Output is the ciphertext followed by the 20-byte HMAC; for the 24-byte example above
            // the result is 44 bytes.
            byte[] result = new byte[ciphertext.length + ch.length];
            System.arraycopy(ciphertext, 0, result, 0, ciphertext.length);
            System.arraycopy(ch, 0, result, ciphertext.length, ch.length);
            
            if (Krb5Debug.on(7)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                        + Thread.currentThread().getName() + encodedStrings[3]);
                String t = encoder.encodeBuffer(result);
                krb5debug.out(7, DES3 + encodedStrings[15] + t);
            }
            
            return result;
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            // Provider and other failures are wrapped in KrbCryptoException; a KrbCryptoException
            // from the helpers passes through unchanged.
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            if ( kcl != null )
                Arrays.fill (kcl, (byte)0);
            if ( kic != null )
                Arrays.fill (kic, (byte)0);
        }
    }
    
    
    /**
     * Validates arguments for the usage-number encrypt and decrypt before any key is derived.
     */
    private void checkInputs(byte[] inbuf, byte[] key, byte[] ivec,
            int keyUsage) {
        if (inbuf == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[24]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[21]);
        }
        // Reads key.length, so it relies on the null check above having stopped execution for a
        // null key.
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[18],
                    new Integer[] { new Integer(KEY_SIZE),
                    new Integer(key.length), });
        }
        if (ivec != null && ivec.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[23],
                    new Integer[] { new Integer(BLOCK_SIZE),
                    new Integer(ivec.length), });
        }
    }
    
    /**
     * Runs the cipher once over message with the given key, IV and Cipher mode. deriveKey uses it
     * with a null IV to encrypt single blocks, and encrypt and decrypt use it for the whole
     * message.
     */
    public static final byte[] des3encrypt(byte[] message, byte[] ivec,
            byte[] key, int mode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(encodedStrings[26]);
            SecretKeySpec keyspec = new SecretKeySpec(key, encodedStrings[28]);
            if (ivec == null) {
                ivec = ZERO_IV;
            }
            // A fresh SecureRandom is passed to init while the IV is given explicitly.
            cipher.init(mode, keyspec, new IvParameterSpec(ivec),
                    new SecureRandom());
            byte[] result = cipher.doFinal(message);
            if (Krb5Debug.on(7)) {
                Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                        + Thread.currentThread().getName() + encodedStrings[3]);
                String t = encoder.encodeBuffer(result);
                krb5debug.out(7, DES3 + encodedStrings[27] + t);
            }
            
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
    
    /**
     * Computes the HMAC of msg under key with a Mac instance from the provider; any provider error
     * becomes a KrbCryptoException.
     */
    static final byte[] hmacSha1(byte[] msg, byte[] key)
    throws KrbCryptoException {
        byte[] tagret;
        try {
            Mac mac = Mac.getInstance(encodedStrings[7]);
            SecretKeySpec keyspec = new SecretKeySpec(key, encodedStrings[4]);
            mac.init(keyspec);
            mac.update(msg);
            tagret = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        
        // Guards the fixed 20-byte split used by encrypt and decrypt, refusing a MAC of any other
        // length instead of returning it.
        if (tagret.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(encodedStrings[8], new Integer[] {
                    new Integer(tagret.length), new Integer(SHA1_DIGEST_SIZE), });
        }
        
        if (Krb5Debug.on(7)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                    + Thread.currentThread().getName()
                    + encodedStrings[3]);
            String t = encoder.encodeBuffer(tagret);
            krb5debug.out(7, DES3 + encodedStrings[5] + t);
        }
        return tagret;
    }
    
    /**
     * Writes i big-endian into bytes 0 to 3 and leaves any later bytes untouched, which lets
     * encrypt and decrypt keep the purpose byte at index 4; for example, 0x01020304 becomes 01 02
     * 03 04.
     */
    static final void intToBytesMSBF(int i, byte[] bytes) {
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>> 8);
        bytes[3] = (byte) i;
    }
    
    /**
     * Allocating form used by deriveKey with an int constant; its four-byte result is shorter than
     * BLOCK_SIZE, so deriveKey always n-folds it.
     */
    private static final byte[] intToBytesMSBF(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>> 8);
        bytes[3] = (byte) i;
        return bytes;
    }
    
    /**
     * Turns text into a 24-byte key: n-fold it to 21 bytes, expand that to 24 with makeKey, then
     * derive once more from that key with the KERBEROS constant.
     */
    public static final byte[] stringToKey(String str) throws KrbCryptoException {
        if (str == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[0]);
        }
        NFold nfold = new NFold(str);
        byte[] passbytes = nfold.fold(NFOLD_SIZE);
        return deriveKey(makeKey(passbytes), KERBEROS);
    }
    
    /**
     * A non-null params string is appended to str before key generation; a null params leaves str
     * as it is.
     */
    public static final byte[] stringToKey(String str, String params)
    throws KrbCryptoException {
        if (params != null) {
            str += params;
        }
        return stringToKey(str);
    }
    
    /**
     * Encodes the constant with the charset named by encodedStrings[29], falling back to the
     * platform default encoding if that throws.
     */
    public static final byte[] deriveKey(byte[] base, String constant)
    throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[19]);
        }
        byte[] bytes = null;
        try {
            bytes = constant.getBytes(encodedStrings[29]);
        } catch (Exception e) {
            bytes = constant.getBytes();
        }
        return deriveKey(base, bytes);
    }
    
    /**
     * Uses the four big-endian bytes of constant as the derivation constant.
     */
    public static final byte[] deriveKey(byte[] base, int constant)
    throws KrbCryptoException {
        byte[] bytes = intToBytesMSBF(constant);
        return deriveKey(base, bytes);
    }
    
    /**
     * Derives a 24-byte key from a 24-byte base key and a constant. The constant becomes an 8-byte
     * block, blocks are chained through des3encrypt under base to collect 21 bytes, and makeKey
     * expands those to 24.
     */
    public static final byte[] deriveKey(byte[] base, byte[] constant)
    throws KrbCryptoException {
        byte[] output = null;
        
        if (base == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[21]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[19]);
        }
        if (base.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[18],
                    new Integer[] { new Integer(KEY_SIZE),
                    new Integer(base.length), });
        }
        if (Krb5Debug.on(7)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                    + Thread.currentThread().getName()
                    + encodedStrings[3]);
            String t = encoder.encodeBuffer(base);
            krb5debug.out(7, DES3 + encodedStrings[20] + t);
            t = encoder.encodeBuffer(constant);
            krb5debug.out(7, DES3 + encodedStrings[17] + t);
        }
        
        byte[] stdconstant = null;
        byte[] enc = null;
        byte[] folded = new byte[NFOLD_SIZE];
        
        // An 8-byte constant is copied rather than used directly, because the loop below
        // overwrites this array and the caller's array must stay intact; other lengths are
        // n-folded to 8 bytes.
        if (constant.length == BLOCK_SIZE) {
            stdconstant = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, stdconstant, 0, BLOCK_SIZE);
        } else {
            stdconstant = (new NFold(constant)).fold(BLOCK_SIZE);
        }
        
        // toencrypt and stdconstant are the same array, so copying each output into stdconstant
        // makes it the next input.
        byte[] toencrypt = stdconstant;
        
        // Runs for i = 0, 8 and 16. The first two rounds take 8 bytes each, and the third takes
        // the remaining 21 - 16 = 5 bytes and stops, so three encryptions fill folded.
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            enc = des3encrypt(toencrypt, null, base, Cipher.ENCRYPT_MODE);
            
            if (NFOLD_SIZE - i <= BLOCK_SIZE) {
                System.arraycopy(enc, 0, folded, i, NFOLD_SIZE - i);
                break;
            }
            
            System.arraycopy(enc, 0, folded, i, BLOCK_SIZE);
            System.arraycopy(enc, 0, stdconstant, 0, BLOCK_SIZE);
        }
        
        // Clears the intermediate block and the last cipher output once folded is complete.
        Arrays.fill(stdconstant, (byte) 0);
        
        Arrays.fill(enc, (byte) 0);
        
        output = makeKey(folded);
        
        if (Krb5Debug.on(7)) {
            Krb5Debug krb5debug = new Krb5Debug(encodedStrings[6]
                    + Thread.currentThread().getName()
                    + encodedStrings[3]);
            String t = encoder.encodeBuffer(output);
            krb5debug.out(7, DES3 + encodedStrings[22] + t);
        }
        return output;
    }
    
    // Expands 21 folded bytes into a 24-byte key, one parity-adjusted DES key per 7 bytes
    private static final byte[] makeKey(byte[] folded) {
        if (folded == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[1]);
        }
        if (folded.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[2],
                    new Integer[] { new Integer(folded.length),
                    new Integer(NFOLD_SIZE), });
        }
        
        // Each 7-byte slice starting at i*7 fills bytes i*8 to i*8+6 of output, leaving byte i*8+7
        // to be built below.
        byte[] output = new byte[KEY_SIZE];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(folded, i * 7, output, i * 8, 7);
            
            // Puts the low bit of byte k of the group into bit k+1 of the eighth byte; for
            // example, low bits 1,0,1,0,0,0,1 give 0x02 | 0x08 | 0x80 = 0x8A.
            output[i * 8 + 7] = (byte) ((
                    ((output[i * 8 + 0] & 0xFF) & 0x01) << 1)
                    | (((output[i * 8 + 1] & 0xFF) & 0x01) << 2)
                    | (((output[i * 8 + 2] & 0xFF) & 0x01) << 3)
                    | (((output[i * 8 + 3] & 0xFF) & 0x01) << 4)
                    | (((output[i * 8 + 4] & 0xFF) & 0x01) << 5)
                    | (((output[i * 8 + 5] & 0xFF) & 0x01) << 6)
                    | (((output[i * 8 + 6] & 0xFF) & 0x01) << 7));
            
            // Then hands the 8-byte group at offset i*8 to DesKeyParity.setParity.
            DesKeyParity.setParity(output, i * 8);
        }
        
        return output;
    }
    
    
    /**
     * Text placed at the start of every debug message in this class, set in the static block.
     */
    private static String DES3;
    
    /**
     * XORs each char with 13 only when the string has fewer than two chars; for any longer string
     * the loop bound is 0 and the chars come back unchanged.
     */
    private static char[] toXoredChars (String ec) {
        char [] dc = ec.toCharArray();
        for (int ii = 0; ii < (dc.length < 2 ? dc.length : 0); ii++) {
            dc[ii] ^= (char )13; 
        }
        
        return (dc);
    }
    
    /**
     * XORs each char in place with one of five values chosen by its index mod 5, then returns the
     * interned String of the result.
     */
    private static String toInternedString(char[] cc) {
        for (int ii = 0; ii < cc.length; ii++) {
            switch (ii % 5) {
            case 0: cc[ii] ^= (char )98; break;
            case 1: cc[ii] ^= (char )109; break;
            case 2: cc[ii] ^= (char )39; break;
            case 3: cc[ii] ^= (char )58; break;
            default: cc[ii] ^= (char )13; break;
            }
        }
        
        return (new String(cc).intern());
    }
    
    static {
        // Static initializers run in source order, so this runs before encodedStrings below is
        // assigned and must not read that array.
        encoder = new HexDumpEncoder();
        DES3 = toInternedString(toXoredChars(""));
    }
    
    /**
     * Strings used by position throughout the class, for messages, debug text, the cipher, MAC and
     * key algorithm names and the charset, each built once at class load through toXoredChars and
     * toInternedString.
     */
    private static String[] encodedStrings = {
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
        toInternedString(toXoredChars("")), 
    };
}
