package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.util.BitSet;

/**
 * The encrypted part of a KDC reply, once decrypted: the session key and what the
 * ticket holds. The ticket flags are set by their RFC 4120 bit numbers.
 */
public class EncKDCRepPart {
    public EncryptionKey key;
    public int nonce;
    public BitSet flags;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public String srealm;
    public PrincipalName sname;
    public HostAddresses caddr;

    public EncKDCRepPart(EncryptionKey key, int nonce, BitSet flags, KerberosTime starttime,
            KerberosTime endtime, KerberosTime renewTill, String srealm, PrincipalName sname,
            HostAddresses caddr) {
        this.key = key;
        this.nonce = nonce;
        this.flags = flags;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = srealm;
        this.sname = sname;
        this.caddr = caddr;
    }
}
