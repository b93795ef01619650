/*
 * Carries a message and a Kerberos error code; only the first constructor stores a code, so
 * returnCode() is 0 for the other two.
 */
package com.ibm.security.krb5;

import java.text.MessageFormat;

/**
 * A Kerberos failure, with the Kerberos error code where there is one.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private int returnCode;

    public KrbException(int code, String text, boolean wrapped) {
        super(text);
        this.returnCode = code;
    }

    public KrbException(String className, String key, Object[] params) {
        // The key is a MessageFormat pattern filled with params.
        super(MessageFormat.format(key, params));
    }

    public KrbException(String className, String key, boolean wrapped) {
        super(key);
    }

    public int returnCode() {
        return returnCode;
    }
}
