/*
 * Models one SNMPv3 message in its USM form and converts it in both directions. Encoding builds
 * the scoped PDU and, with privacy, encrypts it and wraps the ciphertext as an octet string. It
 * then fills the header and USM parameters, and when authenticating it encodes the whole message
 * once with a zeroed 12-byte authentication field to compute the digest before the final encode.
 * Decoding parses the header and security parameters but keeps the scoped PDU as raw bytes.
 * decodePduMsg then picks user and engine according to checkType, verifies the digest over those
 * still-encrypted bytes, checks the time window, decrypts, and only then parses the scoped PDU.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.util.ArrayUtil;
import com.fenbetix.util.BytesUtil;
import com.fenbetix.util.Logger;

import java.io.Serializable;

/**
 * Instances are mutable working state: encodeMessage overwrites the header, securityParams and
 * scopedPduBytes, and verifyAuthentication temporarily swaps authenticationParameters. Concurrent
 * use of one instance would therefore see half-set fields.
 */
class SnmpV3Message implements Serializable
{
    int version = 3;
    MsgHeader header = new MsgHeader();
    UsmSecurityParams securityParams = new UsmSecurityParams();
    SnmpPdu pdu;
    /**
     * Set only by decodePduMsg after the scoped PDU has been parsed; it stays null on the encode
     * path and for messages that decodePduMsg returns early.
     */
    SnmpDataType scopedPdu = null;
    /**
     * Raw BER bytes of the scoped PDU as they are sent: a plaintext SEQUENCE, or with privacy an
     * OCTET STRING of ciphertext. encode writes only the first scopedPduLength bytes.
     */
    byte[] scopedPduBytes;
    int scopedPduLength;
    byte[] encodedMessage;

    /**
     * msgID starts as the PDU's request ID so a message can be matched with its request;
     * decodeMessage passes null and fills the header from the wire.
     */
    public SnmpV3Message(SnmpPdu pdu)
    {
        this.pdu = pdu;
        if (pdu != null)
            header.msgID = pdu.getRequestID();

    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("header:\n").append(header).append("\n");
        sb.append("secParams:\n").append(securityParams);

        return sb.toString();
    }

    /**
     * Writes version, header, security parameters and the pre-encoded scoped PDU inside one outer
     * SEQUENCE. endSequence sits in finally so the open sequence is closed even if a part fails.
     * Both callers here use a fresh encoder each time.
     */
    public int encode(PduEncoder pe) throws SnmpEncodingException
    {
        pe.beginSequence();
        try
        {
            pe.encodeInt(version);
            header.encode(pe);
            securityParams.encode(pe);
            pe.writeRaw(scopedPduBytes, scopedPduLength);

        }
        finally
        {
            pe.endSequence();
        }
        return pe.getLength();
    }

    /**
     * Fails at once when the session has no engine record for the target, since USM needs its
     * engine ID, time and boots.
     */
    int encodeForTarget(SnmpTarget target, SnmpBaseSession session, SecurityParams secParams)
            throws SnmpEncodingException
    {
        SnmpEngine engine = session.lookupEngine(target);
        if (engine == null)
            throw new SnmpEncodingException("Unknown engine id");

        return encodeForEngine(engine, session, secParams);
    }

    int encodeForEngine(SnmpEngine engine, SnmpBaseSession session, SecurityParams secParams)
            throws SnmpEncodingException
    {
        return encodeWithEngineParams(engine.getEngineID(),
                engine.getEngineTime(), engine.getEngineBoots(), session, secParams);
    }


    /**
     * Uses the PDU's request ID as msgID and passes reportable=false, which affects only the
     * scoped PDU encoding; the header's reportable flag comes from the command in encodeMessage.
     */
    int encodeWithEngineParams(byte[] authoritativeEngineID, int engineTime, int engineBoots,
                               SnmpBaseSession session, SecurityParams secParams) throws SnmpEncodingException
    {
        byte securityLevel = secParams.getSecurityLevel();
        int msgId = pdu.getRequestID();
        boolean reportable = false;
        return encodeMessage(authoritativeEngineID, engineTime, engineBoots, session, secParams,
                securityLevel, msgId, reportable);
    }


