package com.fenbetix.protocol.snmp;

import java.util.Arrays;

/**
 * One USM user (RFC 3414): user name, authentication type ("MD5" or "SHA"), privacy protocol
 * (0 DES, otherwise AES-128) and the keys localized to one authoritative engine ID. The security
 * level is 0 noAuthNoPriv, 1 authNoPriv or 2 authPriv.
 */
public class SecurityParams {

    String userName;
    String authType;
    int privProtocol;
    byte securityLevel;
    byte[] engineID;
    byte[] authKey;
    byte[] privKey;

    /** The keys made from the passwords before localization (Ku); null for the localized-key form. */
    private byte[] authKu;
    private byte[] privKu;

    /**
     * Keys made from passwords and localized to engineID. No authentication password means no
     * authentication; a privacy password counts only with an authentication password.
     */
    public SecurityParams(String userName, String authPassword, String privPassword, int privProtocol,
            String authType, byte[] engineID) {
        this.userName = userName;
        this.engineID = engineID;
        setPasswords(authPassword, privPassword, privProtocol, authType);
    }

    /**
     * Keys already localized to engineID, privacy by DES.
     */
    public SecurityParams(String userName, String authType, byte[] localizedAuthKey, byte[] privKey,
            byte[] engineID) {
        this(userName, authType, 0, levelOf(localizedAuthKey, privKey), localizedAuthKey, privKey, engineID);
    }

    public SecurityParams(String userName, String authType, int privProtocol, byte securityLevel,
            byte[] authKey, byte[] privKey, byte[] engineID) {
        this.userName = userName;
        this.authType = authType;
        this.privProtocol = privProtocol;
        this.securityLevel = securityLevel;
        this.authKey = authKey;
        this.privKey = privKey;
        this.engineID = engineID;
    }

    private static byte levelOf(byte[] authKey, byte[] privKey) {
        if (authKey == null || authKey.length == 0) {
            return 0;
        }
        return (byte) (privKey == null || privKey.length == 0 ? 1 : 2);
    }

    /**
     * Makes the keys from new passwords and protocols and localizes them to the current engine ID.
     */
    void setPasswords(String authPassword, String privPassword, int privProtocol, String authType) {
        this.authType = authType;
        this.privProtocol = privProtocol;
        authKu = isEmpty(authPassword) ? null : UsmCrypto.passwordToKey(authType, authPassword);
        privKu = authKu == null || isEmpty(privPassword) ? null : UsmCrypto.passwordToKey(authType, privPassword);
        securityLevel = (byte) (authKu == null ? 0 : privKu == null ? 1 : 2);
        localize();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private void localize() {
        authKey = authKu == null ? null : UsmCrypto.localizeKey(authType, authKu, engineID);
        // DES takes 8 octets of key and 8 of pre-IV, AES-128 a 16-octet key
        privKey = privKu == null ? null : Arrays.copyOf(UsmCrypto.localizeKey(authType, privKu, engineID), 16);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public byte getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(byte securityLevel) {
        this.securityLevel = securityLevel;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    /**
     * Keys made from passwords are localized again when the engine ID changes.
     */
    public void setEngineID(byte[] engineID) {
        boolean changed = !Arrays.equals(this.engineID, engineID);
        this.engineID = engineID;
        if (changed && authKu != null) {
            localize();
        }
    }

    public String getAuthProtocol() {
        return authType;
    }

    public int getPrivProtocol() {
        return privProtocol;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public byte[] getPrivKey() {
        return privKey;
    }
}
