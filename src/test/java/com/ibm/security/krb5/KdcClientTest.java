/*
 * Sends a fixed AS-REQ through KdcClient.sendToRealm to the KDCs that the krb5.conf read by Config
 * lists. Each test checks that the call returns the KDC that answered and that client.response
 * holds the KDC's error reply. Expected KDC names come from the same Config, so the tests follow
 * whatever hosts the configuration lists.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;

/**
 * Talks to the KDC that test.sh starts for EXAMPLE.COM and lists in its krb5.conf.
 */
public class KdcClientTest {
    // AS-REQ for alice@EXAMPLE.COM, server krbtgt/EXAMPLE.COM, till 2037, nonce 12345, etypes 18 and 17
    private static final String AS_REQ = "6a8181307fa103020105a20302010aa4733071a00703050040000010"
            + "a1123010a003020101a10930071b05616c696365a20d1b0b4558414d504c452e434f4da320301ea003"
            + "020102a11730151b066b72627467741b0b4558414d504c452e434f4da511180f3230333730393133"
            + "3032343830355aa70402023039a8083006020112020111";

    private KdcClient client;

    @Before
    public void setUp() {
        // timeout is static, so this value holds for every KdcClient, and it is set again before
        // each test.
        KdcClient.timeout = 2000;
        // An empty anonymous subclass is enough to create a client; the tests then set request and
        // read response directly as fields.
        client = new KdcClient() { };
        client.request = HexFormat.of().parseHex(AS_REQ);
    }

    // the KDC's KRB-ERROR with error-code 6, client not found
    private void assertClientNotFound() {
        // 7e is the outer tag of a Kerberos KRB-ERROR (APPLICATION 30), and a603020106 is its
        // error-code field [6] holding INTEGER 6; the hex reply doubles as the failure message.
        String reply = HexFormat.of().formatHex(client.response);
        assertTrue(reply, reply.startsWith("7e") && reply.contains("a603020106"));
    }

    /**
     * Returns the realm's KDCs from Config as one space-separated string, the form that
     * turnsToTheNextKdcWhenOneIsDown splits.
     */
    private static String kdcs(String realm) throws KrbException {
        return Config.getInstance().getKDCList(realm);
    }

    @Test
    public void sendsToTheRealmsKdcOverUdp() throws Exception {
        // Equality with the whole list holds only because EXAMPLE.COM lists a single KDC, since
        // sendToRealm returns the one that answered.
        assertEquals(kdcs("EXAMPLE.COM"), client.sendToRealm("EXAMPLE.COM"));
        assertClientNotFound();
    }

    @Test
    public void sendsOverTcpWhenForced() throws Exception {
        assertEquals(kdcs("EXAMPLE.COM"), client.sendToRealm("EXAMPLE.COM", true));
        assertClientNotFound();
    }

    @Test
    public void sendsToTheDefaultRealm() throws Exception {
        // A null realm must resolve to EXAMPLE.COM, the default realm of this configuration.
        assertEquals(kdcs("EXAMPLE.COM"), client.sendToRealm(null));
        assertClientNotFound();
    }

    @Test
    public void turnsToTcpWhenUdpGetsNoAnswer() throws Exception {
        assertEquals(kdcs("TCPONLY.TEST"), client.sendToRealm("TCPONLY.TEST"));
        assertClientNotFound();
    }

    @Test
    public void turnsToTheNextKdcWhenOneIsDown() throws Exception {
        // The first listed KDC doesn't answer, so the returned name is the second entry, index 1
        // of the list.
        String second = kdcs("FALLBACK.TEST").split(" ")[1];
        assertEquals(second, client.sendToRealm("FALLBACK.TEST"));
        assertClientNotFound();
    }

    @Test
    public void failsWithoutAKdcOrARealm() throws Exception {
        assertReturnCode60("NOKDC.TEST");
        String conf = System.getProperty("java.security.krb5.conf");
        // createTempFile leaves an empty file, so the configuration has no default realm for the
        // null-realm call.
        File empty = File.createTempFile("krb5", ".conf");
        try {
            System.setProperty("java.security.krb5.conf", empty.getPath());
            assertReturnCode60(null);
        } finally {
            // Restoring the property in finally keeps the empty configuration from reaching later
            // tests even when the assertion fails.
            System.setProperty("java.security.krb5.conf", conf);
            empty.delete();
        }
    }

    private void assertReturnCode60(String realm) throws Exception {
        try {
            client.sendToRealm(realm);
            fail();
        } catch (KrbException e) {
            assertEquals(60, e.returnCode());
        }
    }

    @Test
    public void sendsNothingWithoutARequest() throws Exception {
        client.request = null;
        // With no request nothing is sent: both the returned KDC and the response stay null.
        assertNull(client.sendToRealm("EXAMPLE.COM"));
        assertNull(client.response);
    }
}
