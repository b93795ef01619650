package com.ibm.security.jgss.mech.krb5;

/**
 * Reads the realm system property on behalf of a name being built.
 */
class RealmPropertyAction extends DefaultRealmAction {
    private Krb5Name name;

    RealmPropertyAction(Krb5Name name) {
        this.name = name;
    }
}