    int encodeMessage(byte[] authoritativeEngineID, int engineTime, int engineBoots,
                      SnmpBaseSession session, SecurityParams secParams,
                      byte securityLevel, int msgId, boolean reportable) throws SnmpEncodingException
    {

        // The scoped PDU is encoded first because both encryption and the digest need its bytes.
        PduEncoder scpe = new PduEncoder();
        scpe.encodeScopedPdu(pdu, 3, null, null, reportable);
        this.scopedPduBytes = scpe.getBytes();
        this.scopedPduLength = scpe.getLength();
        // Levels: 0 is none, 1 is authentication, 2 is authentication plus privacy, matching how
        // decodeHeader maps the flags.
        if (securityLevel > 1) //privacy
        {
            // An 8-byte privacyParameters array is handed to UsmCrypto together with the key.
            // privProtocol 0 uses encrypt; any other value uses the variant that also takes engine
            // boots and time.
            securityParams.privacyParameters = new byte[8];
            byte[] result;
            if (secParams.getPrivProtocol() == 0)
                result = UsmCrypto.encrypt(scpe.getBytes(), scpe.getLength(),
                        secParams.getPrivKey(), securityParams.privacyParameters);

            else
                result = UsmCrypto.encryptWithEngineTime(scpe.getBytes(), scpe.getLength(),
                        secParams.getPrivKey(), securityParams.privacyParameters,
                        engineBoots, engineTime);
            // The ciphertext replaces the plaintext as an OCTET STRING, which is what
            // decryptScopedPdu later unwraps with decodeOctets.
            scpe = new PduEncoder();
            scpe.encodeOctets(result);
            scopedPduBytes = scpe.getBytes();
            scopedPduLength = scpe.getLength();
        }
        else
        {
            securityParams.privacyParameters = new byte[0];
        }

        securityParams.userName = secParams.getUserName();
        header.securityLevel = securityLevel;

        securityParams.authoritativeEngineID = authoritativeEngineID;
        // Engine time and boots are written only for authenticated messages; otherwise these
        // fields are left as they were.
        if (header.securityLevel > 0)
        {
            securityParams.engineTime = engineTime;
            securityParams.engineBoots = engineBoots;
        }
        header.msgID = msgId;
        // Advertised maximum message size is 16384 bytes.
        header.msgMaxSize = 16 * 1024;
        header.reportable = isReportablePdu(pdu.getCommand());
        header.securityModel = 3; //USM

        if (header.securityLevel > 0) //authentication
        {
            // Twelve zero bytes reserve the authentication field at its final length, so the
            // digested encoding has the same layout as the one sent; verifyAuthentication rebuilds
            // the same zeroed form on receipt.
            securityParams.authenticationParameters = new byte[12];
            //the digest is computed over the whole encoded message
            PduEncoder pe = new PduEncoder();
            encode(pe);
            byte[] bytes = pe.getBytes();

            byte[] digest;
            try
            {
                digest = UsmCrypto.computeDigest(secParams.getAuthProtocol(),
                        bytes, pe.getLength(), secParams.getAuthKey());
            }
            catch (Exception e)
            {
                // Any failure while computing the digest is logged and turned into
                // SnmpEncodingException.
                Logger.error(e);
                throw new SnmpEncodingException("Can't generate message digest.");
            }
            //authentication parameters are the first 96 bits of the message digest.
            System.arraycopy(digest, 0, securityParams.authenticationParameters, 0, 12);
        }
        else
        {
            securityParams.authenticationParameters = new byte[0];
        }
        // Final encode: identical to the digested bytes except that the 12 authentication bytes
        // now hold the digest prefix.
        PduEncoder pe = new PduEncoder();
        encode(pe);
        this.encodedMessage = pe.getBytes();
        return pe.getLength();

    }

    /**
     * Report, v1 trap, v2 trap and response PDUs clear the reportable flag; every other command
     * sets it.
     */
    static boolean isReportablePdu(int command)
    {
        switch (command)
        {
            case -88: //report
            case -92: //v1 trap
            case -89: //v2 trap
            case -94: //response
                return false;
            default:
                return true;
        }
    }

