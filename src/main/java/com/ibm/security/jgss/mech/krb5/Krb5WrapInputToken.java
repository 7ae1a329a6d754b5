package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapInputToken extends Krb5Token {
    private InputStream inputStream;
    
    protected Krb5WrapInputToken(int i, byte[] abyte0, InputStream inputstream,
        MessageProp messageprop, int j, boolean flag,
        EncryptionKey encryptionkey)
    throws GSSException {
        super(i, abyte0, messageprop, j, flag, encryptionkey);
        if (inputstream != null)
            inputStream = inputstream;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }
    
    @Override
    Krb5Message unwrap()
    throws GSSException {
        if (tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE,
            0,
            messages[0],
            new Integer[] {
                new Integer(tokenType)
        });
        byte abyte0[] = readPayload(inputStream);
        Krb5Message krb5message = decodeMessage(abyte0);
        return krb5message;
    }
    
    private static final String[] messages = {
        decode(""),
        decode("")
    };
    
    private static String decode(String s) {
        char[] data = s.toCharArray();
        char[] shiftBy = { 124, 90, 57, 120, 1 };
        int i = 0;
        while (i < data.length) {
            data[i] ^= shiftBy[i % 5];
            i++;
        }
        return new String(data).intern();
    }
    
}
