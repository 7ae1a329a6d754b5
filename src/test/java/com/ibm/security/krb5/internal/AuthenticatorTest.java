/*
 * Compares Authenticator.asn1Encode byte for byte with hand-built DER and checks that a client
 * without a realm cannot be encoded.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import org.junit.Test;

public class AuthenticatorTest {

    @Test
    public void encodesTheDerOfRfc4120() throws Exception {
        byte[] der = new Authenticator(new PrincipalName("a@R"), new KerberosTime(0), 5).asn1Encode();
        byte[] time = "19700101000000Z".getBytes("US-ASCII");
        // 0x62 is APPLICATION 2 around a 0x32-byte SEQUENCE: [0] version 5, [1] realm R, [2] name
        // type 1 with component a, [4] holding 5, and [5] a 15-byte GeneralizedTime that the time
        // array completes.
        byte[] head = { 0x62, 0x34, 0x30, 0x32,
            (byte)0xa0, 3, 2, 1, 5,
            (byte)0xa1, 3, 0x1b, 1, 'R',
            (byte)0xa2, 0x0e, 0x30, 0x0c, (byte)0xa0, 3, 2, 1, 1, (byte)0xa1, 5, 0x30, 3, 0x1b, 1, 'a',
            (byte)0xa4, 3, 2, 1, 5,
            (byte)0xa5, 0x11, 0x18, 0x0f };
        byte[] expected = new byte[head.length + time.length];
        System.arraycopy(head, 0, expected, 0, head.length);
        System.arraycopy(time, 0, expected, head.length, time.length);
        assertArrayEquals(expected, der);
    }

    @Test(expected = Asn1Exception.class)
    public void aClientWithoutRealmCannotBeEncoded() throws Exception {
        new Authenticator(new PrincipalName("a"), new KerberosTime(0), 5).asn1Encode();
    }
}
