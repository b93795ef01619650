package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

/**
 * A reply from the KDC: the client it names and its decrypted part.
 */
public class KDCRep {
    public PrincipalName cname;
    public EncKDCRepPart encKDCRepPart;

    public KDCRep(PrincipalName cname, EncKDCRepPart encKDCRepPart) {
        this.cname = cname;
        this.encKDCRepPart = encKDCRepPart;
    }
}
