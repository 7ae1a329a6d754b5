/*
 * Checks Krb5WrapInputToken built with a 32-byte key of type 18 over a stream of 48 zero bytes. A
 * null stream is refused when the token is built, unwrap reports problems as FAILURE, and the
 * bytes left in the stream show how far reading got.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5WrapInputTokenTest {

    private final EncryptionKey key = new EncryptionKey(18, new byte[32]);

    @Test
    public void aWrapTokenIsReadAndDecryptedThroughTheCipher() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[48]);
        Krb5WrapInputToken token = new Krb5WrapInputToken(2, new byte[16], in, new MessageProp(true), 0, true, key);
        try {
            token.unwrap();
            fail();
        } catch (GSSException e) {
            // the cipher's algorithm names are hidden strings
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        // The stream is read to the end even though unwrap then fails.
        assertEquals(0, in.available());
    }

    @Test
    public void noStreamOrNoWrapTokenIsRefused() throws Exception {
        try {
            new Krb5WrapInputToken(2, new byte[16], null, new MessageProp(true), 0, true, key);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[48]);
        try {
            // In this setup unwrap fails before reading any byte, as the 48 bytes still available
            // show.
            new Krb5WrapInputToken(1, new byte[16], in, new MessageProp(true), 0, false, key).unwrap();
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        assertEquals(48, in.available());
    }
}
