/*
 * Carries the message of a failed Kerberos cryptographic operation, either as given or looked up
 * by key in the general resource bundle, with optional arguments formatted into it.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * An error of a Kerberos cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the message, or a message key where isMessage is false
     */
    public KrbCryptoException(String text, boolean isMessage) {
        // The flag alone decides the path: true passes text through unchanged, false resolves it
        // as a key.
        super(isMessage ? text : PropertyResource.getGeneralInstance().getString(text));
    }

    public KrbCryptoException(String key, Object[] args) {
        super(PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }
}
