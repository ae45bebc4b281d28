package com.fenbetix.protocol;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of listeners and hands each message to every one of them, in the order they were
 * added.
 */
public class ListenerManager
{
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public void addListener(Listener listener)
    {
        listeners.addIfAbsent(listener);
    }

    /**
     * Calls handleMsg(this, msg) on every listener, message by message.
     */
    public void notifyListeners(Msg[] msgs)
    {
        for (int i = 0; i < msgs.length; i++)
        {
            for (Object l : listeners)
            {
                ((Listener) l).handleMsg(this, msgs[i]);
            }
        }
    }
}
