/*
 * Drives Jrmon.parseCommand with relay command strings against the shared test device, then checks
 * the relay bits and input counters that JANOS reports. Relay n maps to bit n-1 of the output
 * states, so relay 11 is 0x400. Both tests start from all relays open, and the rejection test
 * expects that state to stay untouched.
 */
package com.dallelor.analogpresets;

import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dallelor.analogpresets.TestDevice.relayClosed;
import static com.dallelor.analogpresets.TestDevice.waitFor;
import static org.junit.jupiter.api.Assertions.*;

class JrmonTest
{
    @BeforeAll
    static void startProgram() throws Exception
    {
        TestDevice.start();
    }

    @Test
    void relayCommands() throws Exception
    {
        assertTrue(Jrmon.parseCommand("o*"));
        assertEquals(0, JANOS.getOutputStates());

        // From all open, 0x401 is relay 1 (bit 0) plus relay 11 (bit 10).
        assertTrue(Jrmon.parseCommand("C1+3"));
        assertEquals(0x401, JANOS.getOutputStates(), "relay 1 and, a bank up, relay 11");
        // Toggling relays 1 and 2 from 0x401 clears bit 0 and sets bit 1, giving 0x402.
        assertTrue(Jrmon.parseCommand("t1t2"));
        assertEquals(0x402, JANOS.getOutputStates());
        // From 0x402: open 2 gives 0x400, close 3 gives 0x404, and open +3 clears relay 11,
        // leaving 0x4.
        assertTrue(Jrmon.parseCommand("o2c3o+3"));
        assertEquals(0x4, JANOS.getOutputStates(), "a mode holds until the next one");

        assertTrue(Jrmon.parseCommand("cp4=100"));
        assertTrue(relayClosed(4));
        // waitFor fails the test if relay 4 has not reopened within five seconds.
        waitFor(() -> !relayClosed(4), "the pulse ends");

        assertTrue(Jrmon.parseCommand("c*"));
        assertEquals(0xFFFF, JANOS.getOutputStates());
        assertTrue(Jrmon.parseCommand("s1+3=5"));
        assertEquals(0xFFFF, JANOS.getOutputStates(), "s leaves the relays as they are");
        // Counters are indexed from 0, so input 1 is counter 0 and input 11 is counter 10.
        assertEquals(5, JANOS.getInputCounter(0));
        assertEquals(5, JANOS.getInputCounter(10), "the counter of input 11");
        // relay 9 closing runs the level Chain: let it end before all open again
        Thread.sleep(200);
        assertTrue(Jrmon.parseCommand("o*"));
    }

    @Test
    void rejectedRelayCommandsChangeNothing() throws Exception
    {
        Jrmon.parseCommand("o*");
        assertFalse(Jrmon.parseCommand("1"), "no mode");
        assertFalse(Jrmon.parseCommand("t*"), "toggle all");
        assertFalse(Jrmon.parseCommand("c1=5"), "a value without p or s");
        assertFalse(Jrmon.parseCommand("s1"), "s without a value");
        assertFalse(Jrmon.parseCommand("cps1=5"), "p and s with a value");
        // An empty value after = throws rather than returning false.
        assertThrows(NumberFormatException.class, () -> Jrmon.parseCommand("c1="));
        assertEquals(0, JANOS.getOutputStates());
    }
}
