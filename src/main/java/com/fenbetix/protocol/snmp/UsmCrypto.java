/*
 * Static helpers for USM key derivation, message digests and DES or AES payload ciphers, built on
 * the JDK's MessageDigest, Mac and Cipher. passwordToKey makes a key and localizeKey binds it to
 * one engine ID; the caller then uses the result as the HMAC key or as cipher key material. Both
 * encrypt methods write the next value of one shared salt counter into the caller's privacy
 * parameters before encrypting, so those parameters must travel with the ciphertext.
 */
package com.fenbetix.protocol.snmp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * USM cryptography on the JDK's providers: password to key and key localization (RFC 3414 A.2),
 * HMAC-MD5-96 and HMAC-SHA-96 digests (RFC 3414 6 and 7), DES-CBC privacy (RFC 3414 8) and
 * AES-128-CFB privacy (RFC 3826). Encryption fills the 8-octet privacy parameters with a fresh
 * salt; decryption reads it from them.
 */
final class UsmCrypto {

    /**
     * 1048576 octets are hashed, which at 64 octets per chunk is 16384 digest updates.
     */
    private static final int PASSWORD_STRETCH = 1048576;

    /** Local 64-bit salt counter, started at a random value (RFC 3414 8.1.1.1, RFC 3826 3.1.2.1). */
    private static long salt = new SecureRandom().nextLong();

    private UsmCrypto() {
    }

    static boolean isSha(String authType) {
        // Case-insensitive prefix test, so "SHA" or "sha1" picks SHA-1, while null and any other
        // name fall back to MD5.
        return authType != null && authType.toUpperCase().startsWith("SHA");
    }

    private static MessageDigest hash(String authType) {
        try {
            return MessageDigest.getInstance(isSha(authType) ? "SHA-1" : "MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-1 are required of every Java platform, so this is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ku: the hash of 1 MB made of the password repeated.
     */
    static byte[] passwordToKey(String authType, String password) {
        MessageDigest md = hash(authType);
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        byte[] chunk = new byte[64];
        int index = 0;
        for (int count = 0; count < PASSWORD_STRETCH; count += chunk.length) {
            for (int i = 0; i < chunk.length; i++) {
                // index runs on across chunks, so the password repeats without restarting. For
                // "abc" the second chunk starts with "bca", because 64 mod 3 is 1.
                chunk[i] = pw[index++ % pw.length];
            }
            md.update(chunk);
        }
        return md.digest();
    }

    /**
     * Kul = hash(Ku + engineID + Ku).
     */
    static byte[] localizeKey(String authType, byte[] ku, byte[] engineID) {
        MessageDigest md = hash(authType);
        md.update(ku);
        // A null engine ID is skipped, giving hash(Ku + Ku).
        if (engineID != null) {
            md.update(engineID);
        }
        md.update(ku);
        return md.digest();
    }

    /**
     * The full HMAC of the data; the message carries its first 12 octets.
     */
    static byte[] computeDigest(String authType, byte[] data, int length, byte[] key)
            throws GeneralSecurityException {
        String algorithm = isSha(authType) ? "HmacSHA1" : "HmacMD5";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        // Only the first length octets are authenticated. The result is 16 octets for MD5 and 20
        // for SHA-1, which the caller cuts to 12.
        mac.update(data, 0, length);
        return mac.doFinal();
    }

    private static synchronized void nextSalt(byte[] privParams) {
        // Synchronized on the class so concurrent encryptions never draw the same value. putLong
        // writes it big-endian into the first 8 octets, and the counter wraps past Long.MAX_VALUE.
        ByteBuffer.wrap(privParams).putLong(salt++);
    }

    /**
     * DES-CBC: key the first 8 octets of privKey, IV the last 8 (pre-IV) XOR the salt; the data is
     * padded to a multiple of 8 octets.
     */
    static byte[] encrypt(byte[] data, int length, byte[] privKey, byte[] privParams)
            throws SnmpEncodingException {
        nextSalt(privParams);
        // Rounds up to the 8-octet DES block with zero octets, because the cipher uses no padding;
        // 13 octets become 16, and 16 stay 16.
        byte[] padded = new byte[(length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, length);
        try {
            return des(Cipher.ENCRYPT_MODE, privKey, privParams).doFinal(padded);
        } catch (GeneralSecurityException e) {
            throw new SnmpEncodingException("DES encryption failed: " + e);
        }
    }

    static byte[] decrypt(byte[] data, int length, byte[] privKey, byte[] privParams)
            throws SnmpDecodingException {
        // Checked before des reads salt[0..7], so a short field fails as a security error.
        if (privParams.length != 8) {
            throw new SnmpSecurityException("Invalid privacy parameters.");
        }
        try {
            // With no padding the length must be a multiple of 8; otherwise the cipher throws, and
            // the error surfaces as SnmpSecurityException.
            return des(Cipher.DECRYPT_MODE, privKey, privParams).doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new SnmpSecurityException("DES decryption failed: " + e);
        }
    }

    private static Cipher des(int mode, byte[] privKey, byte[] salt) throws GeneralSecurityException {
        byte[] iv = new byte[8];
        for (int i = 0; i < iv.length; i++) {
            // privKey must hold at least 16 octets: octets 0 to 7 are the DES key and octets 8 to
            // 15 the pre-IV.
            iv[i] = (byte) (privKey[8 + i] ^ salt[i]);
        }
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(privKey, 0, 8, "DES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * AES-128-CFB with IV = engineBoots (4 octets) + engineTime (4) + salt (8).
     */
    static byte[] encryptWithEngineTime(byte[] data, int length, byte[] privKey, byte[] privParams,
            int engineBoots, int engineTime) throws SnmpEncodingException {
        nextSalt(privParams);
        try {
            // CFB needs no padding, so the ciphertext is as long as the plaintext.
            return aes(Cipher.ENCRYPT_MODE, privKey, privParams, engineBoots, engineTime).doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new SnmpEncodingException("AES encryption failed: " + e);
        }
    }

    static byte[] decryptWithEngineTime(byte[] data, int length, byte[] privKey, byte[] privParams,
            int engineBoots, int engineTime) throws SnmpDecodingException {
        if (privParams.length != 8) {
            throw new SnmpSecurityException("Invalid privacy parameters.");
        }
        try {
            return aes(Cipher.DECRYPT_MODE, privKey, privParams, engineBoots, engineTime).doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new SnmpSecurityException("AES decryption failed: " + e);
        }
    }

    private static Cipher aes(int mode, byte[] privKey, byte[] salt, int engineBoots, int engineTime)
            throws GeneralSecurityException {
        // Big-endian, so boots 1 and time 300 give 00 00 00 01 00 00 01 2C, followed by the 8 salt
        // octets.
        byte[] iv = ByteBuffer.allocate(16).putInt(engineBoots).putInt(engineTime).put(salt, 0, 8).array();
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        // Only the first 16 octets of privKey are used, so a 20-octet SHA-1 key is cut to 16.
        cipher.init(mode, new SecretKeySpec(privKey, 0, 16, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
