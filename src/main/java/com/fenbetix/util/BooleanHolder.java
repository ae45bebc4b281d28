package com.fenbetix.util;

/**
 * A mutable boolean, for a method that hands a flag back to its caller.
 */
public class BooleanHolder
{
    private boolean value;

    public BooleanHolder(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
