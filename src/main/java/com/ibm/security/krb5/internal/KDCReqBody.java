/*
 * Holds the fields of a KDC request body as given to the constructor and hands them back through
 * getters. Nothing is checked or copied, so the getters return the caller's own objects.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

/**
 * The body of a KDC request: what the client asks the KDC for.
 */
public class KDCReqBody {
    private KDCOptions options;
    private PrincipalName client;
    private String realm;
    private PrincipalName server;
    /**
     * The three times may be null or zero-valued KerberosTime objects, and nothing here checks
     * their order.
     */
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewableTillTime;
    private int nonce;
    private HostAddresses addresses;

    public KDCReqBody(KDCOptions options, PrincipalName client, String realm, PrincipalName server,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewableTillTime,
            int nonce, HostAddresses addresses) {
        this.options = options;
        this.client = client;
        this.realm = realm;
        this.server = server;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewableTillTime = renewableTillTime;
        this.nonce = nonce;
        this.addresses = addresses;
    }

    /**
     * Returns the stored KDCOptions itself, a BitSet, so bits set through it change this body.
     */
    public KDCOptions getOptions() {
        return options;
    }

    public PrincipalName getClient() {
        return client;
    }

    public String getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return server;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewableTillTime() {
        return renewableTillTime;
    }

    public int getNonce() {
        return nonce;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
