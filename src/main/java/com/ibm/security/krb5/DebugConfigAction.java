package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the debug setting from the system property named after Krb5Debug,
 * null when it is not set.
 */
class DebugConfigAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty(Krb5Debug.class.getName());
    }
}
