package com.fenbetix.protocol.snmp;

/**
 * An RFC 2579 DateAndTime value: 8 octets (year in two, month, day, hour, minutes, seconds,
 * deci-seconds), or 11 with the direction and the hours and minutes from UTC.
 */
public class SnmpDateAndTime
{
    private final byte[] octets;

    public SnmpDateAndTime(byte[] octets)
    {
        this.octets = octets;
    }

    /**
     * The display form of the DISPLAY-HINT "2d-1d-1d,1d:1d:1d.1d,1a1d:1d", such as
     * "2026-12-17,23:26:46.0,+1:0"; empty when fewer than 8 octets are given.
     */
    public String toString()
    {
        byte[] b = octets;
        if (b.length < 8)
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append(((b[0] & 0xff) << 8) | (b[1] & 0xff)).append('-').append(b[2] & 0xff)
                .append('-').append(b[3] & 0xff).append(',').append(b[4] & 0xff).append(':')
                .append(b[5] & 0xff).append(':').append(b[6] & 0xff).append('.').append(b[7] & 0xff);
        if (b.length >= 11)
            sb.append(',').append((char) b[8]).append(b[9] & 0xff).append(':').append(b[10] & 0xff);
        return sb.toString();
    }
}
