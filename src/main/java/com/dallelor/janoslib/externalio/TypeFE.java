package com.dallelor.janoslib.externalio;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

/**
 * 4-20 mA module with two outputs. Its 12-byte block holds four input words and then the two
 * output words; output commands are staged in _outBytes and sent only by commit().
 */
public class TypeFE extends ExternalModule
{
    /**
     * Words at offsets 0 and 2 hold the two output levels, and offsets 4 and 6 hold their fade
     * durations.
     */
    private final byte[] _outBytes = new byte[8];

    public int[] RawOut = new int[2];

    public TypeFE(long address)
    {
        super(address);
    }

    public static TypeFE[] getDeviceArray()
    {
        String[] externalDeviceAddressStrings = new RegistryEnumerateModules("FE").getExternalDeviceAddressStrings();

        TypeFE[] deviceArray = new TypeFE[externalDeviceAddressStrings.length];
        for(int i = 0; i < externalDeviceAddressStrings.length; i++)
        {
            deviceArray[i] = new TypeFE(getDeviceAddressForDeviceString(externalDeviceAddressStrings[i]));
        }

        return deviceArray;
    }

    public void read() throws IOException
    {
        _dataBlock = JANOS.readDeviceBlock(Address);

        if(_dataBlock.length != 12)
            throw new IOException("Unable to read " + AddressString);

        LastReadTime = System.currentTimeMillis();

        for(int i = 0; i < 2; i++)
        {
            RawOut[i] = ArrayUtils.getShort(_dataBlock, i * 2 + 8) & 0xFFFF;
        }
    }

    /**
     * channel is 0 or 1. Negative percent is ignored, and the level applies at once.
     */
    public void setChannelPercentage(int channel, double percent)
    {
        if(percent >= 0d)
        {
            ArrayUtils.setShort(_outBytes, channel * 2, (short)(int)(65535.0 * (percent / 100.0)));
            ArrayUtils.setShort(_outBytes, channel * 2 + 4, (short)0);
        }
    }

    public void commit() throws IOException
    {
        JANOS.writeDeviceBlock(Address, _outBytes);
    }

    public void printValues()
    {
    }

    public Object get(String fieldName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
