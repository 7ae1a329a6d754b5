package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/**
 * ReplayCache detects replayed authenticators by keeping the
 * authenticators it has seen in buckets ordered by time.
 */

class ReplayCache {

    // Caches by name

    private static final HashMap caches = new HashMap();

    private String cacheName = null;

    private static Debug debug = new Debug();

    /**
     * The clockSkew static variable determines how long authenticators
     * are retained in the cache.
     */

    private static int clockSkew; // in seconds

    private int currentIndex;

    // time in millis that corresponds to the bucket at currentIndex
    private long baseTime;

    // tracks the most recent time value passed to setLatestTime,
    // to be used in cache cleanup
    private long latestTime;

    // number of buckets, covering twice the clock skew plus two extra buckets
    private int bucketCount;

    // a time in millis above which cleanup will be initiated
    private int cleanupThreshold;

    // units in millis
    private int bucketWidth;

    // Array of HashMaps of replay entries
    private HashMap[] buckets;

    // There is a single cleaner thread to perform cleanup on all cache instances
    private static CacheCleaner cleaner;

    static {
        try {
            Config config = Config.getInstance();
            String section = decodeString(toXorChars(""));
            String name = decodeString(toXorChars(""));
            if ((clockSkew = config.getDefaultIntValue(section, name)) == Integer.MIN_VALUE) {
                clockSkew = 300;
            }
        } catch (KrbException ex) {
            clockSkew = 300;
        }
        boolean cleanerDisabled = false;
        try {
            cleanerDisabled = AccessController.doPrivileged(new BooleanPropertyAction());
        } catch (Exception ignore) {
            // ignore
        }
        cleaner = new CacheCleaner(clockSkew * 2);
        if (!cleanerDisabled) {
            cleaner.setPriority(Thread.currentThread().getPriority() - 1);
            cleaner.setDaemon(true);
            cleaner.start();
        } else {
            cleaner.disabled = true;
        }
    }

