/*
 * Answers the alternate-encoding question with a fixed false, so callers always take their
 * standard-encoding branch.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Tells which character encoding Kerberos names are written in.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * @return true where names take the platform's alternate encoding;
     * this library always writes them in the standard one.
     */
    public static boolean useAlternateEncoding() {
        return false;
    }
}
