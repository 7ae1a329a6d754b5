/*
 * Pairs a key's bytes with its encryption type number.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its encryption type and its bytes.
 */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;

    public EncryptionKey(int keyType, byte[] keyValue) {
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    public int getKeyType() {
        return keyType;
    }

    /**
     * Returns the stored array itself, so changes made through it change this key, and the
     * constructor keeps the caller's array in the same way.
     */
    public byte[] getBytes() {
        return keyValue;
    }
}
