/*
 * Describes one Kerberos encryption type to the rest of the code: its type numbers and sizes, its
 * checksum, and its encrypt and decrypt operations, each overloaded with an optional initial
 * vector and key usage number.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its numbers and sizes, and its encrypt and decrypt steps.
 */
public abstract class CryptoBase {

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int blockSize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int checksumType();

    public abstract int checksumSize();

    public abstract byte[] calculateChecksum(byte[] data, int keyUsage)
            throws KrbCryptoException;

    public abstract byte[] decryptedData(byte[] data);

    /**
     * Each encrypt variant returns its result as a byte array; the four differ only in whether an
     * initial vector and a key usage number are passed.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int keyUsage)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int keyUsage)
            throws KrbCryptoException;

    /**
     * decrypt returns nothing and signals failure by throwing either a KrbApErrException, which
     * carries a Kerberos error code, or a KrbCryptoException.
     */
    public abstract void decrypt(byte[] data, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int keyUsage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] ivec, int keyUsage)
            throws KrbApErrException, KrbCryptoException;
}
