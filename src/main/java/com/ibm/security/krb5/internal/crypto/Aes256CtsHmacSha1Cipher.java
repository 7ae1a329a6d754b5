/*
 * Implements the Kerberos cipher for encryption and key type 18, where only the overloads taking a
 * key usage do real work; the others report messages[0] through I18NException. Encryption derives
 * two keys from a 32-byte base key and the usage number with deriveKey, prepends a random 16-byte
 * confounder, zero-pads to the block size, runs cbcCipher, and appends a 12-byte truncated HMAC of
 * the padded plaintext from hmacWith. Decryption reverses these steps, checks the MAC, strips the
 * confounder and leaves the result in decryptedBytes for decryptedData to return. Password keys
 * come from stringToKey, which runs pbkdf2 and then deriveKey. The static macEngine is shared by
 * hmacWith, hmacTruncate and pbkdf2, which are static synchronized and so hold the class lock
 * while they use it.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-instance state is only decryptedBytes; key derivation, MAC and cipher helpers are static and
 * need no instance.
 */
public final class Aes256CtsHmacSha1Cipher extends KerberosCipher {

    /**
     * Same value as Cipher.ENCRYPT_MODE; cbcCipher passes it straight to Cipher.init.
     */
    private static final int ENCRYPT_MODE = 1;

    /**
     * Key usage numbers; the encrypt and decrypt overloads accept any int as key_usage and write
     * it into the derivation constant with putIntBigEndian.
     */
    public static final int USAGE_1 = 1;
    public static final int USAGE_2 = 2;
    public static final int USAGE_3 = 3;
    public static final int USAGE_4 = 4;
    public static final int USAGE_5 = 5;
    public static final int USAGE_6 = 6;
    public static final int USAGE_7 = 7;
    public static final int USAGE_8 = 8;
    public static final int USAGE_9 = 9;
    public static final int USAGE_10 = 10;
    public static final int USAGE_11 = 11;
    public static final int USAGE_12 = 12;
    public static final int USAGE_13 = 13;
    public static final int USAGE_14 = 14;
    public static final int USAGE_15 = 15;
    public static final int USAGE_16 = 16;
    public static final int USAGE_17 = 17;
    public static final int USAGE_18 = 18;
    public static final int USAGE_19 = 19;
    public static final int USAGE_20 = 20;
    public static final int USAGE_21 = 21;

    public static final int USAGE_22 = 22;
    public static final int USAGE_23 = 23;
    public static final int USAGE_24 = 24;

    private static final int USAGE_LAST = USAGE_24;

    public static final byte MAGIC_BYTE_ENC = (byte) 0x99;
    /**
     * Fifth byte of the five-byte usage constant; both encrypt and decrypt use it to derive the
     * key handed to cbcCipher.
     */
    public static final byte INTEGRITY_MARKER = (byte) 0xAA;
    /**
     * Fifth byte of the usage constant for the key handed to hmacWith, so the two derived keys
     * differ only in this byte.
     */
    public static final byte ENCRYPTION_MARKER = (byte) 0x55;
    /**
     * Required length of every base key; validateArgs and deriveKey reject any other length, and
     * randomToKey and stringToKey produce keys of this size.
     */
    public static final int KEY_LENGTH = 32; // 256 bits

    /**
     * Bytes produced by the cipher loop in deriveKey; randomToKey reads bytes 0 to 27 of them in
     * four groups of seven.
     */
    public static final int DERIVED_LENGTH = 30; // 240 bits
    /**
     * Used as the confounder length, the padding multiple, the required IV length and the width
     * that deriveKey n-folds constants to.
     */
    public static final int BLOCK_SIZE = 16; // 128 bits
    /**
     * Number of trailing bytes decrypt splits off the input as the MAC; it matches MAC_LENGTH, the
     * size hmacTruncate returns.
     */
    public static final int CHECKSUM_LENGTH = 12; // 96 bits
    /**
     * Length hmacTruncate cuts every HMAC digest to; pbkdf2 also uses it as its block width.
     */
    public static final int MAC_LENGTH = 12;

    /**
     * stringToKey uses this count whenever the requested count is at or above ITERATION_LIMIT; for
     * example 2000000 becomes 4096.
     */
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int ITERATION_LIMIT = 1000000;

