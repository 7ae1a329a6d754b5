/*
 * Hands out arrays of the asked length filled from one SecureRandom that all callers share,
 * created once when the class loads.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and keys.
 */
public final class RandomBytes {

    private static final SecureRandom random = new SecureRandom();

    private RandomBytes() {
    }

    public static byte[] generate(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
