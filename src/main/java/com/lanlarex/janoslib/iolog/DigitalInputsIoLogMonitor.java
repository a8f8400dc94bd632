/*
 * Supplies the IO log's input events and turns each into one DigitalInputChannelEvent per changed
 * input, sent to every channel listener.
 */
package com.lanlarex.janoslib.iolog;

import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;

/**
 * Hands the digital input events of the IO log to listeners; input 1 is Channel 1.
 */
public class DigitalInputsIoLogMonitor extends IoLogMonitor
{
    @Override
    protected IoEvent[] getIoEvents()
    {
        return _iolog.getInputEvents();
    }

    @Override
    public void alertIoChannelListeners(IoEvent ioEvent)
    {
        // Bit i of mask marks input i+1 as changed, and bit i of states gives its new level; e.g.
        // mask and states 0b100 give Channel 3 true.
        for (int i = 0; i < 12; i++)
        {
            if (0 != (ioEvent.mask & (1 << i)))
            {
                DigitalInputChannelEvent channelEvent = new DigitalInputChannelEvent();
                channelEvent.Channel = i + 1;
                channelEvent.State = 0 != (ioEvent.states & (1 << i));
                channelEvent.TransitionTime = ioEvent.timestamp;
                // The counter is read when the event is handled, by its 0-based index.
                channelEvent.Counter = JANOS.getInputCounter(i);

                for (IoChannelLogListener listener : _ioChannelLogEventListeners)
                {
                    listener.onIoChannelEvent(channelEvent);
                }
            }
        }
    }
}