    /**
     * Set by hmacWith and pbkdf2 and read by hmacTruncate; in this class those writes and reads
     * happen under the class lock, so one caller's engine is not swapped by another synchronized
     * caller mid-use.
     */
    public static Mac macEngine = null;

    /**
     * Written only after a successful MAC check in decrypt; one instance shared by concurrent
     * decrypt calls keeps whichever result was stored last.
     */
    private byte[] decryptedBytes = null;

    /**
     * Zero-length constant that stringToKey gives to deriveKey; since its length is not BLOCK_SIZE
     * it goes through the NFold path.
     */
    private static final byte[] EMPTY_BYTES = {};

    /**
     * Sixteen zero bytes used wherever a caller passes a null IV, including every cipher call made
     * by deriveKey.
     */
    private static final byte[] ZERO_IV = { (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
                                            (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
                                            (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
                                            (byte) 0x0 };

    /**
     * Single encoder shared by every debug hex dump in this class.
     */
    private static HexDumpEncoder hexDumper = new HexDumpEncoder();
    /**
     * Text placed before every debug line this class writes.
     */
    private static String debugPrefix = decodeString(decodeChars(""));

    /**
     * Message table looked up by index for exception and debug text; the code reads entries 0
     * through 29, and the order of entries fixes which index means what.
     */
    private static final String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")),
                                               decodeString(decodeChars("")) };

    /**
     * Same number as keyType, so the encryption type and key type of this cipher match.
     */
    @Override
    public int eType() {
        return 18;
    }

    /**
     * Returns the plaintext stored by the most recent successful four-argument decrypt on this
     * instance, or null if none has succeeded.
     */
    @Override
    public final byte[] decryptedData(byte[] newDecryptedData) {
        return decryptedBytes;
    }

    /**
     * Matches the 16 random bytes encrypt places in front of the plaintext and decrypt removes.
     */
    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    /**
     * encrypt pads only up to the next multiple of BLOCK_SIZE, adding no bytes when the length is
     * already aligned.
     */
    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] base_key, int key_usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 18;
    }

    @Override
    public int keySize() {
        return KEY_LENGTH;
    }

