/*
 * Checks SignSealAlgorithms, which pairs a sign type with a seal type, checks the pair and writes
 * each as two bytes. Valid types survive an encode and decode, invalid pairs and malformed bytes
 * give BAD_QOP, and the name lookups also answer for unknown numbers. The exception checks go
 * through Krb5GssNameTest.assertMajor.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class SignSealAlgorithmsTest {

    @Test
    public void validTypesEncodeAndDecodeBothWays() throws Exception {
        // Taken index by index, the pairs are (2, 6), (4, 7) and (5, 8), and sign i encodes to
        // signBytes[i] followed by 0.
        int[] signs = { 2, 4, 5 };
        byte[] signBytes = { 0x00, 0x11, 0x04 };
        int[] seals = { 6, 7, 8, 9 };
        byte[][] sealBytes = { { 0, 0 }, { 0x10, 0 }, { 2, 0 }, { (byte)0xff, (byte)0xff } };
        for (int i = 0; i < signs.length; i++) {
            SignSealAlgorithms alg = new SignSealAlgorithms(signs[i], seals[i]);
            assertArrayEquals(new byte[] { signBytes[i], 0 }, alg.encodeSignType());
            assertEquals(signs[i], SignSealAlgorithms.decodeSignType(alg.encodeSignType()));
        }
        // Each seal type is paired with DEFAULT_SIGN_TYPE; seal 6 encodes to 00 00 and seal 9 to
        // FF FF.
        for (int i = 0; i < seals.length; i++) {
            SignSealAlgorithms alg = new SignSealAlgorithms(SignSealAlgorithms.DEFAULT_SIGN_TYPE, seals[i]);
            assertArrayEquals(sealBytes[i], alg.encodeSealType());
            assertEquals(seals[i], SignSealAlgorithms.decodeSealType(sealBytes[i]));
        }
        // the alternative pair is the one whose sign and seal bytes are both zero
        SignSealAlgorithms alt = new SignSealAlgorithms(SignSealAlgorithms.ALT_SIGN_TYPE, SignSealAlgorithms.ALT_SEAL_TYPE);
        assertArrayEquals(new byte[2], alt.encodeSealType());
        // the types that can't be chosen are still read from a token
        assertEquals(SignSealAlgorithms.SIGN_TYPE_1, SignSealAlgorithms.decodeSignType(new byte[] { 1, 0 }));
        assertEquals(SignSealAlgorithms.SIGN_TYPE_3, SignSealAlgorithms.decodeSignType(new byte[] { 2, 0 }));
    }

    @Test
    public void invalidTypesAreRefused() {
        assertFalse(SignSealAlgorithms.isValidSignType(SignSealAlgorithms.SIGN_TYPE_1));
        assertFalse(SignSealAlgorithms.isValidSignType(SignSealAlgorithms.SIGN_TYPE_3));
        // SIGN_TYPE_5 used as a seal number is refused, while SEAL_TYPE_9 passes.
        assertFalse(SignSealAlgorithms.isValidSealType(SignSealAlgorithms.SIGN_TYPE_5));
        assertTrue(SignSealAlgorithms.isValidSealType(SignSealAlgorithms.SEAL_TYPE_9));
        // Sign types 1, 3 and 6 are refused, and so are seal types 5 and 10 next to the valid sign
        // type 5.
        int[][] bad = { { 1, 8 }, { 3, 8 }, { 6, 8 }, { 5, 5 }, { 5, 10 } };
        for (int[] pair : bad) {
            Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> new SignSealAlgorithms(pair[0], pair[1]));
        }
    }

    @Test
    public void decodeErrors() {
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSignType(null));
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSignType(new byte[] { 4 }));
        // A null array or one byte is refused, and so are 04 01 with its nonzero second byte and
        // 03 00 with an unknown first byte.
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSignType(new byte[] { 4, 1 }));
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSignType(new byte[] { 3, 0 }));
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSealType(null));
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSealType(new byte[] { 2 }));
        // 02 01 matches no seal encoding.
        Krb5GssNameTest.assertMajor(GSSException.BAD_QOP, () -> SignSealAlgorithms.decodeSealType(new byte[] { 2, 1 }));
    }

    @Test
    public void namesOfValidAndInvalidTypes() throws Exception {
        // the algorithm names are hidden strings; an invalid type still names its number
        assertTrue(SignSealAlgorithms.signTypeName(3).endsWith("3"));
        // Names of invalid types still end in their number, 3 above and 42 here; getAlgorithmName
        // also answers for 42.
        assertTrue(SignSealAlgorithms.sealTypeName(42).endsWith("42"));
        assertNotNull(SignSealAlgorithms.getAlgorithmName(42));
        // The valid pair (5, 8) has a non-null text form.
        assertNotNull(new SignSealAlgorithms(5, 8).toString());
    }
}
