package com.fenbetix.protocol;

/**
 * Marker for a message handed to listeners, such as a response PDU or a received trap.
 */
public interface Msg
{
}
