package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class Aes256CtsHmacSha1CipherTest {

    private final Aes256CtsHmacSha1Cipher cipher = new Aes256CtsHmacSha1Cipher();
    private final byte[] key = new byte[32];

    interface Call {
        void run() throws Exception;
    }

    private static void assertThrows(Class<?> type, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            if (!type.isInstance(e)) {
                throw e;
            }
        }
    }

    @Test
    public void argumentsAreChecked() throws Exception {
        Class<?> iae = IllegalArgumentException.class;
        assertThrows(iae, () -> cipher.encrypt(null, key, 1));
        assertThrows(iae, () -> cipher.encrypt(new byte[1], null, 1));
        assertThrows(iae, () -> cipher.encrypt(new byte[1], new byte[16], 1));
        assertThrows(iae, () -> cipher.encrypt(new byte[1], key, new byte[8], 1));
        assertThrows(iae, () -> cipher.decrypt(new byte[11], key, 1));
        assertThrows(iae, () -> Aes256CtsHmacSha1Cipher.deriveKey(new byte[31], new byte[5]));
        assertThrows(iae, () -> Aes256CtsHmacSha1Cipher.deriveKeyFromString(key, null));
        assertThrows(iae, () -> Aes256CtsHmacSha1Cipher.stringToKey(null, "salt", 1));
        assertThrows(iae, () -> Aes256CtsHmacSha1Cipher.stringToKey("pass\u0001", "salt", 1));
        assertThrows(iae, () -> Aes256CtsHmacSha1Cipher.stringToKey("password", "s\u00e9", 1));
        assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(new byte[1], key));
    }

    @Test
    public void theHiddenAlgorithmNamesEndInKrbCryptoException() throws Exception {
        Class<?> kce = KrbCryptoException.class;
        assertThrows(kce, () -> cipher.encrypt(new byte[5], key, 1));
        assertThrows(kce, () -> cipher.decrypt(new byte[44], key, 1));
        assertThrows(kce, () -> Aes256CtsHmacSha1Cipher.deriveKeyFromUsage(key, 22));
        assertThrows(kce, () -> Aes256CtsHmacSha1Cipher.passwordToKey("password", "salt"));
    }

    @Test
    public void macsOnTwoThreadsKeepTheirOwnEngine() throws Exception {
        byte[] text = "text".getBytes("US-ASCII");
        String[] names = { "HmacSHA1", "HmacSHA256" };
        Thread[] threads = new Thread[names.length];
        AtomicBoolean wrong = new AtomicBoolean();
        for (int t = 0; t < names.length; t++) {
            Mac mac = Mac.getInstance(names[t]);
            mac.init(new SecretKeySpec(key, names[t]));
            byte[] expected = Arrays.copyOf(mac.doFinal(text), 12);
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20000 && !wrong.get(); i++) {
                        wrong.compareAndSet(false, !Arrays.equals(expected, Aes256CtsHmacSha1Cipher.hmacWith(text, key, mac)));
                    }
                } catch (Exception e) {
                    wrong.set(true);
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertFalse(wrong.get());
    }

    @Test
    public void nfoldGivesTheVectorsOfRfc3961() throws Exception {
        assertArrayEquals(hex("be072631276b1955"), new NFold("012345".getBytes("US-ASCII")).nfold(8));
        assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password".getBytes("US-ASCII")).nfold(7));
        assertArrayEquals(hex("bb6ed30870b7f0e0"),
                new NFold("Rough Consensus, and Running Code".getBytes("US-ASCII")).nfold(8));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
