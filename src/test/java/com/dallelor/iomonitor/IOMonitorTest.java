/*
 * Registers one IOMonitor listener before monitoring starts, then checks through the shared
 * CHANGES queue that input and output changes made through JANOS reach it with their changed mask
 * and states.
 */
package com.dallelor.iomonitor;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.LinkedBlockingQueue;

import static com.dallelor.analogpresets.TestDevice.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

class IOMonitorTest
{
    /**
     * What each call saw: "in" or "out", the changed mask, then the states.
     */
    private static final LinkedBlockingQueue<String> CHANGES = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startMonitoring()
    {
        IOMonitor.addListener(new IOChangeListener()
        {
            public void inputsChanged()
            {
                CHANGES.add("in " + IOMonitor.ChangedInputMask + " " + IOMonitor.InputStates);
            }

            public void outputsChanged()
            {
                // Only relay 16 is recorded, so changes to other relays do not alter the expected
                // text.
                CHANGES.add("out " + IOMonitor.ChangedOutputMask + " " + (IOMonitor.OutputStates & 0x8000));
            }
        });
        IOMonitor.startMonitoring();
    }

    private static void expect(String change) throws InterruptedException
    {
        // Uses contains rather than the head, since other entries may come before the expected
        // one; clearing then drops them all before the next step.
        waitFor(() -> CHANGES.contains(change), change);
        CHANGES.clear();
    }

    @Test
    void listenersGetTheChangedMasksAndStates() throws Exception
    {
        JANOS.setInputState(9, true);
        // Input 9 is bit 9, mask 512. The expected states are read after the change, so any other
        // inputs that are on are included.
        expect("in 512 " + JANOS.getInputStates());
        JANOS.setInputState(9, false);
        expect("in 512 " + JANOS.getInputStates());
        JANOS.setOutputStates(0x8000, 0x8000);
        expect("out 32768 32768");
        JANOS.setOutputStates(0, 0x8000);
        expect("out 32768 0");
    }

    @Test
    void aPulseBetweenPollsIsSeenByItsCounter() throws Exception
    {
        // JANOS methods lock JANOS.class, so holding that lock makes on and off a single step for
        // any other thread. The states read back unchanged, yet the test still expects a change
        // with mask 256 for input 8.
        synchronized (JANOS.class)
        {
            JANOS.setInputState(8, true);
            JANOS.setInputState(8, false);
        }
        expect("in 256 " + JANOS.getInputStates());
    }
}
