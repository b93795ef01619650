package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class GSSNameImpl {

    /**
     * The host-based service name type as RFC 2743 numbers it.
     */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743;

    static {
        Oid oid = null;
        try {
            oid = new Oid("1.3.6.1.5.6.2");
        } catch (GSSException e) {
            // a well-formed constant: not reached
        }
        NT_HOSTBASED_SERVICE_RFC2743 = oid;
    }
}
