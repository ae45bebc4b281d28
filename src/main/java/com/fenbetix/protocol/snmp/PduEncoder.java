package com.fenbetix.protocol.snmp;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * BER encoder (X.690) for SNMP messages. It writes forward into a fixed buffer; a constructed
 * element gets its length, in the shortest form, when it is ended, its contents being moved up to
 * make room. Integers take the fewest two's-complement octets, so a received message encoded
 * again gives the same bytes.
 */
public class PduEncoder extends BerBuffer
{
    /** Largest message this encoder holds. */
    static final int CAPACITY = 65535;

    /** Start offsets of the contents of the open constructed elements. */
    private int[] starts = new int[16];

    private int depth;

    public PduEncoder()
    {
        buffer = new byte[CAPACITY];
    }

    public void reset()
    {
        super.reset();
        depth = 0;
    }

    /** A copy of the encoded octets, exactly getLength() of them. */
    public byte[] getBytes()
    {
        return Arrays.copyOf(buffer, offset);
    }

    public int getLength()
    {
        return offset;
    }

    /**
     * A whole v1/v2c message: SEQUENCE { version, community, PDU }. A Set carries the write
     * community, every other command the read one.
     */
    public int encode(SnmpPdu pdu, int version, String readCommunity, String writeCommunity)
            throws SnmpEncodingException
    {
        String community = pdu.getCommand() == -93 ? writeCommunity : readCommunity;
        beginSequence();
        encodeInt(version);
        encodeOctets(SnmpOctetString.getBytes(community));
        encode(pdu);
        endSequence();
        return offset;
    }

    public int encode(SnmpPdu pdu, int version, String readCommunity, String writeCommunity,
            boolean isViewEnabled) throws SnmpEncodingException
    {
        return encode(pdu, version, readCommunity, writeCommunity);
    }

    /**
     * A bare PDU: [command] { request-id, error-status, error-index, varbinds }. GetBulk carries
     * non-repeaters and max-repetitions in the two error fields.
     */
    public int encode(SnmpPdu pdu) throws SnmpEncodingException
    {
        begin(pdu.getCommand());
        encodeInt(pdu.getRequestID());
        encodeInt(pdu.getErrorStatus());
        encodeInt(pdu.getErrorIndex());
        encodeVarBinds(pdu);
        endSequence();
        return offset;
    }

    /** An SNMPv3 scoped PDU: SEQUENCE { contextEngineID, contextName, PDU }. */
    public int encodeScopedPdu(SnmpPdu pdu, int version, String readCommunity, String writeCommunity,
            boolean reportable) throws SnmpEncodingException
    {
        beginSequence();
        encodeOctets(pdu.getContextEngineID());
        encodeOctets(SnmpOctetString.getBytes(pdu.getContextName()));
        encode(pdu);
        endSequence();
        return offset;
    }

    /** A whole SNMPv1 trap message: SEQUENCE { version 0, community, Trap-PDU }. */
    public int encodeV1Trap(SnmpV1Trap trap, String community) throws SnmpEncodingException
    {
        beginSequence();
        encodeInt(0);
        encodeOctets(SnmpOctetString.getBytes(community));
        trap.encode(this);
        endSequence();
        return offset;
    }

    /**
     * A bare v1 Trap-PDU: [4] { enterprise, agent-addr, generic-trap, specific-trap, time-stamp,
     * varbinds }.
     */
    int encodeV1TrapPdu(SnmpV1Trap trap) throws SnmpEncodingException
    {
        begin(0xA4);
        trap.getEnterprise().encode(this);
        trap.getAgentAddress().encode(this);
        encodeInt(trap.getGenericTrap());
        encodeInt(trap.getSpecificTrap());
        encodeUnsigned(0x43, trap.getTimestamp());
        encodeVarBinds(trap);
        endSequence();
        return offset;
    }

