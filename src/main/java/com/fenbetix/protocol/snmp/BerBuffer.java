package com.fenbetix.protocol.snmp;

/**
 * A BER byte buffer and the offset at which the next octet is read or written.
 */
abstract class BerBuffer
{
    byte[] buffer;

    int offset;

    void reset()
    {
        offset = 0;
    }
}
