/*
 * Checks Krb5Debug categories and output by pointing System.out at an in-memory buffer. Categories
 * are set and cleared through an instance but queried through the static on(), so their state is
 * shared across tests. For that reason each test starts and ends with set(OFF).
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {
    private static final String EOL = System.lineSeparator();

    private PrintStream stdout;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Krb5Debug debug = new Krb5Debug("[test] ");

    @Before
    public void capture() {
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once, so printed can be compared right
        // after a call.
        System.setOut(new PrintStream(printed, true));
        debug.set(Krb5Debug.OFF);
    }

    @After
    public void restore() {
        System.setOut(stdout);
        debug.set(Krb5Debug.OFF);
    }

    @Test
    public void setsAndUnsetsCategories() {
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.KDC);
        assertTrue(Krb5Debug.on(Krb5Debug.KDC));
        assertFalse(Krb5Debug.on(Krb5Debug.CRYPTO));
        // Only KDC was on, so clearing it leaves no category on and the no-argument on() returns
        // false.
        debug.unset(Krb5Debug.KDC);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void writesTextBytesAndExceptionsOfCategoriesThatAreOn() {
        debug.out(Krb5Debug.KDC, "text");
        // Output for a category that is off writes nothing.
        assertEquals("", printed.toString());
        debug.set(Krb5Debug.KDC);
        debug.out(Krb5Debug.KDC, "text");
        debug.out(Krb5Debug.KDC, new byte[] { 0x0a, (byte)0xff });
        debug.out(Krb5Debug.KDC, new IllegalStateException("broken"));
        debug.out(Krb5Debug.CRYPTO, "not shown");
        // The byte dump already ends in a newline and the line separator follows it. The exception
        // prints as its toString, and the CRYPTO line is absent because only KDC is on.
        assertEquals("[test] text" + EOL + "[test] 0a ff\n" + EOL
                + "[test] java.lang.IllegalStateException: broken" + EOL, printed.toString());
    }
}
