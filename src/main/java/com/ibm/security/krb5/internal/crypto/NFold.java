/*
 * Computes the n-fold of one fixed input for any output length, summing rotated copies of the
 * input into the output with end-around carry.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * The n-fold operation of RFC 3961, 5.1: stretches or shrinks a byte
 * string to a given length, repeating it rotated by 13 bits each time
 * and adding the pieces with end-around carry.
 */
public class NFold {

    private final byte[] in;

    public NFold(byte[] in) {
        this.in = in;
    }

    /**
     * @param outLen the length of the result in bytes
     */
    public byte[] nfold(int outLen) {
        int inLen = in.length;
        int a = outLen, b = inLen;
        // Euclid's algorithm leaves the greatest common divisor in a; for example outLen 16 and
        // inLen 5 give gcd 1, so lcm is 80 and the loop below runs 80 times.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        int lcm = outLen * inLen / a;
        int inBits = inLen << 3;
        int[] out = new int[outLen];
        int sum = 0;
        // Goes from the last byte to the first so that carries move toward the front; sum holds
        // the carry between steps.
        for (int i = lcm - 1; i >= 0; i--) {
            // the most significant bit of the input byte that lands at i
            int msbit = ((inBits - 1) + ((inBits + 13) * (i / inLen))
                    + ((inLen - (i % inLen)) << 3)) % inBits;
            // Joins the two input bytes around msbit into 16 bits and shifts so that the byte
            // ending at msbit lands in the low 8 bits.
            sum += ((((in[((inLen - 1) - (msbit >>> 3)) % inLen] & 0xff) << 8)
                    | (in[(inLen - (msbit >>> 3)) % inLen] & 0xff)) >>> ((msbit & 7) + 1)) & 0xff;
            sum += out[i % outLen];
            out[i % outLen] = sum & 0xff;
            sum >>>= 8;
        }
        // Feeds the leftover carry back in from the low end, which is the end-around part of the
        // addition.
        for (int i = outLen - 1; sum != 0 && i >= 0; i--) {
            sum += out[i];
            out[i] = sum & 0xff;
            sum >>>= 8;
        }
        // An empty input gives lcm 0, so the result is outLen zero bytes.
        byte[] result = new byte[outLen];
        for (int i = 0; i < outLen; i++) {
            result[i] = (byte)out[i];
        }
        return result;
    }
}
