package com.fenbetix.protocol;

import java.io.IOException;

/**
 * Thrown when no reply arrives within the timeout, after every retry.
 */
public class TimeoutException extends IOException
{
    public TimeoutException(String message)
    {
        super(message);
    }
}