    public String getUserName()
    {
        return securityParams.userName;
    }

    public byte[] getAuthoritativeEngineID()
    {
        return securityParams.authoritativeEngineID;
    }

    public byte[] getAuthenticationParameters()
    {
        return securityParams.authenticationParameters;
    }

    /**
     * Valid only after decodePduMsg has parsed a scoped PDU that is an SnmpPdu.
     */
    public String getContextName()
    {
        return ((SnmpPdu) scopedPdu).getContextName();
    }

    public byte getSecurityLevel()
    {
        return header.securityLevel;
    }

    public int getMsgID()
    {
        return header.msgID;
    }

    public byte[] getEngineID()
    {
        return securityParams.authoritativeEngineID;
    }

    public int getEngineTime()
    {
        return securityParams.engineTime;
    }

    public int getEngineBoots()
    {
        return securityParams.engineBoots;
    }

    public byte[] getResult()
    {
        return encodedMessage;
    }

    /**
     * The version is set here because the scoped PDU carries no version field of its own.
     */
    public SnmpDataType getResultPdu()
    {
        if (scopedPdu instanceof SnmpPdu)
            ((SnmpPdu) scopedPdu).setVersion(3);
        return scopedPdu;
    }

    /**
     * Uses checkType 0, the request/response path that casts the session to SnmpSession; engineID
     * is not needed there.
     */
    public static SnmpV3Message decodePduMsg(int reqid, byte[] data, int length,
                                             SnmpBaseSession session) throws SnmpDecodingException
    {
        return decodePduMsg(reqid, data, length, session, 0, null);
    }


