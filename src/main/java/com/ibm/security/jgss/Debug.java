package com.ibm.security.jgss;

import com.ibm.security.krb5.Krb5Debug;

/**
 * The GSS layer's debug tracer: the Kerberos tracer under the name its callers use.
 */
public class Debug extends Krb5Debug {

    public Debug() {
        super();
    }
}