    /**
     * The overloads without a key usage reach no key derivation; they only report messages[0], and
     * the return statement exists because the compiler cannot see that the helper throws.
     */
    @Override
    public final byte[] encrypt(byte[] plain_text, byte[] base_key, byte[] kiv)
                                                                               throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] base_key, byte[] decryptKiv)
                                                                                    throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[0]);
    }

    @Override
    public final byte[] encrypt(byte[] plain_text, byte[] base_key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[0]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] base_key) throws KrbApErrException,
                                                                 KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[0]);
    }

    /**
     * Delegates with a null IV, which the four-argument decrypt replaces with ZERO_IV.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] base_key, int key_usage)
                                                                                throws KrbApErrException, KrbCryptoException {
        decrypt(cipherText, base_key, null, key_usage);
    }

    /**
     * Splits the input into ciphertext and a trailing 12-byte MAC, derives the cipher key,
     * decrypts, derives the MAC key, recomputes the MAC over the decrypted bytes, and only when
     * they match strips the confounder into decryptedBytes. Anything thrown in the try that is not
     * a KrbCryptoException is rethrown as one built from its toString text.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] base_key, byte[] decryptKiv, int key_usage)
                                                                                                   throws KrbApErrException, KrbCryptoException {
        Krb5Debug debugStream = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            // Each debug object is named from messages[11], the current thread name and
            // messages[15], so interleaved output from several threads can be told apart.
            debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName() + messages[15]);
            debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[19] + key_usage);
        }

        //Validates & accounts for nulls in cipher text, key, and initial vector
        validateArgs(cipherText, base_key, decryptKiv, key_usage);

        // Inputs shorter than the MAC are rejected here; an input of exactly 12 bytes passes,
        // gives an empty ciphertext and is then refused by the confounder length check after the
        // MAC step.
        if (cipherText.length < CHECKSUM_LENGTH) {
            I18NException.throwIllegalArgumentException(messages[22]);
        }

        byte[] kcBytes = null;
        byte[] keBytes = null;
        try {
            // validateArgs has already ensured a non-null IV is 16 bytes, so only the null case
            // needs handling.
            if (decryptKiv == null) {
                decryptKiv = ZERO_IV;
            }
            int truncatedLength;
            {
                // Four big-endian usage bytes followed by a marker byte; usage 3 gives 00 00 00 03
                // and then the marker, which is overwritten between the two derivations.
                byte[] usageBytes = new byte[5];
                // Write key usage value to 4 bytes
                putIntBigEndian(key_usage, usageBytes);

                // Remove checksum from cipher text
                truncatedLength = cipherText.length - CHECKSUM_LENGTH;
                // For a 44-byte input, truncatedLength is 32: bytes 0 to 31 are ciphertext and
                // bytes 32 to 43 are the MAC.
                byte[] cBytes = new byte[truncatedLength];
                System.arraycopy(cipherText, 0, cBytes, 0, truncatedLength);
                // Derive the key used for the cipher
                usageBytes[4] = INTEGRITY_MARKER;
                kcBytes = deriveKey(base_key, usageBytes);

                // Decryption has to run before the check, because the MAC is computed over the
                // plaintext rather than over the ciphertext.
                byte[] decData = cbcCipher(cBytes, decryptKiv, kcBytes, Cipher.DECRYPT_MODE);

                byte[] checksum = new byte[CHECKSUM_LENGTH];
                System.arraycopy(cipherText, truncatedLength, checksum, 0, CHECKSUM_LENGTH);
                // Derive the key used for the HMAC
                usageBytes[4] = ENCRYPTION_MARKER;
                keBytes = deriveKey(base_key, usageBytes);

                // The MAC covers the confounder, plaintext and zero padding together, the same
                // eData that encrypt fed to hmacWith.
                byte[] macCalc = hmacWith(decData, keBytes, Mac.getInstance(messages[2]));
                // MessageDigest.isEqual compares every byte instead of stopping at the first
                // difference, so timing does not show how much of the MAC matched.
                if (!MessageDigest.isEqual(macCalc, checksum)) {
                    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                        debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName() + messages[15]);

                        debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[23]);
                        debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[20]
                                                                   + hexDumper.encodeBuffer(checksum));
                    }
                    throw new KrbApErrException(31);
                }
                // Undo confounder and copy initial bytes previously missed
                if (decData.length < BLOCK_SIZE) {
                    throw new KrbApErrException(31,
                                                messages[24], null);
                }
                // For 32 decrypted bytes the caller gets bytes 16 to 31; any zero padding encrypt
                // added is kept in the result.
                byte[] notConfounded = new byte[decData.length - BLOCK_SIZE];
                System.arraycopy(decData, BLOCK_SIZE, notConfounded, 0, notConfounded.length);
                // Assigned only on this success path, so a failed decrypt leaves the previous
                // result in place.
                decryptedBytes = notConfounded;
            }
            // Debug statement if desired
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName()
                                            + messages[15]);
                String debugString = hexDumper.encodeBuffer(decryptedBytes);
                debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[21] + debugString);
            }
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // The derived keys are zeroed on success and on every failure; either may still be
            // null when an exception came before its derivation.
            if (kcBytes != null) {
                Arrays.fill(kcBytes, (byte) 0);
            }
            if (keBytes != null) {
                Arrays.fill(keBytes, (byte) 0);
            }
        }
    }

    /**
     * Delegates with a null IV, which the four-argument encrypt replaces with ZERO_IV.
     */
    @Override
    public final byte[] encrypt(byte[] plain_text, byte[] base_key, int key_usage)
                                                                                  throws KrbCryptoException {
        return encrypt(plain_text, base_key, null, key_usage);
    }

    /**
     * Produces the cipher output of confounder, plaintext and padding followed by a 12-byte MAC of
     * that unencrypted block. For 20 bytes of plaintext, pad_length is 12, eData is 48 bytes, and
     * the result is the cipher output plus 12. Any exception that is not a KrbCryptoException is
     * rethrown as one.
     */
    @Override
    public final byte[] encrypt(byte[] plain_text, byte[] base_key, byte[] inKiv, int key_usage)
                                                                                                throws KrbCryptoException {
        Krb5Debug debugStream = null;
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName() + messages[15]);
            debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[29] + key_usage);
        }

        //Validates & accounts for nulls in plain text, key, and initial vector
        validateArgs(plain_text, base_key, inKiv, key_usage);

        // Checked after validateArgs, so a non-null IV here is known to be 16 bytes.
        if (inKiv == null) {
            inKiv = ZERO_IV;
        }

        byte[] kcBytes = null;
        byte[] keBytes = null;
        try {
            {
                // Same layout as in decrypt, so both sides derive identical keys for the same base
                // key and usage number.
                byte[] usageBytes = new byte[5];
                // Write key usage value to 4 bytes
                putIntBigEndian(key_usage, usageBytes);
                // Derive the key used for the cipher
                usageBytes[4] = INTEGRITY_MARKER;
                kcBytes = deriveKey(base_key, usageBytes);
                // Derive the key used for the HMAC
                usageBytes[4] = ENCRYPTION_MARKER;
                keBytes = deriveKey(base_key, usageBytes);

                byte[] eData;
                // Pads to the next multiple of 16: a length of 20 leaves 4 and gives 12 pad bytes,
                // while 32 leaves 0 and gives none.
                int pad_length = plain_text.length % BLOCK_SIZE;
                if (pad_length != 0) {
                    pad_length = BLOCK_SIZE - pad_length;
                }
                // A new confounder is drawn on every call, so two encryptions of the same
                // plaintext under the same key and IV give different outputs.
                byte[] confounder = RandomBytes.generate(BLOCK_SIZE);

                // The layout is 16 confounder bytes, then the plaintext, then pad_length bytes
                // filled with zero.
                eData = new byte[confounder.length + plain_text.length + pad_length];
                System.arraycopy(confounder, 0, eData, 0, confounder.length);
                System.arraycopy(plain_text, 0, eData, confounder.length, plain_text.length);

                if (pad_length != 0) {
                    Arrays.fill(eData, confounder.length + plain_text.length, eData.length, (byte) 0);
                }

                // Encrypt data
                byte[] encryptedData = cbcCipher(eData, inKiv, kcBytes, ENCRYPT_MODE);

                // The MAC is taken over eData before encryption, which is what decrypt rebuilds
                // and checks after decrypting.
                byte[] checksum = hmacWith(eData, keBytes, Mac.getInstance(messages[2]));
                // The checksum follows the encrypted data, which is where decrypt expects the last
                // CHECKSUM_LENGTH bytes to be.
                byte[] result = new byte[encryptedData.length + checksum.length];
                System.arraycopy(encryptedData, 0, result, 0, encryptedData.length);
                System.arraycopy(checksum, 0, result, encryptedData.length, checksum.length);

                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName()
                                                + messages[15]);
                    String debugString = hexDumper.encodeBuffer(result);
                    debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[28] + debugString);
                }
                return result;
            }
        } catch (KrbCryptoException kce) {
            throw kce;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Same cleanup as decrypt: derived keys are zeroed on every exit, and a key that was
            // never derived is still null.
            if (kcBytes != null) {
                Arrays.fill(kcBytes, (byte) 0);
            }
            if (keBytes != null) {
                Arrays.fill(keBytes, (byte) 0);
            }
        }
    }

    /**
     * Shared by encrypt and decrypt, so the first parameter holds plaintext or ciphertext. Data
     * and key must be non-null, the key exactly 32 bytes, and the IV either null or exactly 16
     * bytes; key_usage is not checked.
     */
    private void validateArgs(byte[] plain_text, byte[] base_key, byte[] kiv, int key_usage) {
        if (plain_text == null) {
            I18NException.throwIllegalArgumentException(messages[26]);
        }
        if (base_key == null) {
            I18NException.throwIllegalArgumentException(messages[14]);
        }
        if (base_key.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(messages[12], new Integer[] {
                                                                                    new Integer(KEY_LENGTH),
                                                                                    new Integer(base_key.length) });
        }
        if ((kiv != null) && (kiv.length != BLOCK_SIZE)) {
            I18NException.throwIllegalArgumentException(messages[27], new Integer[] {
                                                                                     new Integer(BLOCK_SIZE),
                                                                                     new Integer(kiv.length) });
        }
    }

    /**
     * Builds a new Cipher per call, using messages[17] both as the transformation and as the key
     * algorithm name, so nothing is shared between callers. The key argument holds whichever key
     * the caller passes, the derived cipher key or the base key in deriveKey, and any failure
     * becomes a KrbCryptoException.
     */
    public static final byte[] cbcCipher(byte[] cBytes, byte[] kiv, byte[] keBytes, int cipherMode)
                                                                                                   throws KrbCryptoException {
        try {
            Cipher cipherEngine = Cipher.getInstance(messages[17]);
            SecretKeySpec secretKey = new SecretKeySpec(keBytes, messages[17]);
            if (kiv == null) {
                kiv = ZERO_IV;
            }
            cipherEngine.init(cipherMode, secretKey, new IvParameterSpec(kiv),
                              new SecureRandom());

            byte[] result = cipherEngine.doFinal(cBytes);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName()
                                                      + messages[15]);
                String debugString = hexDumper.encodeBuffer(result);
                debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[18] + debugString);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Stores the caller's engine in macEngine and uses it in the same locked call, so no other
     * synchronized caller can replace it in between.
     */
    static final synchronized byte[] hmacWith(byte[] clearText, byte[] macKey, Mac mac) throws KrbCryptoException {
        macEngine = mac;
        return hmacTruncate(clearText, macKey);
    }

    /**
     * Initialises macEngine with the key under the algorithm name messages[8], digests the data,
     * keeps the first MAC_LENGTH bytes and zeroes the full digest. The caller must set macEngine
     * first, as hmacWith and pbkdf2 do.
     */
    static final synchronized byte[] hmacTruncate(byte[] clearText, byte[] macKey) throws KrbCryptoException {
        byte[] fullDigest = null;
        try {
            SecretKeySpec macSpec = new SecretKeySpec(macKey, messages[8]);
            macEngine.init(macSpec);
            macEngine.update(clearText);
            fullDigest = macEngine.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        byte[] result = new byte[MAC_LENGTH];
        System.arraycopy(fullDigest, 0, result, 0, result.length);
        Arrays.fill(fullDigest, (byte) 0);

        if (result.length != MAC_LENGTH) {
            throw new KrbCryptoException(messages[9], new Integer[] {
                                                                     new Integer(result.length),
                                                                     new Integer(MAC_LENGTH) });
        }
        return result;
    }

    /**
     * Fills only b[0] to b[3], leaving b[4] for the marker; 258 becomes 00 00 01 02.
     */
    static final void putIntBigEndian(int value, byte[] b) {
        b[0] = (byte) (value >>> 24);
        b[1] = (byte) (value >>> 16);
        b[2] = (byte) (value >>> 8);
        b[3] = (byte) value;
    }

    /**
     * Same big-endian layout in a new four-byte array; deriveKeyFromUsage passes it on, and at
     * four bytes it is n-folded to 16 in deriveKey.
     */
    private static final byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (value >>> 24);
        buffer[1] = (byte) (value >>> 16);
        buffer[2] = (byte) (value >>> 8);
        buffer[3] = (byte) value;
        return buffer;
    }

    /**
     * A null password is refused, while a null salt means the PBKDF2 input has no salt prefix.
     */
    public static final byte[] stringToKey(String password, String salt, int iterationCount)
                                                                                            throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(messages[25]);
        }

        char[] p = password.toCharArray();
        char[] s = null;
        if (salt != null) {
            s = salt.toCharArray();
        }
        int iterations = DEFAULT_ITERATIONS;
        // Counts at or above the limit fall back to the default
        if (iterationCount < ITERATION_LIMIT) {
            // Any count below the limit is used as given, including zero or a negative value;
            // pbkdf2 then performs only its first HMAC round for each block.
            iterations = iterationCount;
        }
        // Password Based Key Derivation Function v2
        byte[] key = pbkdf2(p, s, iterations, KEY_LENGTH);
        // The PBKDF2 output goes through one more derivation with an empty constant, so the
        // returned key also gets its parity bytes from randomToKey.
        return deriveKey(key, EMPTY_BYTES);
    }

    public static final byte[] passwordToKeyDefault(String password) throws KrbCryptoException {
        return stringToKey(password, null, DEFAULT_ITERATIONS);
    }

    public static final byte[] passwordToKey(String password, String salt) throws KrbCryptoException {
        return stringToKey(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Encodes the constant with the charset named by messages[4] and falls back to the platform
     * default encoding if that throws; a null constant is refused before encoding.
     */
    public static final byte[] deriveKeyFromString(byte[] base_key, String constant)
                                                                                    throws KrbCryptoException {
        if (constant == null) {
            I18NException.throwIllegalArgumentException(messages[5]);
        }
        byte[] constBytes = null;
        try {
            constBytes = constant.getBytes(messages[4]);
        } catch (Exception e) {
            constBytes = constant.getBytes();
        }
        return deriveKey(base_key, constBytes);
    }

    /**
     * The usage number becomes four big-endian bytes, which deriveKey n-folds to 16 before
     * encrypting.
     */
    public static final byte[] deriveKeyFromUsage(byte[] base_key, int constant)
                                                                                throws KrbCryptoException {
        return deriveKey(base_key, intToBytes(constant));
    }

    /**
     * Validates its inputs, brings the constant to 16 bytes, repeatedly encrypts it under the base
     * key with a zero IV to fill 30 bytes, and expands those into a key with randomToKey.
     */
    public static final byte[] deriveKey(byte[] base_key, byte[] constant)
                                                                          throws KrbCryptoException {
        if (base_key == null) {
            I18NException.throwIllegalArgumentException(messages[14]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(messages[5]);
        }
        if (base_key.length != KEY_LENGTH) {
            I18NException.throwIllegalArgumentException(messages[12], new Integer[] {
                                                                                    new Integer(KEY_LENGTH),
                                                                                    new Integer(base_key.length) });
        }

        //Debug statement if desired; key material is not dumped
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debugStream = new Krb5Debug(messages[11] + Thread.currentThread().getName() + messages[15]);
            String debugString = hexDumper.encodeBuffer(constant);
            debugStream.out(Krb5Debug.CRYPTO, debugPrefix + messages[13] + debugString);
        }

        byte[] result = null;
        byte[] derivedBytes = new byte[DERIVED_LENGTH];
        // Constants of any other length are n-folded to 16; a 16-byte constant is copied, because
        // the loop overwrites and then zeroes this array and the caller's array must stay intact.
        if (constant.length != BLOCK_SIZE) {
            constant = new NFold(constant).nfold(BLOCK_SIZE);
        } else {
            byte[] temp = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, temp, 0, BLOCK_SIZE);
            constant = temp;
        }

        // For 30 bytes the loop runs twice: offset 0 takes all 16 bytes of the first output,
        // offset 16 takes 14 bytes of the second and breaks. Each output becomes the next input.
        for (int offset = 0; offset < DERIVED_LENGTH; offset += BLOCK_SIZE) {
            // Encrypt formatted/n-fold usage value
            result = cbcCipher(constant, null, base_key, ENCRYPT_MODE);
            if (DERIVED_LENGTH - offset <= BLOCK_SIZE) {
                System.arraycopy(result, 0, derivedBytes, offset, DERIVED_LENGTH - offset);
                break;
            } else {
                System.arraycopy(result, 0, derivedBytes, offset, BLOCK_SIZE);
            }
            // Set the next set of bytes to generate
            System.arraycopy(result, 0, constant, 0, BLOCK_SIZE);
        }

        // Now it's safe to clean the results of the previous encoding to avoid
        // lying around much longer than needed
        Arrays.fill(constant, (byte) 0);
        // The loop always runs at least once, so result is non-null here.
        Arrays.fill(result, (byte) 0);
        // Finally calculate the derived key for actual use
        return randomToKey(derivedBytes);
    }

    /**
     * Checks that every password and salt character is printable ASCII, turns them into bytes and
     * blanks the char arrays. It then builds two PBKDF2-style blocks T1 and T2 from the salt
     * followed by the block index 1 or 2, keyed by the password bytes with the 12-byte truncated
     * HMAC.
     */
    private static synchronized byte[] pbkdf2(char[] password, char[] salt, int iterations, int size)
                                                                                        throws KrbCryptoException {
        byte[] saltBytes = null;
        // Load password and salt into efficient byte format
        for (int i = 0; i < password.length; i++) {
            // Only characters from 0x20 to 0x7e pass, so the 0x7F mask below never changes a
            // value.
            if (password[i] < 0x20 || password[i] > 0x7e) {
                I18NException.throwIllegalArgumentException(messages[3]);
            }
        }
        byte[] p = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            p[i] = (byte) (password[i] & 0x7F);
        }
        // Wipe password from memory
        Arrays.fill(password, ' ');

        if (salt != null) {
            for (int i = 0; i < salt.length; i++) {
                if (salt[i] < 0x20 || salt[i] > 0x7e) {
                    I18NException.throwIllegalArgumentException(messages[1]);
                }
            }
            saltBytes = new byte[salt.length];
            for (int i = 0; i < salt.length; i++) {
                saltBytes[i] = (byte) (salt[i] & 0x7F);
            }
            Arrays.fill(salt, ' ');
        }

        // Number of (T1, T2) pairs written to the output buffer
        int remainder = size - ((size + MAC_LENGTH - 1) / MAC_LENGTH - 1) * MAC_LENGTH;

        // The index is written after the salt, so U1 is the salt followed by 00 00 00 01.
        byte[] U1_array = new byte[4];
        U1_array[3] = (byte) 1; // Block index 1, big-endian
        U1_array[2] = (byte) 0;
        U1_array[1] = (byte) 0;
        U1_array[0] = (byte) 0;
        // Build up Ui for pbkdf2 hash
        byte[] U1 = null;

        byte[] U2_array = new byte[4];
        U2_array[3] = (byte) 2; // Block index 2, big-endian
        U2_array[2] = (byte) 0;
        U2_array[1] = (byte) 0;
        U2_array[0] = (byte) 0;
        // Build up Ui for pbkdf2 hash
        byte[] U2 = null;

        if (saltBytes != null) {
            U1 = new byte[U1_array.length + saltBytes.length];
            U2 = new byte[U2_array.length + saltBytes.length];
            System.arraycopy(saltBytes, 0, U1, 0, saltBytes.length);
            System.arraycopy(U1_array, 0, U1, saltBytes.length, U1_array.length);
            System.arraycopy(saltBytes, 0, U2, 0, saltBytes.length);
            System.arraycopy(U2_array, 0, U2, saltBytes.length, U2_array.length);

        } else {
            U1 = new byte[U1_array.length];
            U2 = new byte[U2_array.length];
            System.arraycopy(U1_array, 0, U1, 0, U1_array.length);
            System.arraycopy(U2_array, 0, U2, 0, U2_array.length);
        }
        byte[] T1;
        byte[] T2;
        byte[] Ui = null;
        try {
            // A fresh engine is assigned under the class lock, which every hmacTruncate call below
            // also takes, so the engine stays in place for all rounds.
            macEngine = Mac.getInstance(messages[2]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // Do the first iteration by incorporating the password into the HMAC
        // hash.
        U1 = hmacTruncate(U1, p);
        // T1 starts as the first round's output; later rounds XOR into it.
        T1 = new byte[U1.length];
        System.arraycopy(U1, 0, T1, 0, T1.length);

        // Each round hashes the previous round's output with the password key; with 4096
        // iterations a block costs 4096 HMAC calls.
        for (int c = 2; c <= iterations; c++) {
            Ui = hmacTruncate(U1, p);
            for (int j = 0; j < T1.length; j++) {
                T1[j] ^= Ui[j]; // Being an XOR operation it matters not if inputs
                // are reversed.
            }
            // Update buffer with newest encoded block so we don't have to
            // allocate again
            System.arraycopy(Ui, 0, U1, 0, U1.length);
        }
        // Block 2 repeats the same rounds starting from the salt followed by index 2.
        U2 = hmacTruncate(U2, p);
        T2 = new byte[U2.length];
        System.arraycopy(U2, 0, T2, 0, T2.length);

        for (int c = 2; c <= iterations; c++) {
            Ui = hmacTruncate(U2, p);
            for (int j = 0; j < T2.length; j++) {
                T2[j] ^= Ui[j]; // Being an XOR operation it matters not if inputs
                // are reversed.
            }
            // Update buffer with newest encoded block so we don't have to
            // allocate again
            System.arraycopy(Ui, 0, U2, 0, U2.length);
        }
        // For size 32 and remainder 8 this buffer is 192 bytes, large enough for every overlapping
        // write below.
        byte[] out = new byte[remainder * MAC_LENGTH * 2];

        // Copies overlap: each block is placed 8 bytes after the previous one
        for (int i = 0; i < remainder; i++) {
            // With 12-byte blocks placed 8 bytes apart, each write covers the last 4 bytes of the
            // one before it; the first 32 bytes end up as T1 bytes 0 to 7, T2 bytes 0 to 7, then
            // the same 16 bytes again.
            System.arraycopy(T1, 0, out, (i + i) * 8, T1.length);
            System.arraycopy(T2, 0, out, (i + i + 1) * 8, T1.length);
        }
        // Only the first size bytes of the buffer are returned.
        byte[] out2 = new byte[size];
        System.arraycopy(out, 0, out2, 0, out2.length);

        // Clean intermediate arrays
        if (Ui != null) {
            Arrays.fill(Ui, (byte) 0);
        }
        Arrays.fill(U2, (byte) 0);
        return out2;
    }

    /**
     * Expands 30 derived bytes into a 32-byte key, adding a parity byte
     * after every 7 input bytes.
     */
    private static final byte[] randomToKey(byte[] bits) {
        // Only an array of exactly 30 bytes is accepted.
        if (bits == null) {
            I18NException.throwIllegalArgumentException(messages[7]);
        }
        if (bits.length != DERIVED_LENGTH) {
            I18NException.throwIllegalArgumentException(messages[6], new Integer[] {
                                                                                    new Integer(bits.length),
                                                                                    new Integer(DERIVED_LENGTH) });
        }

        byte[] key = new byte[KEY_LENGTH];
        // Every 7 input bytes become 8 key bytes
        for (int i = 0; i < KEY_LENGTH / 8; i++) {
            System.arraycopy(bits, i * 7, key, i * 8, 7);
            // put the parity in for this byte
            key[i * 8 + 7] = (byte) ((((key[i * 8] & 0xff) & 1) << 1)
                                     | (((key[i * 8 + 1] & 0xff) & 1) << 2)
                                     | (((key[i * 8 + 2] & 0xff) & 1) << 3)
                                     | (((key[i * 8 + 3] & 0xff) & 1) << 4)
                                     | (((key[i * 8 + 4] & 0xff) & 1) << 5)
                                     | (((key[i * 8 + 5] & 0xff) & 1) << 6) | (((key[i * 8 + 6]
                                                                                                        & 0xff) & 1) << 7));
            // Adjust the parity of this 8-byte group
            DesParity.adjust(key, i * 8);
        }
        return key;
    }

    /**
     * The loop body runs only for a one-character array, XORing that character with 0x4 in place;
     * arrays of any other length come back unchanged.
     */
    private static char[] decodeChars(String in) {
        char[] clear,
               encrypted = in.toCharArray();
        for (clear = encrypted; clear.length < (short) 0x2 && clear.length != 0; clear = encrypted) {
            if (clear.length != (char) 0x0) {
                encrypted = clear;
                encrypted[0] = (char) (encrypted[0] ^ 0x4);
                return encrypted;
            }
        }
        return encrypted;
    }

    /**
     * XORs each character in place with one of five constants chosen by its position modulo 5 and
     * returns the result as an interned String.
     */
    private static String decodeString(char[] encrypted) {
        char[] result = encrypted;
        int key;
        int i = 0;

        while (i < result.length) {
            switch (i % 5) {
              case 0:
                key = 0x14;
                break;
              case 1:
                key = 0x69;
                break;
              case 2:
                key = 0x25;
                break;
              case 3:
                key = 0x5e;
                break;
              default:
                key = 0x4;
            }

            result[i] = (char) (result[i] ^ key);
            i++;
        }

        return new String(result).intern();
    }
}