    /**
     * reqid below zero accepts any pending request of the session, otherwise only that msgID.
     * checkType 0 runs the full USM checks including the time window. checkType 1 verifies
     * authentication only when the message names an engine and a user is found. checkType 2
     * requires a user and an exactly matching level unless the message is a discovery probe. Error
     * codes: 1001 unknown user, 1002 bad digest, 1003 time window, 1004 unknown engine, 1005
     * security model.
     */
    public static SnmpV3Message decodePduMsg(int reqid, byte[] data, int length,
                                             SnmpBaseSession session, int checkType, byte[] engineID)
            throws SnmpDecodingException
    {
        boolean privacyUsed = false;
        SnmpV3Message msg = decodeMessage(data, length);
        if (msg.header.securityModel != 3) //USM
        {
            throw new SnmpDecodingException("Unknown security model", 1005);
        }

        UsmSecurityParams secParams = msg.securityParams;
        SecurityParams usmUser = null;

        if (checkType == 0)
        {
            SnmpSession snmpSession = (SnmpSession) session;
            SnmpEngine engine;
            // During discovery the reply itself supplies the engine ID, boots and time. An engine
            // is built from those values and stored on the session, and the session's own user is
            // used without a lookup.
            if (session.discoveringEngine)
            {
                //Before discovery, engine parameters are unknown.
                engine = new SnmpEngine(secParams.authoritativeEngineID,
                        secParams.engineBoots, secParams.engineTime,
                        snmpSession.target.getHost(), snmpSession.target.getPort());
                snmpSession.engine = engine;

                usmUser = snmpSession.securityParams;
            }
            else
            {
                //not a response to a request of this session
                if (reqid < 0)
                {
                    if (snmpSession.pendingRequests.get(msg.header.msgID) == null)
                        return msg;
                }
                else if (reqid != msg.header.msgID)
                {
                    return msg;
                }

                engine = session.lookupEngine(secParams.authoritativeEngineID);
                if (engine == null)
                    throw new SnmpDecodingException("Unknown engine id", 1004);

                usmUser = session.lookupUser(secParams.userName, engine.getEngineID());

                if (usmUser == null)
                    throw new SnmpDecodingException("Unknown user:" + secParams.userName, 1001);
            }

            // A message may arrive at a lower level than the user's (only reports, checked after
            // decoding) but never at a higher one.
            if (msg.header.securityLevel > usmUser.getSecurityLevel())
                throw new SnmpDecodingException("Security levels don't match.");

            if (msg.header.securityLevel > 0)
            {
                if (!verifyAuthentication(msg, usmUser))
                {
                    throw new SnmpSecurityException("Authentication failed.", 1002);
                }
                // Local boots and time are read before the update below, so the window check
                // compares against the values held before this message.
                int localEngineBoots = engine.getEngineBoots();
                int localEngineTime = engine.getEngineTime();

                if (secParams.engineBoots > localEngineBoots
                        || (secParams.engineBoots == localEngineBoots
                        && secParams.engineTime > engine.getLatestReceivedEngineTime()))
                {
                    engine.setEngineBoots(secParams.engineBoots);
                    engine.setEngineTime(secParams.engineTime);
                }

                // Example: local boots 4 and time 1000, message boots 4 and time 1300. The engine
                // is updated if 1300 exceeds the latest received time, and diff is 300, which
                // fails only if it exceeds TIME_WINDOW.
                int diff = localEngineTime - secParams.engineTime;
                if (diff < 0) diff = -diff;

                // Boots at Integer.MAX_VALUE or older boots are always rejected, and newer boots
                // always pass; equal boots fail only on drift beyond TIME_WINDOW.
                if (localEngineBoots == Integer.MAX_VALUE //really out
                        || secParams.engineBoots < localEngineBoots //really out
                        || (secParams.engineBoots == localEngineBoots //maybe just out
                        && diff > SnmpDiscoveryChecker.TIME_WINDOW))
                {
                    throw new SnmpDecodingException("Out of time windows. Out of sync with the authoritative engine.", 1003);
                }
            }
        }

        else if (checkType == 1)
        {
            // With no engine ID the message goes on with usmUser null. With an engine ID but no
            // matching user, the check after this chain rejects it.
            if (msg.getAuthoritativeEngineID() != null &&
                    msg.getAuthoritativeEngineID().length > 0)
            {
                //check authentication
                usmUser = session.lookupUser(secParams.userName, engineID);
                if (usmUser != null)
                {
                    if (usmUser.getSecurityLevel() > 0)
                    {
                        if (!verifyAuthentication(msg, usmUser))
                        {
                            throw new SnmpSecurityException("Authentication failed.", 1002);
                        }
                    }
                }
            }
            //usmUser may be null.
        }
        //an engine ID discovery message (no engine ID, no authentication) goes on to the discovery check
        else if (checkType == 2 && (secParams.authoritativeEngineID.length > 0 || msg.header.securityLevel > 0))
        {
            // The message's engine ID is compared with the local one first. A different ID is used
            // only if the session knows that engine; otherwise usmUser stays null and the user is
            // reported unknown.
            boolean validAuth = ArrayUtil.compareArray(secParams.authoritativeEngineID, engineID);
            //first try the settings in session
            if (validAuth)
            {
                usmUser = session.lookupUser(secParams.userName, engineID);
            }
            else if (session.lookupEngine(secParams.authoritativeEngineID) != null)
            {
                //try the authoritative engine id of the message
                usmUser = session.lookupUser(secParams.userName,
                        secParams.authoritativeEngineID);
            }
            if (usmUser == null)
                throw new SnmpDecodingException(
                        "Unknown user:" + secParams.userName, 1001);

            // Here levels must match exactly, unlike checkType 0, where a lower level is allowed
            // for reports.
            if (msg.header.securityLevel != usmUser.getSecurityLevel())
                throw new SnmpDecodingException(
                        "Security levels don't match.");

            if (msg.header.securityLevel > 0
                    && (!verifyAuthentication(msg, usmUser)))
                throw new SnmpSecurityException(
                        "Authentication failed.", 1002);
        }

        // Only messages with an empty engine ID continue without a user; they are decoded without
        // authentication or decryption.
        if (usmUser == null)
        {
            if (secParams.authoritativeEngineID.length > 0)
                throw new SnmpSecurityException(
                        "Unknown user or engineID. UserName="
                                + secParams.userName + ", engineID="
                                + BytesUtil.byteToString(
                                secParams.authoritativeEngineID),
                        1001);
        }


        // Decryption runs only after authentication has passed, and it uses the boots and time
        // carried in the message, not the local engine's.
        if (usmUser != null)
            if (msg.header.securityLevel > 1)
            {
                Logger.debug("usmuser:" + usmUser.userName);
                if (usmUser.getPrivKey() != null)
                {
                    privacyUsed = true;
                    decryptScopedPdu(msg, usmUser.getPrivKey(),
                            secParams.engineBoots, secParams.engineTime,
                            usmUser.getPrivProtocol());

                }
                else
                    throw new SnmpSecurityException("No privacy key to decrypt authPriv packet");
            }

        try
        {
            // After decryption, a parse failure points to a wrong key or algorithm, so it is
            // logged and replaced by the decryption error below; without privacy the original
            // error propagates.
            SnmpDataType scopedPdu = decodeScopedPdu(msg);
            msg.scopedPdu = scopedPdu;

            // only a report may come back at a lower security level than the user's
            if (checkType == 0 && msg.header.securityLevel < usmUser.getSecurityLevel()
                    && !(scopedPdu instanceof SnmpPdu && ((SnmpPdu) scopedPdu).getCommand() == -88))
                throw new SnmpDecodingException("Security levels don't match.");

            if (checkType == 0
                    && (msg.scopedPdu instanceof SnmpPdu))
            {
                ((SnmpPdu) msg.scopedPdu).setRequestID(msg.header.msgID); //the request id should set the same msgID
            }
            return msg;
        }
        catch (SnmpDecodingException e)
        {
            if (privacyUsed)
                Logger.error(e);
            else
                throw e;
        }

        throw new SnmpSecurityException("Decrytion failed. Probably user name or password are not correct or encryption algorithm doesn't match.");

    }

