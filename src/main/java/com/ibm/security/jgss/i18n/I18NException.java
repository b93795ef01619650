/*
 * Builds a message from a MessageFormat pattern and its parameters and throws it as a
 * GSSException, IllegalArgumentException or UnsupportedOperationException; every method throws and
 * none returns normally.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the library's exceptions with their message text formatted from its parameters.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String text)
            throws GSSException {
        throwGSSException(major, minor, text, null);
    }

    public static void throwGSSException(int major, int minor, String text, Object[] params)
            throws GSSException {
        throw new GSSException(major, minor, format(text, params));
    }

    public static void throwIllegalArgumentException(String text) {
        throwIllegalArgumentException(text, null);
    }

    public static void throwIllegalArgumentException(String text, Object[] params) {
        throw new IllegalArgumentException(format(text, params));
    }

    public static void throwUnsupportedOperationException(String text) {
        throw new UnsupportedOperationException(format(text, null));
    }

    /**
     * Text always passes through MessageFormat, even with null parameters, so single quotes act as
     * quoting and any {0}-style placeholder is left as written.
     */
    private static String format(String text, Object[] params) {
        return MessageFormat.format(text, params);
    }
}
