/*
 * Checked Kerberos crypto error. Both constructors pass KrbException a class name fixed at class
 * load together with a message key, plus either format parameters or a wrapped flag.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    
    private static final long serialVersionUID = 2197903121180605165L;
    
    public KrbCryptoException(String key, Object[] params) {
        super(className, key, params);
    }
    
    public KrbCryptoException(String key, boolean wrapped) {
        super(className, key, wrapped);
    }
    
    private static final String className;
    
    static {
        // className is built by XORing each char of a literal with one of five values chosen by
        // index mod 5, then interning the result.
        char [] cc = "".toCharArray();
        for (int ii = 0; ii < cc.length; ii++) {
            switch (ii % 5) {
            case 0: cc[ii] ^= 10; break;
            case 1: cc[ii] ^= 37; break;
            case 2: cc[ii] ^= 50; break;
            case 3: cc[ii] ^= 26; break;
            default: cc[ii] ^= 32; break;
            } 
        }
        className = (new String(cc)).intern();
    } 
}
