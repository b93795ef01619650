package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the realm system property, null when it is not set.
 */
class DefaultRealmAction implements PrivilegedAction {

    public Object run() {
        return System.getProperty("java.security.krb5.realm");
    }
}
