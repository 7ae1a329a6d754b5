/*
 * Checks ReplayCache, which keeps one cache per name and tells whether an authenticator, told
 * apart here by time and microseconds, was seen before. Entries sit in time buckets; setLatestTime
 * moves the window forward and drops buckets that fall out of it. CacheCleaner is a thread that
 * empties the buckets of caches whose recorded time has aged.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.HashMap;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class ReplayCacheTest {

    // the clock skew is 300 seconds: the configuration's names for it are hidden
    private static final long T = 1700000000000L;

    /**
     * The client is always the same, so only time and cusec tell authenticators apart.
     */
    private static Authenticator auth(long time, int cusec) throws Exception {
        return new Authenticator(new PrincipalName("alice@TEST.REALM"), new KerberosTime(time), cusec);
    }

    @Test
    public void oneCachePerNameAndNoNullNameOrAuthenticator() throws Exception {
        // A name always gives the same object, so state lives on between calls; each test
        // therefore uses its own name.
        assertSame(ReplayCache.getInstance("same"), ReplayCache.getInstance("same"));
        try {
            ReplayCache.getInstance(null);
            fail();
        } catch (GSSException expected) {
            // as it should
        }
        try {
            ReplayCache.getInstance("same").checkReplay(null);
            fail();
        } catch (GSSException expected) {
            // as it should
        }
    }

    @Test
    public void aRepeatedAuthenticatorIsAReplay() throws Exception {
        ReplayCache cache = ReplayCache.getInstance("replay");
        // The window's end is set before anything is checked.
        cache.setLatestTime(new KerberosTime(T));
        assertFalse(cache.checkReplay(auth(T - 1000, 1)));
        assertFalse(cache.checkReplay(auth(T - 2000, 1)));
        // Same time and cusec as before is a replay, while cusec 2 at the same time is a new
        // entry.
        assertTrue(cache.checkReplay(auth(T - 2000, 1)));
        assertFalse(cache.checkReplay(auth(T - 2000, 2)));
        assertTrue(cache.checkReplay(auth(T - 1000, 1)));
    }

    @Test
    public void oldBucketsArePurgedAsTimeMovesOn() throws Exception {
        ReplayCache cache = ReplayCache.getInstance("purge");
        cache.setLatestTime(new KerberosTime(T));
        // T - 299000 is 299 seconds back, just inside the window.
        Authenticator old = auth(T - 299000, 1);
        Authenticator recent = auth(T, 1);
        assertFalse(cache.checkReplay(old));
        assertFalse(cache.checkReplay(recent));

        // twenty seconds on: the first buckets go, the recent one stays
        cache.setLatestTime(new KerberosTime(T + 20000));
        // At T + 20000 the recent entry is 20 seconds back and still a replay, while the old one,
        // now 319 seconds back, lost its bucket and reads as new.
        assertTrue(cache.checkReplay(recent));
        assertFalse(cache.checkReplay(old));

        // past all the buckets: everything goes
        cache.setLatestTime(new KerberosTime(T + 1000000));
        // T + 1000000 is past every bucket, so the recent entry is forgotten too.
        assertFalse(cache.checkReplay(recent));
    }

    @Test
    public void cleanerEmptiesTheBucketsOfQuietCaches() throws Exception {
        ReplayCache quiet = ReplayCache.getInstance("quiet");
        ReplayCache busy = ReplayCache.getInstance("busy");
        long now = System.currentTimeMillis();
        for (ReplayCache cache : new ReplayCache[] { quiet, busy }) {
            cache.setLatestTime(new KerberosTime(now));
            cache.checkReplay(auth(now, 1));
        }
        CacheCleaner cleaner = new CacheCleaner(1);
        // A daemon thread doesn't keep the JVM alive after the tests.
        cleaner.setDaemon(true);
        // quiet's recorded time is ten seconds old and busy's a minute ahead, so only quiet is
        // emptied.
        cleaner.recordTime("quiet", now - 10000);
        cleaner.recordTime("busy", now + 60000);
        cleaner.start();
        // The 1500 ms sleep lets a cleaner built with 1 run before the buckets are read.
        Thread.sleep(1500);
        for (HashMap bucket : ReplayCache.getBuckets(quiet)) {
            assertNull(bucket);
        }
        boolean kept = false;
        for (HashMap bucket : ReplayCache.getBuckets(busy)) {
            kept |= bucket != null;
        }
        assertTrue(kept);
        // An emptied cache stays registered under its name.
        assertNotNull(ReplayCache.getCaches().get("quiet"));
    }
}
