/*
 * Public-field record of one channel change read by the listeners.
 */
package com.lanlarex.janoslib.iolog;

public class IoChannelEvent
{
    public int Channel;
    public long TransitionTime;
    public boolean State;
    public long UsageMeter;
}
