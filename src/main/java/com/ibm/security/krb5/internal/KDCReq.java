package com.ibm.security.krb5.internal;

/**
 * A request to the KDC.
 */
public class KDCReq {
    private KDCReqBody body;

    public KDCReq(KDCReqBody body) {
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }
}
