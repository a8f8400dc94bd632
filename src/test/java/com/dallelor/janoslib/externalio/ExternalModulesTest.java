package com.dallelor.janoslib.externalio;

import com.dallelor.analogpresets.TestDevice;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExternalModulesTest
{
    @BeforeAll
    static void startDevice() throws Exception
    {
        TestDevice.start();
    }

    @Test
    void typeFDReadsScalesAndSetsOutputs() throws Exception
    {
        // Index 2 is the third FD module, FD_3. A second call returns the same instance, and index
        // 3 is past the three registered modules.
        TypeFD fd = TypeFD.getByIndex(2);
        assertSame(fd, TypeFD.getByIndex(2));
        assertEquals(TestDevice.FD_3, fd.Address);
        assertNull(TypeFD.getByIndex(3));

        String channel = "Externals/" + fd.AddressString + "/Aout";
        // A 0..10 range on both outputs makes 50% and 2.5 map to known raw words.
        JANOS.setRegistryString(channel + "0/Max", "10");
        JANOS.setRegistryString(channel + "1/Max", "10");
        JANOS.setRegistryString("Externals/TypeFD_3/UpdateRegistryWithValues", "true");

        fd.setChannelPercentage(0, 50);
        fd.setChannel(1, 1000);
        fd.commit();
        fd.read();
        // 50% of 65535 is 32767.5, stored as 32767; scaled by 10 that is about 4.9999, hence 5.0
        // within 0.001 and registry text starting with 4.99.
        assertEquals(32767, fd.RawOut[0]);
        // RAWOUT_2 names channel 1 and getScaledOutput(1) names channel 0, so these names count
        // from 1.
        assertEquals(1000, fd.get("RAWOUT_2"));
        assertEquals(5.0, fd.getScaledOutput(1), 0.001);
        assertEquals(-10.0, fd.getScaledInput(1), 0.001, "inputs default to -10..10");
        assertEquals("%", fd.get("unitsout"));
        assertTrue(JANOS.getRegistryString("Externals/TypeFD_3/$Out1", "").startsWith("4.99"));

        fd.fadeChannelVoltage(0, 2.5, 100);
        fd.fadeChannelPercentage(1, 100, 100);
        fd.commit();
        fd.read();
        assertEquals(16383, fd.RawOut[0], "2.5 of 0..10");
        // 100% is the full word, 65535.
        assertEquals(65535, fd.RawOut[1]);
        assertThrows(UnsupportedOperationException.class, () -> fd.get("nothing"));
    }

    @Test
    void typeF9SetsAndFadesChannels() throws Exception
    {
        // The third F9 module, at 00000000000301F9, whose block is 16 bytes.
        TypeF9 f9 = TypeF9.getByIndex(2);
        f9.setChannels(0x3, 50);
        f9.fadeChannels(0x4, 100, 500);
        f9.commit();
        f9.read();
        // Channels 0 and 1 at 50% read 32768 here, one more than the FD result for the same
        // percentage; channel 3 was never set.
        assertArrayEquals(new int[] {32768, 32768, 65535, 0}, f9.RawIn);
        // Bytes 12 and 13 of the block hold the big-endian word 0x01F5, which is 501.
        assertArrayEquals(new byte[] {0x01, (byte)0xF5}, java.util.Arrays.copyOfRange(JANOS.readDeviceBlock(f9.Address), 12, 14), "fade 500 + 1");

        // An empty channel mask is rejected.
        assertThrows(RuntimeException.class, () -> f9.setChannels(0, 50));
        assertThrows(IllegalArgumentException.class, () -> f9.fadeChannels(0x8, 50, 0));
        assertThrows(IllegalArgumentException.class, () -> f9.fadeChannels(0x1, 101, 0));
    }
}
