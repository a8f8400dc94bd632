/*
 * Stand-in for the IO device's runtime (not the device's code): one IO log entry, the inputs or
 * the outputs that changed and their new states.
 */
package com.dallelor.system;

public class IoEvent
{
    public final long timestamp;
    public final boolean input;
    public final int mask;
    public final int states;

    public IoEvent(long timestamp, boolean input, int mask, int states)
    {
        this.timestamp = timestamp;
        this.input = input;
        this.mask = mask;
        this.states = states;
    }
}