    static SnmpDataType decodeScopedPdu(SnmpV3Message msg)
            throws SnmpDecodingException
    {
        // Reads contextEngineID, contextName and the PDU from the now plaintext bytes and copies
        // the context onto the PDU; a result that is not an SnmpPdu keeps no context.
        BerInputStream sbd = new BerInputStream(msg.scopedPduBytes,
                msg.scopedPduBytes.length);
        sbd.decodeSequence();
        byte[] contextEngineId = sbd.decodeOctets();
        byte[] contextName = sbd.decodeOctets();
        SnmpDataType scopedPdu = sbd.decodePdu(true);
        if (scopedPdu instanceof SnmpPdu)
        {
            SnmpPdu pdu = (SnmpPdu) scopedPdu;
            pdu.setContextEngineID(contextEngineId);
            pdu.setContextName(BytesUtil.byteToString(contextName));
        }
        return scopedPdu;
    }

    static void decryptScopedPdu(SnmpV3Message msg, byte[] privKey,
                                 int engineBoots, int engineTime, int privAlgorithm)
            throws SnmpDecodingException
    {
        byte[] privacyParameters = msg.securityParams.privacyParameters;
        BerInputStream dec = new BerInputStream(msg.scopedPduBytes,
                msg.scopedPduBytes.length);
        // The stored bytes are the OCTET STRING written by encodeMessage, and its contents are the
        // ciphertext.
        byte[] bytes = dec.decodeOctets();

        //Check if the length of encrypted data is divisible by 8.
        if (privAlgorithm == 0)
        {
            if (bytes.length % 8 != 0)
                throw new SnmpSecurityException("Invalid encrypted data.");
        }

        //decrypted - scopedPdu
        if (privAlgorithm == 0)
            msg.scopedPduBytes = UsmCrypto.decrypt(bytes, bytes.length,
                    privKey, privacyParameters);
        else
            msg.scopedPduBytes = UsmCrypto.decryptWithEngineTime(bytes, bytes.length,
                    privKey, privacyParameters, engineBoots, engineTime);
    }

