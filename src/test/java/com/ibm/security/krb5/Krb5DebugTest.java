/*
 * Checks that Krb5Debug prints a message only while its level is set, by swapping System.out or
 * System.err for an in-memory stream around each call and searching the captured text. A level set
 * through one instance is what the static on methods report, so the @After reset keeps tests
 * apart.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class Krb5DebugTest {

    private final Krb5Debug debug = new Krb5Debug();

    @After
    public void off() {
        // Levels are shared state, so without this reset a level left on would break the opening
        // assertFalse(Krb5Debug.on()) of another test.
        debug.set(Krb5Debug.OFF);
    }

    private static String captured(boolean err, Runnable r) {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        if (err) {
            System.setErr(ps);
        } else {
            System.setOut(ps);
        }
        try {
            r.run();
        } finally {
            // Restoring in finally keeps a throwing call from leaving the stream redirected for
            // later tests.
            if (err) {
                System.setErr(old);
            } else {
                System.setOut(old);
            }
        }
        return buf.toString();
    }

    @Test
    public void aLevelPrintsOnlyWhileItIsSet() {
        assertFalse(Krb5Debug.on());
        assertEquals("", captured(false, () -> debug.out(Krb5Debug.CRYPTO, "hidden")));

        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on());
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        String out = captured(false, () -> {
            debug.out(Krb5Debug.CRYPTO, "shown");
            // The single byte 0x4b must come out as the hex text 4B.
            debug.out(Krb5Debug.CRYPTO, new byte[] { 0x4b });
            debug.out(Krb5Debug.KDC, "hidden");
        });
        assertTrue(out.contains("shown"));
        assertTrue(out.contains("4B"));
        assertFalse(out.contains("hidden"));

        debug.unset(Krb5Debug.CRYPTO);
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void allAndOff() {
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.TOOL));
        // ALL turns every level on for on(), yet a message tagged ALL is still not printed.
        assertEquals("", captured(false, () -> debug.out(Krb5Debug.ALL, "x")));
        // Unsetting OFF changes nothing, while unset(ALL) and set(OFF) both clear every level.
        debug.unset(Krb5Debug.OFF);
        assertTrue(Krb5Debug.on());
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.KTAB);
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
    }

    @Test
    public void exceptionsPrintForTheirLevelOrAlways() {
        Exception e = new IllegalStateException("boom");
        assertEquals("", captured(true, () -> debug.exception(Krb5Debug.CRYPTO, e)));
        // EXCEPTION messages reach System.err with no level set, whereas a CRYPTO exception needs
        // CRYPTO set.
        assertTrue(captured(true, () -> debug.exception(Krb5Debug.EXCEPTION, e)).contains("boom"));
        debug.set(Krb5Debug.CRYPTO);
        assertTrue(captured(true, () -> debug.exception(Krb5Debug.CRYPTO, e)).contains("boom"));
        assertTrue(captured(false, () -> debug.out(Krb5Debug.CRYPTO, e)).contains("boom"));
    }
}
