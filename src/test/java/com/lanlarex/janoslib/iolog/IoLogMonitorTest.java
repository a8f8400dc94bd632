/*
 * Runs a DigitalInputsIoLogMonitor and a DigitalOutputsIoLogMonitor with one shared set of
 * listeners. It then changes an input and a relay through JANOS and checks the IoEvent, the
 * per-channel event and the processed calls that each change produces. Events come from the JANOS
 * IO log, whose timestamps strictly increase. The static last-event getters are checked against
 * the masks of those changes.
 */
package com.lanlarex.janoslib.iolog;

import com.dallelor.analogpresets.TestDevice;
import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;

import static com.dallelor.analogpresets.TestDevice.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class IoLogMonitorTest
{
    private final LinkedBlockingQueue<IoEvent> _events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<IoChannelEvent> _channelEvents = new LinkedBlockingQueue<>();
    /**
     * Written from the monitors' threads and read by waitFor, hence volatile.
     */
    private volatile int _processed;

    private void start(IoLogMonitor monitor)
    {
        monitor.addIoLogEventListener(new IoLogListener()
        {
            public void onIoEvent(IoEvent ioEvent)
            {
                _events.add(ioEvent);
            }

            public void onIoEventsProcessed()
            {
                _processed++;
            }
        });
        monitor.addIoChannelLogEventListener(_channelEvents::add);
        monitor.start();
    }

    @Test
    void listenersGetEachIoEventAndTheLastEvents() throws Exception
    {
        TestDevice.start();
        start(new DigitalInputsIoLogMonitor());
        start(new DigitalOutputsIoLogMonitor());
        waitFor(() -> _processed >= 2, "a processed call from each monitor at its start");

        JANOS.setInputState(11, true);
        // Input 11 is mask 0x800. The states are read at check time, so the match waits for the
        // event that carries the current states.
        waitFor(() -> _events.stream().anyMatch(e -> e.input && e.mask == 0x800 && e.states == JANOS.getInputStates()), "the input event");
        IoEvent input = IoLogMonitor.getLastInputEvent();
        assertEquals(0x800, input.mask);
        // Channel events number from 1: input index 11 is DIN12, and its counter must match the
        // JANOS counter at the time of the check.
        waitFor(() -> _channelEvents.stream().anyMatch(e -> e instanceof DigitalInputChannelEvent && e.Channel == 12 && e.State
                && ((DigitalInputChannelEvent)e).Counter == JANOS.getInputCounter(11)), "DIN12 turned on");

        // The snapshot makes the wait below require a processed call after the relay change.
        int processed = _processed;
        // Bit 14, mask 0x4000, is relay 15.
        JANOS.setOutputStates(0x4000, 0x4000);
        waitFor(() -> _channelEvents.stream().anyMatch(e -> e instanceof DigitalOutputChannelEvent && e.Channel == 15 && e.State), "ROUT15 closed");
        waitFor(() -> _processed > processed, "the batch is processed");
        IoEvent output = IoLogMonitor.getLastOutputEvent();
        assertFalse(output.input);
        assertEquals(0x4000, output.mask);
        // The newest event overall must be this same output event object.
        assertSame(output, IoLogMonitor.getLastIoEvent());
        // Opens relay 15 again.
        JANOS.setOutputStates(0, 0x4000);
    }
}
