/*
 * IoChannelEvent for a digital input channel, adding a Counter field.
 */
package com.lanlarex.janoslib.iolog;

public class DigitalInputChannelEvent extends IoChannelEvent
{
    public int Counter;
}
