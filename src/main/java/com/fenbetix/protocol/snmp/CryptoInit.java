package com.fenbetix.protocol.snmp;

import com.fenbetix.util.Logger;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Checks once that the JDK offers what UsmCrypto needs. The JDK's own providers serve every
 * algorithm, DES included, so nothing needs registering; a JDK whose policy removes one only logs
 * a warning here, and a message that needs it then fails to encode or decode.
 */
final class CryptoInit {

    private static boolean checked;

    private CryptoInit() {
    }

    static synchronized void init() {
        if (checked) {
            return;
        }
        checked = true;
        try {
            Cipher.getInstance("DES/CBC/NoPadding");
            Cipher.getInstance("AES/CFB/NoPadding");
            Mac.getInstance("HmacMD5");
            Mac.getInstance("HmacSHA1");
        } catch (GeneralSecurityException e) {
            Logger.warn("SNMPv3 crypto algorithm unavailable: " + e.getMessage());
        }
    }
}
