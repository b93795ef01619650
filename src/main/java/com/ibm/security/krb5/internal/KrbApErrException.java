package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.text.MessageFormat;

/**
 * A Kerberos protocol error; returnCode() is its Kerberos error code.
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code, null, false);
    }

    public KrbApErrException(int code, String text, Object[] params) {
        super(code, MessageFormat.format(text, params), false);
    }
}
