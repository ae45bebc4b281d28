/*
 * Holds a version 1 trap's header fields beside the bindings kept by VarBindContainer. It writes
 * itself through the encoder's own Trap-PDU routine rather than as a tagged value. The copy
 * constructor duplicates the enterprise OID and the agent address, so a copy can be changed apart
 * from its source.
 */
package com.fenbetix.protocol.snmp;

/**
 * An SNMPv1 Trap-PDU (0xA4, RFC 1157): enterprise, agent address, generic and specific trap
 * numbers, a timestamp in hundredths of a second, and variable bindings.
 */
public class SnmpV1Trap extends VarBindContainer implements SnmpDataType
{
    SnmpOID enterprise = new SnmpOID();

    SnmpIpAddress agentAddress = new SnmpIpAddress();

    int genericTrap;

    int specificTrap;

    long timestamp;

    /** The community of a received trap. */
    String community;

    SnmpV1Trap()
    {
    }

    public SnmpV1Trap(SnmpOID enterprise, SnmpIpAddress agentAddress, int genericTrap,
            int specificTrap, long timestamp)
    {
        this.enterprise = enterprise;
        this.agentAddress = agentAddress;
        this.genericTrap = genericTrap;
        this.specificTrap = specificTrap;
        this.timestamp = timestamp;
    }

    SnmpV1Trap(SnmpV1Trap src)
    {
        super(src);
        enterprise = new SnmpOID(src.enterprise);
        agentAddress = (SnmpIpAddress) src.agentAddress.copy();
        genericTrap = src.genericTrap;
        specificTrap = src.specificTrap;
        timestamp = src.timestamp;
        // The community is an immutable String, so sharing it with the source is enough.
        community = src.community;
    }

    /**
     * Returns the stored OID itself, so an in-place append through it changes this trap.
     */
    public SnmpOID getEnterprise()
    {
        return enterprise;
    }

    public SnmpIpAddress getAgentAddress()
    {
        return agentAddress;
    }

    public int getGenericTrap()
    {
        return genericTrap;
    }

    public int getSpecificTrap()
    {
        return specificTrap;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getType()
    {
        // -92 is 0xA4 read as a signed byte.
        return -92;
    }

    public SnmpDataType copy()
    {
        return new SnmpV1Trap(this);
    }

    /** Writes the bare Trap-PDU. */
    public int encode(PduEncoder encoder) throws SnmpEncodingException
    {
        return encoder.encodeV1TrapPdu(this);
    }
}