    private void encodeVarBinds(VarBindContainer c) throws SnmpEncodingException
    {
        beginSequence();
        for (int i = 0; i < c.getVarBindCount(); i++)
        {
            SnmpVarBind vb = c.getVarBind(i);
            beginSequence();
            vb.getName().encode(this);
            vb.getValue().encode(this);
            endSequence();
        }
        endSequence();
    }

    public void beginSequence() throws SnmpEncodingException
    {
        begin(0x30);
    }

    /** Opens a constructed element with the given tag; endSequence closes it. */
    void begin(int tag) throws SnmpEncodingException
    {
        put(tag);
        if (depth == starts.length)
            starts = Arrays.copyOf(starts, depth * 2);
        starts[depth++] = offset;
    }

    /** Closes the innermost open element, writing its length before its contents. */
    public void endSequence() throws SnmpEncodingException
    {
        int start = starts[--depth];
        int len = offset - start;
        int n = len < 0x80 ? 1 : len < 0x100 ? 2 : 3;
        ensure(n);
        System.arraycopy(buffer, start, buffer, start + n, len);
        offset = start;
        writeLength(len);
        offset += len;
    }

    /** INTEGER (tag 2) in the fewest two's-complement octets. */
    public void encodeInt(int value) throws SnmpEncodingException
    {
        encodeTagged(0x02, BigInteger.valueOf(value).toByteArray());
    }

    /**
     * An unsigned 32-bit value (Counter32, Gauge32, TimeTicks): the low 32 bits, with a leading 0
     * octet when the high bit is set.
     */
    void encodeUnsigned(int tag, long value) throws SnmpEncodingException
    {
        encodeTagged(tag, BigInteger.valueOf(value & 0xffffffffL).toByteArray());
    }

    /** OCTET STRING (tag 4); null is written as empty. */
    public void encodeOctets(byte[] b) throws SnmpEncodingException
    {
        encodeTagged(0x04, b == null ? new byte[0] : b);
    }

    /** OBJECT IDENTIFIER: the first two arcs as 40 * X + Y, then each arc in base 128. */
    void encodeOid(int[] arcs) throws SnmpEncodingException
    {
        begin(0x06);
        long first = arcs.length == 0 ? 0 : 40L * unsigned(arcs[0]) + (arcs.length > 1 ? unsigned(arcs[1]) : 0);
        putArc(first);
        for (int i = 2; i < arcs.length; i++)
            putArc(unsigned(arcs[i]));
        endSequence();
    }

    /** Tag, length and contents. */
    void encodeTagged(int tag, byte[] contents) throws SnmpEncodingException
    {
        put(tag);
        writeLength(contents.length);
        writeRaw(contents, contents.length);
    }

    /** Copies len octets of b as they are. */
    public void writeRaw(byte[] b, int len) throws SnmpEncodingException
    {
        ensure(len);
        System.arraycopy(b, 0, buffer, offset, len);
        offset += len;
    }

    private void putArc(long arc) throws SnmpEncodingException
    {
        int shift = 0;
        while ((arc >>> (shift + 7)) != 0)
            shift += 7;
        for (; shift > 0; shift -= 7)
            put((int) ((arc >>> shift) & 0x7f) | 0x80);
        put((int) (arc & 0x7f));
    }

    private static long unsigned(int arc)
    {
        return arc & 0xffffffffL;
    }

    /** Definite length in the shortest form: one octet below 128, else 0x81 or 0x82 and the octets. */
    private void writeLength(int len) throws SnmpEncodingException
    {
        if (len < 0x80)
        {
            put(len);
        }
        else if (len < 0x100)
        {
            put(0x81);
            put(len);
        }
        else
        {
            put(0x82);
            put(len >> 8);
            put(len);
        }
    }

    private void put(int b) throws SnmpEncodingException
    {
        ensure(1);
        buffer[offset++] = (byte) b;
    }

    private void ensure(int n) throws SnmpBufferOverflowException
    {
        if (offset + n > buffer.length)
            throw new SnmpBufferOverflowException("Encoder buffer full: " + buffer.length + " bytes");
    }
}
