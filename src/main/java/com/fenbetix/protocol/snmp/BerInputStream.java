/*
 * Decodes BER-encoded SNMP messages from a byte array, reading forward from a shared offset up to
 * a logical length that may be shorter than the array. Each decoder first calls decodeTagLength,
 * which stores the element's tag in the tag field and returns its content length, then consumes
 * that content, so calls must follow the wire order of the message. decodePdu handles a whole
 * message: it checks the outer SEQUENCE, version and community, peeks at the PDU tag, and hands
 * off to decodeGenericPdu or decodeV1Trap. Those loop over decodeVarBind, which dispatches each
 * value through decodeValueByTag. Short or malformed input raises SnmpDecodingException.
 */
package com.fenbetix.protocol.snmp;

import com.fenbetix.core.network.TransportData;
import com.fenbetix.util.Logger;

import java.math.BigInteger;

class BerInputStream extends BerBuffer
{
    /** Length of the BER encoded data buffer. */
    int length;

    /** Current tag type of the object being decoded. */
    byte tag;

    /** Static instance of EndOfMibViewType. */
    private static final SnmpDataType endOfMibViewType = new EndOfMibViewType();

    /** Static instance of NoSuchInstanceType. */
    private static final SnmpDataType noSuchInstanceType = new NoSuchInstanceType();

    /** Static instance of NoSuchObjectType. */
    private static final SnmpDataType noSuchObjectType = new NoSuchObjectType();

    BerInputStream(TransportData d)
    {
        // Decodes only the first getLength() bytes of the transport's array, not the whole array.
        this(d.getData(), d.getLength());
    }

    BerInputStream(byte[] buf, int length)
    {
        // Stores the caller's array reference, so the caller must not change those bytes while
        // decoding runs.
        this.buffer = buf;
        this.length = length;
    }

    /** 
     * resets the buffer offset, buffer length, tag and contents 
     */
    void reset()
    {
        // Also clears length, so any further read underflows until a new buffer and length are
        // set.
        super.reset();
        this.length = 0;
        this.tag = 0;
    }

    /** 
     * decode an ASN.1 length field with the current BER parser 
     * @throws SnmpDecodingException 
     */
    int decodeLength() throws SnmpDecodingException
    {
        int len;
        if (length - offset >= 1)
        {
            // readByte returns a signed byte, so a long-form prefix such as 0x82 becomes a
            // negative int here; the masks below still work because they keep only the low bits.
            len = readByte();
        }
        else
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }

        // Short form gives the length directly, e.g. 0x05 means 5 content bytes.
        if ((len & 0x80) == 0x00)
            return unsignedByte((byte) (len & 0x7f));

        // Long form: the low seven bits count the length octets that follow, e.g. 0x81 0xC8 gives
        // 200, and 0x82 0x01 0x00 gives 256.
        len &= 0x7f;

