/*
 * Stand-in for the IO device's runtime (not the device's code): the sensor port of the external
 * module bus. A frame sent to a selected module sets its block: the 16 bytes after the command byte.
 */
package com.dallelor.sensor;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Arrays;

public class SensorPort
{
    private long _selected;

    public static int getDeviceType(long address)
    {
        return (int)(address & 0xFF);
    }

    public void open()
    {
    }

    public void close()
    {
        _selected = 0;
    }

    public void reset()
    {
        _selected = 0;
    }

    public void select(long address)
    {
        _selected = address;
    }

    public void data(byte[] buffer, int offset, int length) throws IOException
    {
        // without a selected module the frame is a broadcast, which the stand-in has no use for
        if (0 != _selected && length >= 17)
            JANOS.writeDeviceBlock(_selected, Arrays.copyOfRange(buffer, offset + 1, offset + 17));
    }
}
