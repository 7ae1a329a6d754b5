/*
 * Identifies an authenticator in a replay cache by its client name string, its time in
 * milliseconds and its microseconds. Two authenticators from one client at one instant therefore
 * compare equal as map or set keys.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

/**
 * The key of an authenticator in a replay cache: its client, ctime and cusec.
 */
class AuthenticatorKey {

    private final ReplayCache cache;
    private final String client;
    private final long ctime;
    private final int cusec;

    AuthenticatorKey(ReplayCache cache, Authenticator authenticator) {
        this.cache = cache;
        this.client = authenticator.getClient().toString();
        this.ctime = authenticator.getTime().getTime();
        this.cusec = authenticator.getCusec();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuthenticatorKey)) {
            return false;
        }
        AuthenticatorKey other = (AuthenticatorKey)o;
        // The cache is left out of the comparison, so keys made for different caches still compare
        // equal; the cache only labels the toString output.
        return client.equals(other.client) && ctime == other.ctime && cusec == other.cusec;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR of its two halves and mixes in the client and
        // cusec; equal keys always give equal hashes.
        return client.hashCode() ^ (int)(ctime ^ (ctime >>> 32)) ^ cusec;
    }

    @Override
    public String toString() {
        return cache.getCacheName() + ": " + client + " " + ctime + " " + cusec;
    }
}
