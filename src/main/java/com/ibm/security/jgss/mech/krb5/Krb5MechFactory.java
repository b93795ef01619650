package com.ibm.security.jgss.mech.krb5;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos v5 mechanism: its OID and the provider it belongs to.
 */
public final class Krb5MechFactory {
    private static Oid mechanismOid;

    private static final Provider provider = new Krb5Provider();

    static {
        try {
            mechanismOid = new Oid("1.2.840.113554.1.2.2");
        } catch (GSSException e) {
            // a well-formed constant: not reached
        }
    }

    public static Oid getMechanismOid() {
        return mechanismOid;
    }

    public static Provider getProvider() {
        return provider;
    }

    private static final class Krb5Provider extends Provider {
        private static final long serialVersionUID = 1L;

        Krb5Provider() {
            super("Krb5Mech", "1.0", "Kerberos v5 GSS-API mechanism");
        }
    }
}
