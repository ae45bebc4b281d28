package com.fenbetix.protocol;

/**
 * Receives the messages that a ListenerManager, or a walk of a session, hands on.
 */
public interface Listener
{
    /**
     * @param source the object that received or produced the message
     * @param msg the message
     */
    void handleMsg(Object source, Msg msg);
}
