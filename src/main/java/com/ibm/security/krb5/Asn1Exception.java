/*
 * Marks ASN.1 encoding failures as a KrbException; its return code is always 0, because only a
 * message is passed.
 */
package com.ibm.security.krb5;

/**
 * An error in encoding or decoding ASN.1 data.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }
}