    /**
     * Only a 12-byte field is accepted. The received bytes are swapped for zeros, the message is
     * re-encoded from its stored parts and digested with the user's key. Because the stored parts
     * include the still-encrypted scoped PDU, this must run before decryptScopedPdu. The original
     * bytes are restored in finally, so the message keeps its received value even on failure.
     */
    static boolean verifyAuthentication(SnmpV3Message msg, SecurityParams usmUser)
            throws SnmpDecodingException
    {
        byte[] auth = msg.securityParams.authenticationParameters;
        int digestLength = 12;
        if (auth.length != digestLength)
        {
            throw new SnmpSecurityException("Message digest length is invalid.");
        }

        //the digest is computed over the whole encoded message with zeroed authentication parameters
        PduEncoder pe;
        msg.securityParams.authenticationParameters = new byte[digestLength];

        byte[] bytes;
        byte[] digest;
        try
        {
            pe = new PduEncoder();
            msg.encode(pe);
            bytes = pe.getBytes();

            digest = UsmCrypto.computeDigest(usmUser.getAuthProtocol(),
                    bytes, pe.getLength(), usmUser.getAuthKey());
        }
        catch (Exception e)
        {
            Logger.error(e);
            throw new SnmpDecodingException("Can't generate message digest.");
        }
        finally
        {
            msg.securityParams.authenticationParameters = auth;
        }
        //authentication parameters are the first 96 bits of the message digest.
        return ArrayUtil.compareArray(digest, 0, digestLength, auth, 0, digestLength);
    }


    /**
     * Splits the outer SEQUENCE without checking version or security. scopedPduBytes keeps the raw
     * element and scopedPduLength its encoded size, so encode can re-emit it byte for byte for the
     * digest check.
     */
    static SnmpV3Message decodeMessage(byte[] data, int length) throws SnmpDecodingException
    {
        SnmpV3Message msg = new SnmpV3Message(null);
        BerInputStream dec = new BerInputStream(data, length);
        dec.decodeSequence(); //packet sequence

        msg.version = dec.decodeInt(); //snmp version, 3
        //parse message header
        msg.header = decodeHeader(dec);
        msg.securityParams = decodeSecurityParams(dec);
        int startPosOfScopedPdu = dec.getPosition();
        msg.scopedPduBytes = dec.readRawElement();
        int endPosOfScopedPdu = dec.getPosition();
        msg.scopedPduLength = endPosOfScopedPdu - startPosOfScopedPdu;
        return msg;
    }

    /**
     * The USM parameters arrive as an OCTET STRING that wraps their own SEQUENCE, so a second
     * stream decodes those bytes; userName is built with the platform default charset.
     */
    static UsmSecurityParams decodeSecurityParams(BerInputStream dec) throws SnmpDecodingException
    {
        byte[] secParamsBytes = dec.decodeOctets();
        BerInputStream sbd = new BerInputStream(secParamsBytes, secParamsBytes.length);
        sbd.decodeSequence(); //sequence
        UsmSecurityParams securityParams = new UsmSecurityParams();
        securityParams.authoritativeEngineID = sbd.decodeOctets();
        securityParams.engineBoots = sbd.decodeInt();
        securityParams.engineTime = sbd.decodeInt();

        securityParams.userName = new String(sbd.decodeOctets());
        securityParams.authenticationParameters = sbd.decodeOctets();
        securityParams.privacyParameters = sbd.decodeOctets();
        return securityParams;

    }

    static MsgHeader decodeHeader(BerInputStream dec) throws SnmpDecodingException
    {
        MsgHeader header = new MsgHeader();

        dec.decodeSequence(); //sequence
        header.msgID = dec.decodeInt();
        header.msgMaxSize = dec.decodeInt(); //message max size
        int msgFlag;
        byte[] msgFlagBytes = dec.decodeOctets();
        if (msgFlagBytes.length != 1)
            throw new SnmpDecodingException("Invalid msgFlag");
        msgFlag = msgFlagBytes[0];
        // Examples: flags 3 give level 2, 1 gives 1 and 0 gives 0. A privacy bit without
        // authentication (2) also yields 2, and bit 4 sets reportable without changing the level.
        header.securityLevel = (byte) ((msgFlag & 2) != 0 ? 2 : msgFlag & 1); //auth and priv flags: level 0, 1 or 2
        header.reportable = (msgFlag & 4) != 0; //reportable flag
        header.securityModel = dec.decodeInt(); //security model
        return header;
    }

}