    private ReplayCache(String cacheName) {

        this.cacheName = cacheName;

        currentIndex = 0;

        cleanupThreshold = 10000;  // 10 seconds

        bucketWidth = 5000; // 5 seconds
        double ratio = clockSkew * 2000.0 / bucketWidth + 2.0;
        bucketCount = clockSkew * 1000 * 2 / bucketWidth + 2;
        // Handle case where clockSkew*2000 is not evenly divisible by bucketWidth.
        if (ratio > bucketCount) {
            bucketCount++;
        }

        buckets = new HashMap[bucketCount];

        caches.put(cacheName, this);

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[0] + bucketCount);
    }

    static ReplayCache getInstance(String cacheName) throws GSSException {

        ReplayCache result = null;

        if (cacheName == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
        }

        result = (ReplayCache)caches.get(cacheName);

        if (result == null) {
            result = new ReplayCache(cacheName); // puts into HashMap
        }
        return result;
    }

    void setLatestTime(KerberosTime latestTime) {
        this.latestTime = latestTime.getTime();
    }

    /**
     * Returns true if the authenticator repeats one already in the cache,
     * otherwise records it and returns false.
     */

    boolean checkReplay(Authenticator authenticator) throws GSSException {

        if (authenticator == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);
        }

        debug.out(Debug.OPTS_CAT_CONTEXT, strings[9] + authenticator.getTime().getTime() + strings[8] + latestTime);

        if (!cleaner.disabled)
            registerWithCleaner();

        boolean result = false;
        long time; 
        int index;

        int bucket;

        // First call: set up the base time
        if (baseTime == 0) {
            // The base time lies one clock skew before the latest time
            baseTime = latestTime - (clockSkew * 1000); // in millis
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[6] + baseTime);
            currentIndex = 0;
            time = authenticator.getTime().getTime();
            index = bucketIndex((time - baseTime) / bucketWidth);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[5] + authenticator.getTime().getTime() + strings[4] +
                      index + "");

            buckets[index] = new HashMap();

            buckets[index].put(new AuthenticatorKey(this, authenticator), authenticator);

            // First entry, no replay here
            return false;
        } else {
            // Timestamp check, before cleanup
            long tmpBaseTime = latestTime - (clockSkew * 1000); // in millis
            time = tmpBaseTime - baseTime;

            int firstTimeStampBuckets = (int)(time / bucketWidth);
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[3] + time + strings[2] + time / bucketWidth);

            if (time >= cleanupThreshold) {
                purgeBuckets(firstTimeStampBuckets);
            }
        }

        // Get index according to timestamp
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[13] + authenticator.getTime().getTime());
        time = authenticator.getTime().getTime() - baseTime;
        long thisBucket = time / bucketWidth;
        bucket = bucketIndex(currentIndex + thisBucket);

        AuthenticatorKey key = new AuthenticatorKey(this, authenticator);
        debug.out(Debug.OPTS_CAT_CONTEXT, strings[12] + bucket + strings[11] + time);
        if (buckets[bucket] != null) {
            if (buckets[bucket].containsKey(key)) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + key);

                byte[] oldBytes = null;
                byte[] newBytes = null;
                Authenticator oldOne = (Authenticator)(buckets[bucket].get(key));

                // Check whether the stored authenticator has the identical encoding
                try {

                    oldBytes = oldOne.asn1Encode();
                    newBytes = authenticator.asn1Encode();

                } catch (Asn1Exception ignore) {
                    // compare whatever was encoded
                } catch (IOException ignore) {
                    // compare whatever was encoded
                }
                result = Arrays.equals(oldBytes, newBytes);

                // replay occurred
                if (result)
                    debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + key);

            } else {
                buckets[bucket].put(key, authenticator);
            }

        } else {
            buckets[bucket] = new HashMap();

            buckets[bucket].put(key, authenticator);
        }

        return result;
    }

    String getCacheName() {
        return cacheName;
    }

    private void registerWithCleaner() {

        cleaner.recordTime(cacheName, latestTime);
    }

    // Maps a bucket offset onto a position in the circular bucket array
    private int bucketIndex(long offset) {
        long index = offset % bucketCount;
        if (index < 0) {
            index += bucketCount;
        }
        return (int)index;
    }

    private void purgeBuckets(int firstTimeStampBuckets) {
        int pastLimit;
        if (firstTimeStampBuckets >= bucketCount) {

            // all buckets are too old
            pastLimit = bucketCount;

        } else {
            // some buckets are too old
            pastLimit = firstTimeStampBuckets;
        }

        // Now perform the cleanup
        int currentBucket = 0;
        for (int i = 0; i < pastLimit; i++) {
            currentBucket = (currentIndex + i) % bucketCount;
            if (buckets[currentBucket] != null) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[14] + currentBucket + "");
                buckets[currentBucket].clear();
                buckets[currentBucket] = null;
            }
        }

        if (firstTimeStampBuckets >= bucketCount) {
            baseTime = latestTime - (clockSkew * 1000);
            currentIndex = 0;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[16] + baseTime);
        } else {
            baseTime = baseTime + (bucketWidth * pastLimit);
            currentIndex = (currentIndex + pastLimit) % bucketCount;
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[15] + currentIndex +
                      strings[17] + baseTime);
        }
        return;

    }

    // Accessors used by CacheCleaner
    static Debug getDebug() {
        return debug;
    }

    static HashMap getCaches() {
        return caches;
    }

    static HashMap[] getBuckets(ReplayCache replayCache) {
        return replayCache.buckets;
    }

    private static final String[] strings = {
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")),
 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")),
 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")),
 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")),
 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

// First step of string decoding: a single character is XORed on its own
private static char[] toXorChars(String s) {
        char[] carr = s.toCharArray();
        int len = carr.length;
        if (len < 2 && len != 0) {
            carr[0] ^= 0x7a;
        }
        return carr;
    }

// Second step of string decoding: XOR with a repeating five-value key
private static String decodeString(char[] carr) {
        int i = 0, len = carr.length;
        while (i < len) {
            switch (i % 5) {
                case 0:
                    carr[i] ^= 0x26;
                    break;
                case 1:
                    carr[i] ^= 'y';
                    break;
                case 2:
                    carr[i] ^= 0x10;
                    break;
                case 3:
                    carr[i] ^= 'c';
                    break;
                default:
                    carr[i] ^= 0x7a;
                    break;
            }
            i++;
        }
        return new String(carr).intern();
    }

}
