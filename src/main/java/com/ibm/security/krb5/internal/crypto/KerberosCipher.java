/*
 * Describes one encryption type to its callers: the sizes of its confounder, padding, blocks,
 * checksums and keys, plus encrypt, decrypt and checksum overloads. The overloads differ by an
 * optional IV and key usage. Decryption returns nothing, and the plain text is fetched afterwards
 * with decryptedData, so a cipher object carries state between those two calls; Krb5Token relies
 * on this.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its sizes and its encrypt, decrypt and
 * checksum operations.
 */
public abstract class KerberosCipher {

    public abstract int eType();

    /** @return the plain text of the last decryption. */
    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    /**
     * The encrypt overloads return the cipher text made from the plain text and base key, in some
     * variants with an IV, a key usage number or both.
     */
    public abstract byte[] encrypt(byte[] plainText, byte[] baseKey) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] baseKey, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] baseKey, int keyUsage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plainText, byte[] baseKey, byte[] iv, int keyUsage)
            throws KrbCryptoException;

    /**
     * Each decrypt variant leaves its result inside the object for decryptedData, and may fail
     * with KrbApErrException as well as KrbCryptoException.
     */
    public abstract void decrypt(byte[] cipherText, byte[] baseKey)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] baseKey, byte[] iv)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] baseKey, int keyUsage)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipherText, byte[] baseKey, byte[] iv, int keyUsage)
            throws KrbApErrException, KrbCryptoException;
}
