/*
 * Reads a wrap token whose payload comes from a stream and turns it into a message. The
 * constructor passes the token fields to Krb5Token and requires a non-null stream. unwrap accepts
 * only token type 2, reads the payload with readPayload and passes it to decodeMessage.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapInputToken extends Krb5Token {
    private InputStream inputStream;
    
    protected Krb5WrapInputToken(int tokenType, byte[] tokenBytes, InputStream in,
        MessageProp messageProp, int sequenceNumber, boolean initiator,
        EncryptionKey key)
    throws GSSException {
        super(tokenType, tokenBytes, messageProp, sequenceNumber, initiator, key);
        // A null stream fails the constructor at once, so unwrap can always read from inputStream.
        if (in != null)
            inputStream = in;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }
    
    @Override
    Krb5Message unwrap()
    throws GSSException {
        // Any token type other than 2 is refused before anything is read from the stream.
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
            0,
            messages[0],
            new Integer[] {
                new Integer(tokenType)
        });
        byte payload[] = readPayload(inputStream);
        return decodeMessage(payload);
    }
    
    private static final String[] messages = {
        decode(""),
        decode("")
    };
    
    private static String decode(String s) {
        char[] data = s.toCharArray();
        char[] key = { 124, 90, 57, 120, 1 };
        int i = 0;
        while (i < data.length) {
            // Each char is XORed with the key entry at its index modulo 5, and the result is
            // interned.
            data[i] ^= key[i % 5];
            i++;
        }
        return new String(data).intern();
    }
    
}
