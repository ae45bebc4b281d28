package com.fenbetix.util;

/**
 * Static logger writing to System.err. Levels: 0 debug, 1 info, 2 warn, 3 error; messages below
 * the current level (2, warn) are dropped.
 */
public final class Logger
{
    private static int level = 2;

    private Logger()
    {
    }

    public static int getLevelInt()
    {
        return level;
    }

    public static void debug(String msg)
    {
        log(0, "DEBUG", msg);
    }

    public static void info(String msg)
    {
        log(1, "INFO", msg);
    }

    public static void warn(String msg)
    {
        log(2, "WARN", msg);
    }

    public static void error(String msg)
    {
        log(3, "ERROR", msg);
    }

    public static void error(Throwable t)
    {
        log(3, "ERROR", String.valueOf(t));
        if (level == 0 && t != null)
            t.printStackTrace();
    }

    public static void hexDump(byte[] data)
    {
        hexDump(data, 0, data.length);
    }

    /**
     * Prints len octets from off, sixteen to a line, each line led by its offset.
     */
    public static void hexDump(byte[] data, int off, int len)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
        {
            if (i % 16 == 0)
                sb.append(i == 0 ? "" : "\n").append(String.format("%04x:", i));
            sb.append(String.format(" %02x", data[off + i] & 0xff));
        }
        System.err.println(sb);
    }

    private static void log(int msgLevel, String label, String msg)
    {
        if (msgLevel >= level)
            System.err.println("[" + label + "] " + msg);
    }
}
