/*
 * Tests Krb5Name: building principals from user, host-based service, export and anonymous names,
 * realm lookup from the realm property, and the GSSException major codes for bad input. The tests
 * change the realm and config system properties. restore() puts them back after each test so one
 * test's settings do not reach the next.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.After;
import org.junit.Test;

public class Krb5NameTest {
    private static final String REALM_PROPERTY = "java.security.krb5.realm";
    private static final String CONF_PROPERTY = "java.security.krb5.conf";
    /**
     * Captured when JUnit creates the instance for each test, before the test changes the
     * property.
     */
    private String conf = System.getProperty(CONF_PROPERTY);

    @After
    public void restore() {
        System.clearProperty(REALM_PROPERTY);
        if (conf == null) {
            System.clearProperty(CONF_PROPERTY);
        } else {
            System.setProperty(CONF_PROPERTY, conf);
        }
    }

    @Test
    public void makesAUserName() throws Exception {
        // The same principal, built from a string, from bytes and from a PrincipalName, must
        // print, report its realm and report its type alike.
        Krb5Name[] names = { new Krb5Name("alice@EXAMPLE.COM", GSSName.NT_USER_NAME),
                new Krb5Name("alice@EXAMPLE.COM".getBytes(), GSSName.NT_USER_NAME),
                new Krb5Name(new PrincipalName("alice@EXAMPLE.COM")) };
        for (Krb5Name name : names) {
            assertEquals("alice@EXAMPLE.COM", name.toString());
            assertEquals("EXAMPLE.COM", name.getRealm());
            assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
        }
    }

    @Test
    public void failsOnANullNameOrAnUnusableConfig() throws Exception {
        assertBadName(null, GSSName.NT_USER_NAME, GSSException.BAD_NAME);
        File broken = File.createTempFile("krb5", ".conf");
        FileWriter writer = new FileWriter(broken);
        // A line with no '=' makes the config file malformed; the test expects even a name with an
        // explicit realm to fail then, with FAILURE rather than BAD_NAME.
        writer.write("[libdefaults]\n default_realm\n");
        writer.close();
        System.setProperty(CONF_PROPERTY, broken.getPath());
        assertBadName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, GSSException.FAILURE);
        broken.delete();
    }

    @Test
    public void makesAHostBasedServiceName() throws Exception {
        Krb5Name name = new Krb5Name("HTTP@www.example.test", GSSName.NT_HOSTBASED_SERVICE);
        assertEquals("HTTP/www.example.test@EXAMPLE.TEST", name.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, name.getStringNameType());
        // The RFC 2743 host-based OID must give the same principal as GSSName's own constant.
        assertEquals("HTTP/www.example.test@EXAMPLE.TEST",
                new Krb5Name("HTTP@www.example.test", GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743).toString());
        assertEquals("HTTP/www.example.test@EXAMPLE.TEST", Krb5Name.principalString("HTTP@www.example.test"));
    }

    @Test
    public void takesTheRealmFromTheRealmProperty() throws Exception {
        // With the realm property set, the service principal takes that realm.
        System.setProperty(REALM_PROPERTY, "OTHER.REALM");
        assertEquals("HTTP/www.example.test@OTHER.REALM",
                Krb5Name.principalFromName("HTTP@www.example.test").toString());
        assertEquals("OTHER.REALM", Krb5Name.defaultRealm());
    }

    @Test
    public void rejectsMalformedServiceNames() {
        // An empty service, an empty host, two '@' signs and a backslash before '@' must each fail
        // with BAD_NAME.
        for (String bad : Arrays.asList("@h", "s@", "a@b@c", "s\\@h")) {
            assertBadName(bad, GSSName.NT_HOSTBASED_SERVICE, GSSException.BAD_NAME);
        }
    }

    private static void assertBadName(String text, Oid type, int major) {
        try {
            new Krb5Name(text, type);
            // fail throws AssertionError, which the GSSException catch does not take, so a name
            // that builds ends the test.
            fail(text);
        } catch (GSSException e) {
            assertEquals(text, major, e.getMajor());
        }
    }

    @Test
    public void exportsAndImportsAName() throws Exception {
        Krb5Name name = new Krb5Name("HTTP@www.example.test", GSSName.NT_HOSTBASED_SERVICE);
        byte[] exported = name.export();
        assertTrue(name.equals(new Krb5Name(exported, GSSName.NT_EXPORT_NAME)));
        // The exported name cut short by one byte, and two short hand-built tokens, must each be
        // refused with BAD_NAME.
        byte[][] bad = { Arrays.copyOf(exported, exported.length - 1),
                { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 'a' },
                { 0x7f, (byte)0xff, (byte)0xff, (byte)0xfe, 'a' } };
        for (byte[] token : bad) {
            try {
                new Krb5Name(token, GSSName.NT_EXPORT_NAME);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_NAME, e.getMajor());
            }
        }
    }

    @Test
    public void tellsNameFacts() throws Exception {
        Krb5Name anonymous = new Krb5Name("anonymous", GSSName.NT_ANONYMOUS);
        assertTrue(anonymous.isAnonymousName());
        // The test expects an anonymous name not to equal even itself.
        assertFalse(anonymous.equals(anonymous));
        assertFalse(new Krb5Name("alice@EXAMPLE.COM", GSSName.NT_USER_NAME).isAnonymousName());
        assertEquals(new Oid("1.2.840.113554.1.2.2"), anonymous.getMechanism());
        assertEquals(Krb5MechFactory.getProvider(), anonymous.getProvider());
    }
}
