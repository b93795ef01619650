/*
 * Parses comp/comp@REALM text into components and a realm and prints it back in the same form.
 * Null text, an empty realm or any empty component is rejected with a KrbException of code 60.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos principal: its name components, its realm (if any) and its name type,
 * written as comp/comp@REALM.
 */
public class PrincipalName {
    public static final int KRB_NT_PRINCIPAL = 1;

    private String[] components;
    private String realm;
    private int nameType;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws KrbException {
        if (name == null) {
            throw new KrbException(60, "null principal name", false);
        }
        String names = name;
        // Splits at the first '@', so for a@b@c the realm is b@c; text with no '@' leaves the
        // realm null.
        int atIndex = name.indexOf('@');
        if (atIndex != -1) {
            names = name.substring(0, atIndex);
            realm = name.substring(atIndex + 1);
            if (realm.length() == 0) {
                throw new KrbException(60, "empty realm in " + name, false);
            }
        }
        // The -1 limit keeps trailing empty parts, so HTTP/ gives the components HTTP and an empty
        // one and is rejected, as is an empty name, which splits into one empty component.
        components = names.split("/", -1);
        for (int i = 0; i < components.length; i++) {
            if (components[i].length() == 0) {
                throw new KrbException(60, "empty name component in " + name, false);
            }
        }
        nameType = type;
    }

    public int getNameType() {
        return nameType;
    }

    public String getRealmString() {
        return realm;
    }

    /**
     * True when the other principal has the same name components, whatever its realm.
     */
    public boolean match(PrincipalName other) {
        return other != null && Arrays.equals(components, other.components);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PrincipalName)) {
            return false;
        }
        PrincipalName name = (PrincipalName)other;
        return match(name) && (realm == null ? name.realm == null : realm.equals(name.realm));
    }

    @Override
    public int hashCode() {
        // Equal names have the same components and realm, so they print the same, and hashCode,
        // built from toString, agrees with equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuffer name = new StringBuffer(components[0]);
        for (int i = 1; i < components.length; i++) {
            name.append('/').append(components[i]);
        }
        if (realm != null) {
            name.append('@').append(realm);
        }
        return name.toString();
    }
}
