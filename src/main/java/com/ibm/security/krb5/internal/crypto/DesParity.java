/*
 * Forces odd parity in place on an 8-byte DES key block, using bit 0 of each byte as the parity
 * bit.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets DES odd parity on key bytes.
 */
public final class DesParity {

    private DesParity() {
    }

    /**
     * Sets the low bit of each of the eight bytes at offset so that
     * every byte has an odd number of one bits.
     */
    public static void adjust(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            // Example: 0x00 has no bits set among its upper seven, so it becomes 0x01, while 0xFE
            // has seven and stays 0xFE; offset plus 8 must not pass the end of the array.
            int b = key[i] & 0xfe;
            key[i] = (byte)(b | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
        }
    }
}
