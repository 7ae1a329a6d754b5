/*
 * Checks that Debug prints only under categories that are on, for both strings and byte arrays,
 * while System.out is captured. A new Debug starts with the application category on and wrap off;
 * set and unset switch single categories, and OPTS_OFF and OPTS_ALL switch every category at once.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugTest {

    /**
     * Swaps in an autoflushing buffer and restores the old stream in finally, so a failure inside
     * r doesn't leave output redirected for later tests.
     */
    static String stdout(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void printsOnlyTheCategoriesThatAreOn() {
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        String out = stdout(() -> {
            debug.out(Debug.OPTS_CAT_APPLICATION, "shown");
            debug.out(Debug.OPTS_CAT_WRAP, "hidden");
            // Byte arrays print as uppercase hex pairs separated by spaces, as the 1F 2E check
            // shows.
            debug.out(Debug.OPTS_CAT_APPLICATION, new byte[] { 0x1f, 0x2e });
            debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x3d });
        });
        assertTrue(out.contains("shown"));
        assertFalse(out.contains("hidden"));
        assertTrue(out.contains("1F 2E"));
        assertFalse(out.contains("3D"));
    }

    @Test
    public void setUnsetOffAndAll() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_WRAP);
        assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
        debug.unset(Debug.OPTS_CAT_WRAP);
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));

        // After unsetting OPTS_OFF the application category still reads as on.
        debug.unset(Debug.OPTS_OFF);
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        debug.set(Debug.OPTS_OFF);
        // The no-argument on() reads false once OFF is set.
        assertFalse(debug.on());

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // ALL and OFF are no categories to print under
        assertEquals("", stdout(() -> debug.out(Debug.OPTS_ALL, "x")));
        // Unsetting ALL clears the default application category too, so nothing prints even under
        // QOP.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        assertEquals("", stdout(() -> debug.out(Debug.OPTS_CAT_QOP, "x")));
    }
}
