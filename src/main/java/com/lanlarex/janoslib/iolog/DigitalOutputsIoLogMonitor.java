/*
 * Supplies the IO log's output events and turns each into one DigitalOutputChannelEvent per
 * changed relay, sent to every channel listener; unlike inputs, no counter is read.
 */
package com.lanlarex.janoslib.iolog;

import com.dallelor.system.IoEvent;

/**
 * Hands the relay output events of the IO log to listeners; relay 1 is Channel 1.
 */
public class DigitalOutputsIoLogMonitor extends IoLogMonitor
{
    @Override
    protected IoEvent[] getIoEvents()
    {
        return _iolog.getOutputEvents();
    }

    @Override
    public void alertIoChannelListeners(IoEvent ioEvent)
    {
        // Sixteen mask bits: bit i set means relay i+1 changed, and its states bit is the new
        // state, e.g. bit 11 is Channel 12.
        for (int i = 0; i < 16; i++)
        {
            if (0 != (ioEvent.mask & (1 << i)))
            {
                DigitalOutputChannelEvent channelEvent = new DigitalOutputChannelEvent();
                channelEvent.Channel = i + 1;
                channelEvent.State = 0 != (ioEvent.states & (1 << i));
                channelEvent.TransitionTime = ioEvent.timestamp;

                for (IoChannelLogListener listener : _ioChannelLogEventListeners)
                {
                    listener.onIoChannelEvent(channelEvent);
                }
            }
        }
    }
}
