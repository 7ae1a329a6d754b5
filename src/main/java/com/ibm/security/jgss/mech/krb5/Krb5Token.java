/*
 * Holds what a subclass needs to read one per-message token: the token type, which side of the
 * context is reading, and the session key. Subclasses implement unwrap. They have two shared
 * helpers: readPayload collects the remaining bytes from a stream, and decodeMessage decrypts
 * bytes with AES-256 CTS HMAC-SHA1 and returns the plain text as a Krb5Message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1Cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A Kerberos per-message token being read: its type, and what the context
 * gives to read the rest of it.
 */
abstract class Krb5Token {

    private static final Debug debug = new Debug();

    int tokenType;
    // whether the context that reads the token is the initiator
    boolean initiator;
    EncryptionKey key;

    /**
     * @param tokenBytes the bytes of the token read so far
     * @param sequenceNumber the context's sequence number
     */
    Krb5Token(int tokenType, byte[] tokenBytes, MessageProp messageProp, int sequenceNumber,
              boolean initiator, EncryptionKey key) {
        this.tokenType = tokenType;
        this.initiator = initiator;
        this.key = key;
    }

    abstract Krb5Message unwrap() throws GSSException;

    /**
     * @return the rest of the token, read from the stream.
     */
    byte[] readPayload(InputStream in) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            // Reads until the end of the stream rather than to a declared length, so the stream
            // must hold nothing past this token; each read blocks until data or the end arrives.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A read failure becomes DEFECTIVE_TOKEN, with the IOException as the message
            // argument.
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "tokenNotRead",
                    new Object[] { e });
        }
        debug.out(Debug.OPTS_CAT_UNMARSHAL, out.toByteArray());
        return out.toByteArray();
    }

    /**
     * Decrypts the payload under the key with the seal key usage of the
     * peer that wrote it.
     */
    Krb5Message decodeMessage(byte[] payload) throws GSSException {
        Aes256CtsHmacSha1Cipher cipher = new Aes256CtsHmacSha1Cipher();
        try {
            // The reader decrypts with the usage of the other side: an initiator reads acceptor
            // tokens under USAGE_22, and an acceptor reads initiator tokens under USAGE_24.
            cipher.decrypt(payload, key.getBytes(), initiator ? Aes256CtsHmacSha1Cipher.USAGE_22
                    : Aes256CtsHmacSha1Cipher.USAGE_24);
        } catch (Exception e) {
            // Any exception from decryption, checked or unchecked, becomes FAILURE with that
            // exception as the message argument.
            I18NException.throwGSSException(GSSException.FAILURE, 0, "tokenNotDecrypted",
                    new Object[] { e });
        }
        // decrypt returns nothing, so the plain text is fetched from the cipher afterwards; a
        // fresh cipher for each call ties that result to this payload alone.
        return new Krb5Message(cipher.decryptedData(null));
    }
}