        if (len == 1)
        {
            if (length - offset >= 1)
            {
                return unsignedByte(readByte());
            }
            else
            {
                throw new SnmpDecodingException("Buffer underflow error");
            }
        }
        else if (len == 2)
        {
            if (length - offset >= 2)
            {
                return (unsignedByte(readByte()) << 8) | unsignedByte(readByte());
            }
            else
            {
                throw new SnmpDecodingException("Buffer underflow error");
            }
        }
        else
        {
            // Only one or two length octets are accepted, so no decoded length exceeds 65535.
            throw new SnmpDecodingException("Invalid ASN.1 length: " + len);
        }
    }

    /** 
     * check if a valid ASN.1 long form tag type 
     */
    private static boolean isLongFormTag(byte tag)
    {
        return (((tag & 0x1F) == 0x1F) & (((tag & 0x1) != 0)));
    }
    
    int decodeTagLength() throws SnmpDecodingException
    {
        if (length - offset >= 1)
        {
            // The tag stays in the field for callers such as decodePdu and decodeSequence, which
            // test it after this call returns.
            tag = readByte();

            // long-form tags are not supported
            if (isLongFormTag(tag))
            {
                throw new SnmpDecodingException("Buffer underflow error");
            }
        }
        else
        {
            throw new SnmpDecodingException("Insufficent buffer length");
        }

        // Returns the content length only, and leaves offset on the first content octet.
        return decodeLength();
    }

    /** 
     * decodes an ASN.1 integer 
     * @throws SnmpDecodingException 
     */
    int decodeInt() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        int count = len;
        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }
        else if (count > 4)
        {
            // Lengths above 4 are rejected so the value fits a 32-bit int.
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }

        int value = 0;
        // a set sign bit in the first octet means a negative value
        if ((buffer[offset] & 0x80) == 0x80)
        {
            value = -1;
        }
        // decode the count number of bytes
        for (/* count */; count > 0; --count)
        {
            // Starting from -1 sign-extends: content FF 38 gives -1, then 0xFFFFFF38, which is
            // -200; content 01 00 gives 256. A zero length returns 0.
            value = (value << 8) | unsignedByte(readByte());
        }

        return value;
    }

    /** 
     * decodes an ASN.1 unsigned integer 
     */
    long decodeUnsigned() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        int count = len;
        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }
        else if (count > 5)
        {
            // Five octets allow a leading 00 before a 32-bit value whose top bit is set, e.g. 00
            // FF FF FF FF.
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }

        long value = 0;
        // a set sign bit in the first octet means a negative value
        if ((buffer[offset] & 0x80) == 0x80)
        {
            value = -1;
        }
        // decode the count number of bytes
        for (/* count */; count > 0; --count)
        {
            value = (value << 8) | unsignedLong(readByte());
        }

        // The mask keeps the low 32 bits, so 00 FF FF FF FF yields 4294967295.
        return (value & 0xffffffffL);
    }

    BigInteger decodeBigInteger() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        int count;
        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }
        else if (len > 9)
        {
            // Up to 9 octets covers a 64-bit counter plus a leading 00.
            throw new SnmpDecodingException("Integer too large: cannot decode");
        }else
            count = len;

        byte[] b = new byte[count];

        for(int i=0; i<len; ++i)
        {
            b[i] = readByte();
        }

        // BigInteger reads the bytes as big-endian two's complement, so 00 followed by eight FF
        // bytes gives 2^64 - 1.
        return new BigInteger(b);
    }


    /** 
     * decodes an ASN.1 Null 
     * @throws SnmpDecodingException 
     */     
    void decodeNull() throws SnmpDecodingException
    {
        // This local holds the content length and hides the buffer-length field within this
        // method.
        int length = decodeTagLength();

        // An ASN.1 NULL must carry no content octets.
        if (length != 0)
        {
            throw new SnmpDecodingException("Malformed ASN.1 Type");
        }
    }

    /** 
     * decodes an ASN.1 byte string 
     * @throws SnmpDecodingException 
     */ 
    byte[] decodeOctets() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        byte[] substring;

        if (length - offset >= len)
        {
            substring = new byte[len];
        }
        else
        {
            throw new SnmpDecodingException(
                    "Insufficent buffer length. buf size:" + length + ", offset:" + offset + ", length:" + len);
        }

        try
        {
            // The bounds check above already ensures that len bytes remain before the logical end.
            System.arraycopy(buffer, offset, substring, 0, len);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new SnmpDecodingException("Buffer underflow exception");
        }

        // Advances past the content; a zero length returns an empty array and leaves offset
        // unchanged.
        offset += len;
        return substring;
    }

    /** 
     * determines whether a particular SNMP version is supported 
     */
    boolean isSupportedVersion(int version)
    {
        // Accepts the version field values 0 to 3 only.
        return version >= 0 && version <= 3;
    }

    /** 
     * decodes an ASN.1 Object Identifier 
     * @throws SnmpDecodingException 
     */
    int[] decodeOid() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        int idx = 0;

        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }

        // An empty OID is returned as the two arcs 0.0, not as an empty array.
        if (len == 0)
        {
            int[] zeroarray = new int[2];
            zeroarray[0] = 0;
            zeroarray[1] = 0;
            return zeroarray;
        }

        // No OID can have more arcs than content bytes plus one, since the first byte yields two
        // arcs; the array is trimmed below when multi-byte arcs use fewer slots.
        int[] outputbuffer = new int[len + 1];
        len--;

        int elem = unsignedByte(readByte());

        // The first byte packs two arcs as 40*a + b, e.g. 0x2B (43) gives 1 and 3.
        outputbuffer[idx++] = elem / 40;
        outputbuffer[idx++] = elem % 40;

        while (len > 0)
        {
            elem = 0;
            boolean flag = false;

            do 
            {
                len--;

                final byte currentbyte = readByte();
                // Each byte adds seven bits, and a clear top bit ends the arc, e.g. 0x81 0x00
                // gives 128.
                elem = (elem << 7) | (currentbyte & 0x7f);

                flag = ((currentbyte & 0x80) == 0);
            }
            while (!flag);

            outputbuffer[idx++] = elem;
        }

        if (idx != outputbuffer.length)
        {
            int[] tmpbuf = new int[idx];
            System.arraycopy(outputbuffer, 0, tmpbuf, 0, idx);
            return tmpbuf;
        }
        else
        {
            return outputbuffer;
        }
    }

    /** 
     * Decodes a sequence of ASN.1 values and returns an SnmpPDU 
     * A PDU is defined as a packet 
     */
    SnmpDataType decodePdu(boolean pduOnly) throws SnmpDecodingException
    {
        int length;
        SnmpPdu pdu;

        // With pduOnly the outer SEQUENCE, version and community are skipped, and decoding
        // starts at the PDU itself.
        if (pduOnly)
        {
            return decodeGenericPdu();
        }

        // This local holds the outer SEQUENCE's content length; the buffer size is read through
        // this.length.
        length = decodeTagLength();

        if (this.tag != 0x30)
        {
            throw new SnmpDecodingException("Invalid SNMP ASN.1 type");
        }
        else if (length > this.length - this.offset)
        {
            Logger.error("advertised length=" + length + ", length=" + this.length + ", offset=" + this.offset);
            Logger.hexDump(buffer, 0, this.length);
            throw new SnmpDecodingException("Corrupted UDP packet.");
        }

        int version = decodeInt();

        if (!isSupportedVersion(version))
        {
            throw new SnmpDecodingException("Unsupported SNMP version");
        }

        // Converts the community bytes with the platform default charset.
        String community = new String(decodeOctets());
        // Peeks at the PDU tag: the offset is restored, so the chosen decoder reads the same tag
        // and length again itself.
        int tmpoffset = offset;
        decodeTagLength();

        offset = tmpoffset;

        switch (tag)
        {
        case (byte) 0xA0: // fall through
        case (byte) 0xA1: // fall through
        case (byte) 0xA2: // fall through
        case (byte) 0xA6: // fall through
        case (byte) 0xA7: // fall through
        case (byte) 0xA8: // fall through
        case (byte) 0xA3: // fall through
        case (byte) 0xA5:
            pdu = decodeGenericPdu();
            // Version and community are set only on this path; with pduOnly the caller receives a
            // PDU without them.
            pdu.version = version;
            pdu.community = community;
            return pdu;

        case (byte) 0xA4:
            SnmpV1Trap trap = decodeV1Trap();
            trap.community = community;
            return trap;

        default:
            throw new SnmpDecodingException("No matching PDU type found");
        }
    }

    /** decodes an SNMP Generic PDU */
    SnmpPdu decodeGenericPdu() throws SnmpDecodingException
    {
        SnmpPdu pdu = null;
        // The PDU's own length is read only to advance past it; the tag selects the subclass.
        decodeTagLength();
        byte command = tag;

        int tmpbufindex = offset;

        if (command == (byte) 0xA7)
            pdu = new SnmpTrap();
        else if (command == (byte) 0xA6)
            pdu = new SnmpInform();
        else
            pdu = new SnmpPdu();

        pdu.command = command;

        // Request ID, error status and error index must appear in this order, each as an INTEGER.
        pdu.requestID = decodeInt();
        pdu.errorStatus = decodeInt();
        pdu.errorIndex = decodeInt();

        int remainingLength = decodeTagLength();
        if (tag != 0x30)
            throw new SnmpDecodingException("Invalid SNMP variable list");

        tmpbufindex = offset;

        pdu.removeAllVarBinds();

        SnmpVarBind vb = null;
        while (remainingLength > 0)
        {
            vb = decodeVarBind();
            // Subtracts the bytes the varbind consumed, e.g. a 20-byte list whose first varbind
            // takes 12 bytes leaves 8, and the loop ends at zero or below.
            remainingLength = remainingLength - (offset - tmpbufindex);
            tmpbufindex = offset;

            pdu.addVarBind(vb);
            int type = vb.getValue().getType();
            // noSuchObject, noSuchInstance or endOfMibView
            if (type == 0x80 || type == 0x81 || type == 0x82)
            {
                // Marks the PDU when any varbind carries one of the three exception values that
                // decodeValueByTag returns for these tags.
                pdu.truncated = true;
            }
        }

        return pdu;
    }

    /** decodes an SNMP Trap PDU */
    SnmpV1Trap decodeV1Trap() throws SnmpDecodingException
    {
        SnmpV1Trap trap = new SnmpV1Trap();

        int len = decodeTagLength();
        byte command = tag;
        
        int tmpbufindex = offset;
        
        if ((byte) 0xA4 != command)
        {
            throw new SnmpDecodingException("Invalid SNMP command, Not a Trap");
        }

        trap.enterprise = new SnmpOID(decodeOid());
        // The agent address is read as raw octets, whatever its tag.
        trap.agentAddress = new SnmpIpAddress(decodeOctets());
        trap.genericTrap = decodeInt();
        trap.specificTrap = decodeInt();
        // The timestamp is decoded as an unsigned 32-bit value.
        trap.timestamp = decodeUnsigned();

        len = decodeTagLength();

        command = tag;

        if (command != 0x30)
            throw new SnmpDecodingException("Invalid SNMP variable list");

        tmpbufindex = offset;

        trap.removeAllVarBinds();

        SnmpVarBind vb = null;
        while (len > 0)
        {
            vb = decodeVarBind();
            // Uses the same byte-count loop as decodeGenericPdu, without the exception-value
            // check.
            len = len - (offset - tmpbufindex);
            tmpbufindex = offset;

            trap.addVarBind(vb);
        }

        return trap;
    }

    /** decodes an SNMP VariableBinding */
    SnmpVarBind decodeVarBind() throws SnmpDecodingException
    {
        SnmpVarBind vb = new SnmpVarBind();
        int len = decodeTagLength();

        byte sequenceTag = tag;

        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }

        if (sequenceTag != 0x30)
        {
            throw new SnmpDecodingException("Invalid ASN.1 type");
        }

        vb._name = new SnmpOID(decodeOid());
        // Passes the next tag byte without consuming it; the chosen decoder reads that tag and its
        // length again through decodeTagLength.
        vb._value = decodeValueByTag(buffer[offset]);

        return vb;

    }

    /**
     * Reads a SEQUENCE tag and its length, and leaves offset on the first content octet.
     */
    int decodeSequence() throws SnmpDecodingException
    {
        int len = decodeTagLength();
        if (tag != 0x30)
        {
            throw new SnmpDecodingException("Invalid ASN.1 sequence");
        }
        return len;
    }

    int getPosition()
    {
        return offset;
    }

    /**
     * Reads one whole element, its tag and length included, and returns its bytes.
     */
    byte[] readRawElement() throws SnmpDecodingException
    {
        // Remembers where the tag starts so the copy includes tag and length octets, e.g. 04 02 41
        // 42 returns all four bytes.
        int start = offset;
        int len = decodeTagLength();
        if (length - offset < len)
        {
            throw new SnmpDecodingException("Buffer underflow error");
        }
        offset += len;
        byte[] b = new byte[offset - start];
        System.arraycopy(buffer, start, b, 0, b.length);
        return b;
    }

    byte[] readRemainingBytes()
    {
        // When offset already equals length, this returns an empty array.
        int len = length - offset;
        byte[] b = new byte[len];
        System.arraycopy(buffer, offset, b, 0, len);
        offset += len;
        return b;
    }

    /**
     * These helpers decode the next element and store it in the given holder; decodeNullValue only
     * checks that the null is empty.
     */
    void decodeIntValue(SnmpInt v) throws SnmpDecodingException
    {
        v.setValue(decodeInt());
    }

    void decodeUnsignedValue(SnmpUInt v) throws SnmpDecodingException
    {
        v.setValue(decodeUnsigned());
    }

    void decodeCounter64Value(SnmpCounter64 v) throws SnmpDecodingException
    {
        v.setValue(decodeBigInteger());
    }

    void decodeStringValue(SnmpOctetString v) throws SnmpDecodingException
    {
        v.setValue(decodeOctets());
    }

    void decodeBitsValue(SnmpBits v) throws SnmpDecodingException
    {
        v.setValue(decodeOctets());
    }

    void decodeOidValue(SnmpOID v) throws SnmpDecodingException
    {
        v.setValue(decodeOid());
    }

    void decodeNullValue(SnmpNull v) throws SnmpDecodingException
    {
        decodeNull();
    }

    private SnmpDataType decodeValueByTag(byte tag) throws SnmpDecodingException
    {
        SnmpDataType v = null;

        // The switch works on 0 to 255 so that context tags 0x80 to 0x82 match the case labels.
        switch (unsignedByte(tag))
        {
        case 0x03:
            v = new SnmpBits();
            decodeBitsValue((SnmpBits) v);
            break;
        case 0x02:
            v = new SnmpInt();
            decodeIntValue((SnmpInt) v);
            break;
        case 0x41:
            v = new SnmpCounter32();
            decodeUnsignedValue((SnmpCounter32) v);
            break;
        case 0x43:
            v = new SnmpTimeTicks();
            decodeUnsignedValue((SnmpTimeTicks) v);
            break;
        case 0x42:
            v = new SnmpGauge32();
            decodeUnsignedValue((SnmpGauge32) v);
            break;
        case 0x44:
            v = new SnmpOpaque();
            decodeStringValue((SnmpOpaque) v);
            break;
        case 0x04:
            v = new SnmpOctetString();
            decodeStringValue((SnmpOctetString) v);
            break;
        case 0x06:
            v = new SnmpOID();
            decodeOidValue((SnmpOID) v);
            break;
        case 0x05:
            v = new SnmpNull();
            decodeNullValue((SnmpNull) v);
            break;
        case 0x80:
            decodeNull();
            // Returns the same shared instance on every call, after checking that its content is
            // empty.
            v = noSuchObjectType;
            break;
        case 0x81:
            decodeNull();
            v = noSuchInstanceType;
            break;
        case 0x82:
            decodeNull();
            v = endOfMibViewType;
            break;
        case 0x40:
            v = new SnmpIpAddress();
            decodeStringValue((SnmpIpAddress) v);
            break;
        case 0x46:
            v = new SnmpCounter64();
            decodeCounter64Value((SnmpCounter64) v);
            break;
        default:
            throw new SnmpDecodingException("Unknown ASN type:" + unsignedByte(tag));

        }
        return v;
    }
    
    private static int unsignedByte(byte b)
    {
        // Maps -128..-1 onto 128..255, e.g. (byte)0xC8, which is -56, becomes 200.
        return b < 0 ? 256 + b: b;
    }
    
    private static long unsignedLong(byte b)
    {
        return b < 0 ? 256 + b: b;
    }
    
    private final byte readByte() throws SnmpDecodingException
    {
        // Checks against the logical length, not the array size, so decoding stops at the end of
        // the message.
        if(offset<length)
        {
            return buffer[offset ++];
        }
        else
        {
            throw new SnmpDecodingException("Corrupted snmp message");
        }
    }

    public static int getSnmpVersion(byte[] packetData,int length) throws SnmpDecodingException 
    {
        // A separate stream is used, so no caller's offset moves; the outer header is skipped and
        // the first INTEGER, the version field, is returned.
        BerInputStream input = new BerInputStream(packetData, length);
        input.decodeTagLength();
        return input.decodeInt();
    }

}
