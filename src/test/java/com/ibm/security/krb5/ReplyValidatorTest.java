/*
 * Checks ReplyValidator.validateReply against a request and a matching reply built in setUp, where
 * each test changes one field and expects a KrbApErrException with a given return code. The helper
 * also checks whether the reply's key bytes were set to zero. Most mismatches give code 41 and a
 * zeroed key, a differing flag gives 41 with the key intact, and a start time an hour early gives
 * 37.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.HostAddresses;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.net.InetAddress;
import java.util.BitSet;

import org.junit.Before;
import org.junit.Test;

public class ReplyValidatorTest {
    /**
     * Bit positions used both in the request's KDCOptions and in the reply's flag BitSet, so one
     * index sets matching bits on both sides.
     */
    private static final int FORWARDABLE = 1;
    private static final int RENEWABLE = 8;
    private static final int NONCE = 1234567;
    /**
     * One hour in milliseconds; the times below are now plus whole hours.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * JUnit creates a new instance per test, so each test gets its own now, and the reply's
     * starttime equals it.
     */
    private long now = System.currentTimeMillis();
    /**
     * The assertions read this same array after validation, so they see whatever is written into
     * the array handed to the EncryptionKey.
     */
    private byte[] keyBytes = { 1, 2, 3, 4 };
    private KDCOptions options = new KDCOptions();
    private KDCReq request;
    private KDCRep reply;

    @Before
    public void setUp() throws Exception {
        options.set(FORWARDABLE);
        HostAddresses addresses = new HostAddresses(new InetAddress[] { InetAddress.getByName("127.0.0.1") });
        // The request asks for a ticket until now + 10 h with no start time and no renew time, for
        // the address 127.0.0.1.
        request = new KDCReq(new KDCReqBody(options, new PrincipalName("alice"), "EXAMPLE.COM",
                new PrincipalName("krbtgt/EXAMPLE.COM"), null, new KerberosTime(now + 10 * HOUR),
                null, NONCE, addresses));
        BitSet flags = new BitSet();
        flags.set(FORWARDABLE);
        reply = new KDCRep(new PrincipalName("alice@EXAMPLE.COM"), new EncKDCRepPart(
                new EncryptionKey(18, keyBytes), NONCE, flags, new KerberosTime(now),
                new KerberosTime(now + 10 * HOUR), null, "EXAMPLE.COM",
                new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), addresses));
    }

    private void assertRejected(int code, boolean keyWiped) {
        try {
            ReplyValidator.validateReply(request, reply);
            fail();
        } catch (KrbApErrException e) {
            assertEquals(code, e.returnCode());
        }
        // keyWiped expects four zero bytes, the default content of new byte[4].
        assertArrayEquals(keyWiped ? new byte[4] : new byte[] { 1, 2, 3, 4 }, keyBytes);
    }

    @Test
    public void acceptsAMatchingReply() throws Exception {
        ReplyValidator.validateReply(request, reply);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, keyBytes);
    }

    @Test
    public void rejectsADifferentClient() throws Exception {
        reply.cname = new PrincipalName("bob@EXAMPLE.COM");
        assertRejected(41, true);
    }

    @Test
    public void rejectsARenewTillPastTheRequestedOne() throws Exception {
        // options is the same object the setUp request used. The rebuilt request asks to renew
        // until now + 20 h, and the reply's 21 h is one hour past that.
        options.set(RENEWABLE);
        reply.encKDCRepPart.flags.set(RENEWABLE);
        request = new KDCReq(new KDCReqBody(options, new PrincipalName("alice"), "EXAMPLE.COM",
                new PrincipalName("krbtgt/EXAMPLE.COM"), null, new KerberosTime(now + 10 * HOUR),
                new KerberosTime(now + 20 * HOUR), NONCE, null));
        reply.encKDCRepPart.renewTill = new KerberosTime(now + 21 * HOUR);
        assertRejected(41, true);
    }

    @Test
    public void rejectsADifferentServer() throws Exception {
        reply.encKDCRepPart.sname = new PrincipalName("krbtgt/OTHER.COM");
        assertRejected(41, true);
    }

    @Test
    public void rejectsADifferentRealm() {
        reply.encKDCRepPart.srealm = "OTHER.COM";
        assertRejected(41, true);
    }

    @Test
    public void rejectsAReplyToAnotherRequest() {
        reply.encKDCRepPart.nonce = NONCE + 1;
        assertRejected(41, true);
    }

    @Test
    public void rejectsOtherAddresses() throws Exception {
        reply.encKDCRepPart.caddr = new HostAddresses(new InetAddress[] { InetAddress.getByName("127.0.0.2") });
        assertRejected(41, true);
    }

    @Test
    public void rejectsADifferentFlag() {
        reply.encKDCRepPart.flags.clear(FORWARDABLE);
        // This is the only case where the key is left intact, so a flag mismatch is reported
        // without zeroing the key.
        assertRejected(41, false);
    }

    @Test
    public void rejectsAnEndTimePastTheRequestedOne() {
        // An end of now + 11 h passes the requested till of now + 10 h by one hour.
        reply.encKDCRepPart.endtime = new KerberosTime(now + 11 * HOUR);
        assertRejected(41, true);
    }

    @Test
    public void rejectsAStartTimeOtherThanTheRequestedOne() throws Exception {
        // The request now asks to start at now + 1 h, while the reply still starts at now.
        request = new KDCReq(new KDCReqBody(options, new PrincipalName("alice"), "EXAMPLE.COM",
                new PrincipalName("krbtgt/EXAMPLE.COM"), new KerberosTime(now + HOUR),
                new KerberosTime(now + 10 * HOUR), null, NONCE, null));
        assertRejected(41, true);
    }

    @Test
    public void rejectsAStartTimeOutsideTheClockSkew() {
        // The request gives no start time, and a reply starting an hour before now gives 37
        // instead of 41.
        reply.encKDCRepPart.starttime = new KerberosTime(now - HOUR);
        assertRejected(37, true);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsARequestWithoutABody() throws Exception {
        // A request without a body is rejected with IllegalArgumentException, not with a
        // KrbApErrException return code.
        ReplyValidator.validateReply(new KDCReq(null), reply);
    }
}
