package com.fenbetix.util;

import java.text.ParseException;

/**
 * An error in a MIB file: the message names the file and the line; the error offset is the line.
 */
public class MibParseException extends ParseException
{
    public MibParseException(String file, int line, String msg)
    {
        super(file + ":" + line + ": " + msg, line);
    }
}
