/*
 * Checks that Krb5StreamToken reads one framed token from an InputStream. Each test wraps hex
 * bytes in a ByteArrayInputStream, builds a reader for token id 0x0101 and calls readToken, then
 * checks either the returned id and body or the major code of the GSSException. Bad framing gives
 * DEFECTIVE_TOKEN, while a second read or a null stream gives FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class Krb5StreamTokenTest {
    // 0x60, length 15, the Kerberos v5 mechanism OID, token id 0101, body cafe
    private static final String TOKEN = "600f06092a864886f712010202" + "0101" + "cafe";

    private static Krb5StreamToken tokenOn(String hex) throws GSSException {
        InputStream in = new ByteArrayInputStream(HexFormat.of().parseHex(hex));
        return new Krb5StreamToken(0x0101, null, in, null, 0, true, null);
    }

    @Test
    public void readsOneTokenFromAStream() throws Exception {
        // The trailing ffff lies past the 15 counted bytes, so the body comes back as just cafe.
        Krb5MessageToken token = tokenOn(TOKEN + "ffff").readToken();
        assertEquals(0x0101, token.getTokenId());
        assertArrayEquals(new byte[] { (byte)0xca, (byte)0xfe }, token.getBody());
    }

    @Test
    public void readsATokenOnlyOnce() throws Exception {
        Krb5StreamToken token = tokenOn(TOKEN + TOKEN);
        token.readToken();
        // The stream still holds a whole second token, so this FAILURE comes from the reader
        // refusing a second read, not from running out of input.
        assertFails(token, GSSException.FAILURE);
    }

    @Test
    public void failsWithoutAStream() {
        try {
            // A null stream is rejected by the constructor itself, before any readToken call.
            new Krb5StreamToken(0x0101, null, null, null, 0, true, null);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }

    @Test
    public void rejectsBadTokens() throws Exception {
        // Each case alters one part of the framing: the token id, a body cut to one byte so the
        // length 15 overruns the input, the outer tag 61 instead of 60, the last OID byte, and a
        // length of 11 that covers only the OID element.
        assertDefective(tokenOn(TOKEN.replace("0101cafe", "0201cafe")));
        assertDefective(tokenOn(TOKEN.substring(0, TOKEN.length() - 2)));
        assertDefective(tokenOn("61" + TOKEN.substring(2)));
        assertDefective(tokenOn(TOKEN.replace("2a864886f712010202", "2a1562f0aa03e3fcf7")));
        assertDefective(tokenOn("600b" + TOKEN.substring(4)));
    }

    private static void assertDefective(Krb5StreamToken token) {
        assertFails(token, GSSException.DEFECTIVE_TOKEN);
    }

    private static void assertFails(Krb5StreamToken token, int major) {
        try {
            token.readToken();
            // fail() throws AssertionError, which the GSSException catch doesn't take, so a read
            // that succeeds fails the test.
            fail();
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }
}
