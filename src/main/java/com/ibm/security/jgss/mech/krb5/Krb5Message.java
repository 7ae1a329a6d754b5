/*
 * Carries the plain text that decrypting a token yields; the array is held as given, not copied.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The data of an unwrapped Kerberos token.
 */
class Krb5Message {

    final byte[] data;

    Krb5Message(byte[] data) {
        this.data = data;
    }
}
