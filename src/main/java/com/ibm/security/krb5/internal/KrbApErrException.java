/*
 * Ties a Kerberos application error code to a KrbException, whose text is either absent or looked
 * up in the general messages.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (KRB_AP_ERR_*), with its error code.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        // With no message, toString shows only the class name and the code.
        super(code, null);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }
}
