/*
 * Runs a background thread that wakes once per interval and empties whole replay caches.
 * ReplayCache instances report their latest authenticator time through recordTime into the shared
 * timestamps table, keyed by cache name. Each pass looks up every recorded name in ReplayCache's
 * registry and locks that cache. If its recorded time lies at least half an interval before now,
 * every bucket is cleared.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Background thread that periodically clears the buckets of the replay
 * caches whose recorded latest time is older than half the interval.
 */
class CacheCleaner extends Thread {

    long interval; // how often the cleaner thread acts, specified in millis

    CacheCleaner(int intervalSeconds) {
        // For example, 600 seconds becomes 600000 millis, so with the 300-second default skew,
        // passes come ten minutes apart.
        this.interval = intervalSeconds * 1000; // seconds to millis
    }

    Hashtable timestamps = new Hashtable();

    boolean disabled = false;

    public synchronized void recordTime(String cacheName, long latestTime) {

        timestamps.put(cacheName, new Long(latestTime));

    }

    @Override
    public void run() {

        while (true) {
            try {
                // An interrupt is swallowed, so the loop continues and the thread never ends on
                // its own.
                Thread.sleep(interval);
            } catch (InterruptedException ignore) {
                // ignore
            }
            ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[0]);

            long now = System.currentTimeMillis();
            // Names of the replay caches that have recorded a time
            Enumeration caches = timestamps.keys();
            while (caches.hasMoreElements()) {
                String cacheName = (String)caches.nextElement();


                ReplayCache cache = (ReplayCache)ReplayCache.getCaches().get(cacheName);

                synchronized (cache) {
                    long then = ((Long)timestamps.get(cacheName)).longValue();

                    // With interval 600000, a cache whose recorded time is 300000 ms or more
                    // before now is purged.
                    if ((now - then) >= interval / 2) {

                        ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[1]);
                        int len = ReplayCache.getBuckets(cache).length;
                        for (int i = 0; i < len; i++) {
                            if (ReplayCache.getBuckets(cache)[i] != null) {
                                ReplayCache.getBuckets(cache)[i].clear();
                                // Nulling the slot, not just clearing it, makes checkReplay
                                // allocate a fresh HashMap the next time that bucket is used.
                                ReplayCache.getBuckets(cache)[i] = null;
                            }
                        }
                    }
                }
            }
        }
    }

    private static final String[] strings = {
        decodeString("".toCharArray()),
        decodeString("".toCharArray())
    };

// String decoding: XOR with a repeating five-value key
private static String decodeString(char[] carr) {
        // Each char is XORed in place with a key chosen by its position modulo 5, and the result
        // is interned.
        int i = 0, len = carr.length;
        while (i < len) {
            switch (i % 5) {
                case 0:
                    carr[i] ^= 0x52;
                    break;
                case 1:
                    carr[i] ^= 0x3b;
                    break;
                case 2:
                    carr[i] ^= 0x5d;
                    break;
                case 3:
                    carr[i] ^= 0x51;
                    break;
                default:
                    carr[i] ^= 0x48;
                    break;
            }
            i++;
        }
        return new String(carr).intern();
    }

}
