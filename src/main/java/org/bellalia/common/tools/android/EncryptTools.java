/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. String keys pass
 * through generateKey. Each cipher text carries its own random IV as a 16-byte prefix, so
 * decodeFile needs exactly the bytes encodeFile produced and the same key.
 */
package org.bellalia.common.tools.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128/CBC; the random IV is written in front of the cipher text. */
public class EncryptTools {
    private static final int IV_LENGTH = 16;

    /** A 128-bit AES key: the first 16 bytes of the SHA-256 of the string. */
    public static byte[] generateKey(String password) throws Exception {
        // The same string always yields the same key, so decodeBytes can rebuild the key that
        // encodeBytes used.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the 32 digest bytes, which selects AES-128.
        return Arrays.copyOf(digest, 16);
    }

    public static byte[] encodeFile(byte[] key, byte[] fileData) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call, so encrypting the same data twice gives different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(fileData);
        // The output is 16 IV bytes plus the padded cipher text; for example, 20 data bytes pad to
        // 32, giving 48 bytes.
        byte[] out = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return out;
    }

    public static byte[] decodeFile(byte[] key, byte[] fileData) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read back from the first 16 bytes; input shorter than that throws before any
        // decryption.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(fileData, 0, IV_LENGTH));
        // Decrypts only the bytes after the IV; a wrong key usually fails the padding check and
        // throws.
        return cipher.doFinal(fileData, IV_LENGTH, fileData.length - IV_LENGTH);
    }

    public static byte[] encodeBytes(String key, byte[] data) throws Exception {
        return encodeFile(generateKey(key), data);
    }

    public static byte[] decodeBytes(String key, byte[] data) throws Exception {
        return decodeFile(generateKey(key), data);
    }
}
