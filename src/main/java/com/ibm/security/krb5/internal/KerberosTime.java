/*
 * Wraps a count of milliseconds since the epoch; Authenticator formats it, and AuthenticatorKey
 * compares it.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time stamp, held in milliseconds since the epoch.
 */
public class KerberosTime {

    private final long time;

    public KerberosTime(long time) {
        this.time = time;
    }

    /**
     * @return the time in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }
}
