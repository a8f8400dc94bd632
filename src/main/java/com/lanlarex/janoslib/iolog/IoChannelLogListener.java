package com.lanlarex.janoslib.iolog;

/**
 * Gets one event for each channel that an IO log event changed.
 */
public interface IoChannelLogListener
{
    void onIoChannelEvent(IoChannelEvent ioChannelEvent);
}
