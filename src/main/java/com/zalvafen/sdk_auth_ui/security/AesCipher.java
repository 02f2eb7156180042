/*
 * Encrypts and decrypts strings with AES under a key derived from a seed string, and writes the
 * ciphertext as text with two uppercase hex digits per byte. encrypt derives the key, runs the
 * cipher and then hex-encodes the bytes. decrypt reverses this: it parses the hex pairs, derives
 * the same key and runs the cipher in decrypt mode. Both public methods catch the internal
 * ApiException and return their input string unchanged.
 */
package com.zalvafen.sdk_auth_ui.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static String encrypt(String seed, String cleartext) {
        byte[] encryptedData = null;
        try {
            byte[] rawKey = deriveKey(seed.getBytes());
            encryptedData = encryptAes(rawKey, cleartext.getBytes());
        } catch (ApiException e) {
            return cleartext;
        }
        if (null == encryptedData) {
            return "";
        }
        // Both indexes below are masked to 0..15, so only the first sixteen characters are ever
        // used and the output is plain uppercase hex that decrypt can parse with radix 16.
        final String codes = "0123456789ABCDEFGHIJKLNMOPQRSTUVWXYZ~!@";
        StringBuffer result = new StringBuffer(2 * encryptedData.length);
        for (int i = 0; i < encryptedData.length; i++) {
            // The mask after the shift is needed because >> sign-extends: byte -86 (0xAA) becomes
            // -6 after the shift, and -6 & 0xf is 10, so "AA" is written.
            result.append(codes.charAt((encryptedData[i] >> 4) & 0xf)).append(
                    codes.charAt(encryptedData[i] & 0xf));
        }
        return result.toString();
    }

    /**
     * SHA-256 yields 32 bytes and only the first 16 are kept, so the key is always 16 bytes long;
     * seed bytes come from the platform default charset.
     */
    private static byte[] deriveKey(byte[] seed) throws ApiException {
        byte[] key = null;
        try {
            // The key is a digest of the seed, so the same seed gives the same key on every run:
            // a seeded SHA1PRNG is not repeatable on current Android, where its seed is ignored.
            key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(e.getMessage(), 950);
        }
        return key;
    }

    private static byte[] encryptAes(byte[] raw, byte[] clear)
            throws ApiException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] encrypted = null;
        try {
            // Only the algorithm is named, so mode and padding are the provider's defaults, and
            // decryptAes must request the same string to read the result back.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(clear);
        } catch (NoSuchPaddingException e) {
            throw new ApiException(e.getMessage(), 940);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(e.getMessage(), 941);
        } catch (InvalidKeyException e) {
            throw new ApiException(e.getMessage(), 942);
        } catch (IllegalBlockSizeException e) {
            throw new ApiException(e.getMessage(), 943);
        } catch (BadPaddingException e) {
            throw new ApiException(e.getMessage(), 944);
        }
        return encrypted;
    }

    public static String decrypt(String seed, String encrypted) {
        byte[] rawKey = null;
        byte[] enc = null;
        try {
            rawKey = deriveKey(seed.getBytes());
            // Each byte takes two characters, so a trailing odd character is dropped; "AA" parses
            // to 170, and byteValue turns it back into -86.
            int length = encrypted.length() / 2;
            enc = new byte[length];
            for (int i = 0; i < enc.length; i++) {
                enc[i] = Integer.valueOf(encrypted.substring(i * 2, i * 2 + 2), 16).byteValue();
            }

            byte[] result = decryptAes(rawKey, enc);
            return new String(result);
        } catch (ApiException e) {
            return encrypted;
        }
    }

    private static byte[] decryptAes(byte[] raw, byte[] encrypted)
            throws ApiException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] original = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            original = cipher.doFinal(encrypted);
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(e.getMessage(), 946);
        } catch (NoSuchPaddingException e) {
            throw new ApiException(e.getMessage(), 945);
        } catch (InvalidKeyException e) {
            throw new ApiException(e.getMessage(), 947);
        } catch (IllegalBlockSizeException e) {
            throw new ApiException(e.getMessage(), 948);
        } catch (BadPaddingException e) {
            throw new ApiException(e.getMessage(), 949);
        }
        return original;
    }
}
