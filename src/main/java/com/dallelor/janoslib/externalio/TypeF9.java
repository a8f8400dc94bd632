/*
 * Drives a three-channel module through a 16-byte block. read decodes four unsigned 16-bit inputs,
 * while setChannels and fadeChannels stage per-channel levels and fade durations in a persistent
 * write buffer that commit sends to the device. Instances come either from getByIndex, which
 * caches them by registry address string, or from getDeviceArray, which builds new uncached ones.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class TypeF9 extends ExternalModule
{
    public int[] RawIn = new int[4];
    public double[] ValueIn = new double[4];

    /**
     * The buffer is kept between calls, so channels left out of a mask keep their last staged
     * level and duration until they are overwritten.
     */
    private final byte[] _writeBytes = new byte[16];

    /**
     * Index 0 reads the registry entry TypeF9_1. The first lookup for an address creates and
     * caches the module, later lookups return the cached instance, and a missing entry gives null.
     */
    public static TypeF9 getByIndex(int index)
    {
        String typeString = "TypeF9_" + (index + 1);
        String addressString = JANOS.getRegistryString("externals/deviceorder/" + typeString, null);
        if(null != addressString)
        {
            if(!ModulesByAddress.containsKey(addressString))
            {
                long address = HexUtils.parseHexAsLong(addressString);
                TypeF9 typef9 = new TypeF9(address);
                typef9.TypeIndex = index + 1;
                typef9.TypeString = typeString;

                ModulesByAddress.put(addressString, typef9);
            }
            return (TypeF9)ModulesByAddress.get(addressString);
        }
        else
            return null;
    }

    public TypeF9(long address)
    {
        super(address);
    }

    public static TypeF9[] getDeviceArray()
    {
        RegistryEnumerateModules registryEnumerateModules = new RegistryEnumerateModules("F9");
        String[] externalDeviceAddressStrings = registryEnumerateModules.getExternalDeviceAddressStrings();

        TypeF9[] deviceArray = new TypeF9[externalDeviceAddressStrings.length];

        // populate device array
        for(int i = 0; i < externalDeviceAddressStrings.length; i++)
        {
            String deviceString = externalDeviceAddressStrings[i];
            long deviceAddress = getDeviceAddressForDeviceString(deviceString);
            // These modules get no TypeIndex or TypeString and are not put in ModulesByAddress.
            deviceArray[i] = new TypeF9(deviceAddress);

            AppLog.vital(deviceString + " = " + deviceArray[i].AddressString);
        }

        return deviceArray;
    }

    protected static ExternalModule createModule(long deviceAddress)
    {
        return new TypeF9(deviceAddress);
    }

    public void read() throws IOException
    {
        byte[] readBytes = JANOS.readDeviceBlock(Address);

        if(readBytes.length != 16)
            throw new IOException("Unable to read " + AddressString);

        LastReadTime = System.currentTimeMillis();

        for(int i = 0; i < 4; i++)
        {
            // Masking turns the signed short into 0..65535. The four inputs come from byte offsets
            // 0, 2, 4 and 6.
            RawIn[i] = ArrayUtils.getShort(readBytes, i * 2) & 0xFFFF;
        }
    }

    public void setChannels(int channelMask, double percent)
    {
        // A zero mask is rejected here, although fadeChannels would accept it and change nothing.
        if(0 == channelMask)
            throw new RuntimeException("channelMask out of range");

        fadeChannels(channelMask, percent, 0);
    }

    public void fadeChannels(int channelMask, double percent, int duration)
    {
        if(channelMask > 0x07)
            throw new IllegalArgumentException("Channel must be a binary mask between 0x00 and 0x07");

        if(percent > 100.0)
            throw new IllegalArgumentException("Percent must be between 0 and 100");

        if(duration > 0xFFFE)
            throw new IllegalArgumentException("Fade duration must be between 0 and 65534");

        // Maps 0..100 percent onto 1..65535. For example, 50 percent gives 0.5 * 65534 + 1 =
        // 32768, which the short cast stores as the bit pattern 0x8000.
        double val = percent / 100.0;
        val *= 0xFFFE;
        val += 1.0;

        // Bit i of the mask selects channel i, whose level is written at byte offset i*2 (0, 2 or
        // 4).
        for(int i = 0; i < 3; i++)
        {
            if((((channelMask >> i) & 1) == 1))
                ArrayUtils.setShort(_writeBytes, i * 2, (short)val);
        }

        // Durations go at offsets 8, 10 and 12 and are stored plus one, so a duration of 0 is
        // written as 1.
        for(int i = 0; i < 3; i++)
        {
            if((((channelMask >> i) & 1) == 1))
                ArrayUtils.setShort(_writeBytes, i * 2 + 8, (short)(duration + 1));
        }

    }

    public void commit() throws IOException
    {
        JANOS.writeDeviceBlock(Address, _writeBytes);
    }

    public void printValues()
    {
    }

    public Object get(String fieldName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
