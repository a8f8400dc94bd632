/*
 * Stand-in for the IO device's runtime (not the device's code): a view of the IO log that
 * refresh(since) fills with the events newer than since, handed newest first.
 */
package com.dallelor.system;

import java.util.ArrayList;

public class Iolog
{
    private final ArrayList<IoEvent> _inputEvents = new ArrayList<>();
    private final ArrayList<IoEvent> _outputEvents = new ArrayList<>();

    public void refresh(long since)
    {
        _inputEvents.clear();
        _outputEvents.clear();
        synchronized (JANOS.class)
        {
            for (int i = JANOS.IO_LOG.size() - 1; i >= 0; i--)
            {
                IoEvent ioEvent = JANOS.IO_LOG.get(i);
                if (ioEvent.timestamp <= since) break;
                (ioEvent.input ? _inputEvents : _outputEvents).add(ioEvent);
            }
        }
    }

    public IoEvent[] getInputEvents()
    {
        return _inputEvents.toArray(new IoEvent[0]);
    }

    public IoEvent[] getOutputEvents()
    {
        return _outputEvents.toArray(new IoEvent[0]);
    }
}
