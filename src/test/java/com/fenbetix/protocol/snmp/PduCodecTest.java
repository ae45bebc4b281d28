package com.fenbetix.protocol.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** BER encoding and decoding of PDUs and v1 traps, and the decoder's error paths. */
class PduCodecTest {

    static SnmpVarBind vb(String oid, SnmpDataType value) {
        return new SnmpVarBind(new SnmpOID(oid), value);
    }

    static void assertSameVarBinds(VarBindContainer expected, VarBindContainer actual) {
        assertEquals(expected.getVarBindCount(), actual.getVarBindCount());
        for (int i = 0; i < expected.getVarBindCount(); i++) {
            SnmpVarBind e = expected.getVarBind(i), a = actual.getVarBind(i);
            assertEquals(e.getName(), a.getName());
            assertEquals(e.getValue().getClass(), a.getValue().getClass(), e.getName().toString());
            assertEquals(e.getValue().toString(), a.getValue().toString(), e.getName().toString());
        }
    }

    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    void pduRoundTripKeepsEveryValueType() throws Exception {
        SnmpVarBind[] vbs = {
            vb(".1.3.6.1.4.1.1.1", new SnmpInt(-129)),
            vb(".1.3.6.1.4.1.1.2", new SnmpInt(128)),
            vb(".1.3.6.1.4.1.1.3", new SnmpOctetString(String.join("", Collections.nCopies(50, "li\u0000\u00ff")))),
            vb(".1.3.6.1.4.1.1.4", new SnmpOID(".1.3.6.1.4.1.2021.16383.2097151.4294967295")),
            vb(".1.3.6.1.4.1.1.5", new SnmpIpAddress("192.168.200.1")),
            vb(".1.3.6.1.4.1.1.6", new SnmpCounter32(4294967295L)),
            vb(".1.3.6.1.4.1.1.7", new SnmpGauge32(2147483648L)),
            vb(".1.3.6.1.4.1.1.8", new SnmpTimeTicks(123456789L)),
            vb(".1.3.6.1.4.1.1.9", new SnmpCounter64(new BigInteger("18446744073709551615"))),
            vb(".1.3.6.1.4.1.1.10", new SnmpOpaque(new byte[] { (byte) 0x9f, 0x78, 4, 0, 0, 0, 0 })),
            vb(".1.3.6.1.4.1.1.11", new SnmpNull()),
        };
        SnmpPdu pdu = new SnmpPdu(-93, vbs, 31000);
        pdu.setErrorStatus(17);
        pdu.setErrorIndex(3);
        pdu.setCommunity("private");
        pdu.setVersion(1);

        byte[] bytes = SnmpPdu.encodePdu(pdu);
        assertTrue(bytes.length > 255, "one- and two-octet long-form lengths are exercised");
        SnmpPdu got = SnmpPdu.decodePdu(bytes, bytes.length);

        assertEquals(-93, got.getCommand());
        assertEquals(31000, got.getRequestID());
        assertEquals(17, got.getErrorStatus());
        assertEquals(3, got.getErrorIndex());
        assertEquals("private", got.getCommunity());
        assertEquals(1, got.getVersion());
        assertSameVarBinds(pdu, got);

        // a v2c Get of sysUpTime.0 comes out octet for octet as X.690 shortest form gives it
        SnmpPdu get = new SnmpPdu(-96, new SnmpVarBind[] { new SnmpVarBind(new SnmpOID("1.3.6.1.2.1.1.3.0")) }, 1);
        get.setVersion(1);
        get.setCommunity("public");
        assertArrayEquals(hex("3026 020101 0406 7075626c6963 a019 020101 020100 020100"
                + " 300e 300c 0608 2b06010201010300 0500"), SnmpPdu.encodePdu(get));
    }

    @Test
    void v1TrapDecodesBackWithItsFields() throws Exception {
        SnmpV1Trap trap = new SnmpV1Trap(new SnmpOID(".1.3.6.1.4.1.8072.4"),
                new SnmpIpAddress("10.1.2.3"), 6, 17, 3000000000L);
        trap.addVarBind(vb(".1.3.6.1.2.1.1.5.0", new SnmpOctetString("node")));
        trap.addVarBind(vb(".1.3.6.1.2.1.2.2.1.1.2", new SnmpInt(2)));

        PduEncoder encoder = new PduEncoder();
        encoder.encodeV1Trap(trap, "traps");
        BerInputStream in = new BerInputStream(encoder.getBytes(), encoder.getLength());
        SnmpV1Trap got = (SnmpV1Trap) in.decodePdu(false);

        assertEquals(-92, got.getType());
        assertEquals(trap.getEnterprise(), got.getEnterprise());
        assertEquals("10.1.2.3", got.getAgentAddress().toString());
        assertEquals(6, got.getGenericTrap());
        assertEquals(17, got.getSpecificTrap());
        assertEquals(3000000000L, got.getTimestamp());
        assertEquals("traps", got.community);
        assertSameVarBinds(trap, got);
    }

    @Test
    void malformedInputThrowsDecodingException() throws Exception {
        byte[] threeOctetLength = { 0x30, (byte) 0x83, 0, 0, 5, 2, 1, 0 };
        assertThrows(SnmpDecodingException.class,
                () -> new BerInputStream(threeOctetLength, threeOctetLength.length).decodePdu(false));

        SnmpPdu pdu = new SnmpPdu(-96, new SnmpVarBind[] { new SnmpVarBind(new SnmpOID(".1.3.6.1.2.1.1.1.0")) });
        byte[] bytes = SnmpPdu.encodePdu(pdu);
        byte[] cut = Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(SnmpDecodingException.class, () -> new BerInputStream(cut, cut.length).decodePdu(false));

        // the NULL value's tag, second to last, becomes the unassigned application tag 0x47
        bytes[bytes.length - 2] = 0x47;
        assertThrows(SnmpDecodingException.class, () -> SnmpPdu.decodePdu(bytes, bytes.length));

        // in a larger reused buffer, the last string's length is raised past the packet's end
        byte[] named = SnmpPdu.encodePdu(new SnmpPdu(-94, new SnmpVarBind[] { vb(".1.3.6.1.2.1.1.5.0", new SnmpOctetString("node")) }));
        named[named.length - 5] = 6;
        byte[] reused = Arrays.copyOf(named, 100);
        assertThrows(SnmpDecodingException.class, () -> SnmpPdu.decodePdu(reused, named.length));
    }
}
