/*
 * Drives a module with four analog inputs and two analog outputs. read fetches a 12-byte block
 * holding four input words followed by two output words, and can mirror the scaled values into the
 * registry. The set and fade methods stage output levels and fade durations in an eight-byte
 * buffer that commit writes to the device. Per-channel scaling ranges come from registry Min and
 * Max keys under the module's address, and get exposes the same values by field name.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.system.RegistryHelper;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

public class TypeFD extends ExternalModule
{
    /**
     * For channel c, the level sits at byte 2c and the duration at 2c+4, so only channels 0 and 1
     * fit in the eight-byte buffer.
     */
    private final byte[] _outBytes = new byte[8];

    public int[] RawOut = new int[2];
    public int[] RawIn = new int[4];

    private DecimalFormat df = new DecimalFormat("0.000");

    /**
     * Caches the same way as the other module types: index 0 reads TypeFD_1, one module is created
     * per address string, and a missing registry entry returns null. Only modules returned from
     * here get a TypeString, which read needs before it mirrors values into the registry.
     */
    public static TypeFD getByIndex(int index)
    {
        String typeString = "TypeFD_" + (index + 1);
        String addressString = JANOS.getRegistryString("externals/deviceorder/" + typeString, null);
        if(null != addressString)
        {
            if(!ModulesByAddress.containsKey(addressString))
            {
                long address = HexUtils.parseHexAsLong(addressString);
                TypeFD typefd = new TypeFD(address);
                typefd.TypeIndex = index + 1;
                typefd.TypeString = typeString;

                ModulesByAddress.put(addressString, typefd);
            }
            return (TypeFD)ModulesByAddress.get(addressString);
        }
        else
            return null;
    }

    public TypeFD(long address)
    {
        super(address);
    }

    public static TypeFD[] getDeviceArray()
    {
        RegistryEnumerateModules registryEnumerateModules = new RegistryEnumerateModules("FD");
        String[] externalDeviceAddressStrings = registryEnumerateModules.getExternalDeviceAddressStrings();

        TypeFD[] deviceArray = new TypeFD[externalDeviceAddressStrings.length];

        // populate device array
        for(int i = 0; i < externalDeviceAddressStrings.length; i++)
        {
            String deviceString = externalDeviceAddressStrings[i];
            System.out.println("found: " + deviceString);
            // Modules built here are not cached and have no TypeString, so their read never
            // mirrors values into the registry.
            long deviceAddress = getDeviceAddressForDeviceString(deviceString);
            deviceArray[i] = new TypeFD(deviceAddress);
        }

        return deviceArray;
    }

    public void read()throws IOException
    {
        _dataBlock = JANOS.readDeviceBlock(Address);

        // Any length other than exactly 12 bytes counts as a failed read, and LastReadTime is left
        // unchanged.
        if(_dataBlock.length != 12)
            throw new IOException("Unable to read " + AddressString);

        LastReadTime = System.currentTimeMillis();

        for(int i = 0; i < 4; i++)
        {
            RawIn[i] = ArrayUtils.getShort(_dataBlock, i * 2) & 0xFFFF;
        }

        for(int i = 0; i < 2; i++)
        {
            // The output words come from offsets 8 and 10. They reflect what the device reports,
            // not what is staged in _outBytes.
            RawOut[i] = ArrayUtils.getShort(_dataBlock, i * 2 + 8) & 0xFFFF;
        }

        // Mirroring happens only when TypeString is set and the module's UpdateRegistryWithValues
        // key is true. The channel numbers in these keys start at 1.
        if(null != TypeString && RegistryHelper.getRegistryKey("Externals/" + TypeString + "/UpdateRegistryWithValues", false))
        {
            // Add data to registry
            JANOS.setRegistryString("Externals/" + TypeString + "/$In1", String.valueOf(getScaledInput(1)));
            JANOS.setRegistryString("Externals/" + TypeString + "/$In2", String.valueOf(getScaledInput(2)));
            JANOS.setRegistryString("Externals/" + TypeString + "/$In3", String.valueOf(getScaledInput(3)));
            JANOS.setRegistryString("Externals/" + TypeString + "/$In4", String.valueOf(getScaledInput(4)));

            JANOS.setRegistryString("Externals/" + TypeString + "/$Out1", String.valueOf(getScaledOutput(1)));
            JANOS.setRegistryString("Externals/" + TypeString + "/$Out2", String.valueOf(getScaledOutput(2)));

            JANOS.setRegistryString("Externals/" + TypeString + "/$LastReadTime", QUICK_DATE_FORMAT.format(System.currentTimeMillis()));
        }
    }

    public void setChannelPercentage(int channel, double percent)
    {
        // Negative percentages are ignored and leave the staged value untouched. 50 percent gives
        // (int)(65535 * 0.5) = 32767, and 100 percent gives 65535, stored as 0xFFFF after the
        // short cast. The duration word is set to 0.
        if(percent >= 0d)
        {
            int raw = (int)(65535.0 * (percent / 100.0));
            ArrayUtils.setShort(_outBytes, channel * 2, (short)raw);

            ArrayUtils.setShort(_outBytes, channel * 2 + 4, (short)0);

            System.out.println("set raw: " + raw);
        }
    }

    public void setChannelVoltage(int channel, double voltage)
    {
        // Min and Max come from the channel's Aout registry keys and default to 0 and 100. With
        // Min 0 and Max 10, a voltage of 2.5 gives 0.25, then 25 percent, then raw 16383.
        String channelBaseString = "Externals/" + AddressString + "/Aout" + channel;
        
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0.0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100.0);

        double targetDelta = voltage - min;
        double totalDelta = max - min;
        // When Min equals Max, the division is by zero and gives an infinite or NaN percentage.
        double percentage = targetDelta / totalDelta;

        setChannelPercentage(channel, percentage * 100);
    }

    public void setChannel(int channel, int value)
    {
        // Writes the raw value directly. Negative values are ignored, and values above 65535 keep
        // only their low 16 bits.
        if(value >= 0)
        {
            ArrayUtils.setShort(_outBytes, channel * 2, (short)value);

            ArrayUtils.setShort(_outBytes, channel * 2 + 4, (short)0);
        }
    }

    public void fadeChannelPercentage(int channel, double percent, int duration)
    {
        // Unlike setChannelPercentage, this makes no sign check and writes the duration as given,
        // also cut to 16 bits.
        int raw = (int)(65535.0 * (percent / 100.0));
        ArrayUtils.setShort(_outBytes, channel * 2, (short)raw);

        ArrayUtils.setShort(_outBytes, channel * 2 + 4, (short)duration);
    }

    public void fadeChannelVoltage(int channel, double voltage, int duration)
    {
        String channelBaseString = "Externals/" + AddressString + "/Aout" + channel;

        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0.0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100.0);

        double targetDelta = voltage - min;
        double totalDelta = max - min;
        double percentage = targetDelta / totalDelta;

        // Uses the same Min/Max mapping as setChannelVoltage, but computes the raw value here and
        // keeps the given duration instead of clearing it.
        int raw = (int)(65535.0 * percentage);
        ArrayUtils.setShort(_outBytes, channel * 2, (short)raw);

        ArrayUtils.setShort(_outBytes, channel * 2 + 4, (short)duration);
    }

    public double getScaledInput(int channel)
    {
        String channelBaseString = "Externals/" + AddressString + "/Ain" + channel;

        // Inputs default to a -10..10 range. The channel is 1-based here, so channel 1 reads
        // RawIn[0].
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", -10.0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 10.0);

        return scaleValue(RawIn[channel - 1], min, max);
    }

    /**
     * Scales the output word from the last read, not the staged value. The channel is 1-based.
     */
    public double getScaledOutput(int channel)
    {
        String channelBaseString = "Externals/" + AddressString + "/Aout" + channel;

        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0.0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100.0);

        return scaleValue(RawOut[channel - 1], min, max);
    }

    public void commit() throws IOException
    {
        JANOS.writeDeviceBlock(Address, _outBytes);
    }

    public void printValues()
    {
        System.out.println("Read " + AddressString + " @ " + new Date(LastReadTime));

        for(int i = 0; i < 4; i++)
        {
            System.out.println("In " + (i + 1) + ": " + RawIn[i] + "   " + getScaledInput(i + 1));
        }

        for(int i = 0; i < 2; i++)
        {
            System.out.println("Out " + (i + 1) + ": " + RawOut[i] + "   " + getScaledOutput(i + 1));
        }
    }

    public Object get(String fieldName) {
        int channel = 1;

        // A suffix after the first underscore selects a 1-based channel, so "scaledin_2" reads
        // input 2; without a suffix, channel 1 is used. Field names match case-insensitively.
        int underscorePos = fieldName.indexOf("_");
        if(-1 != underscorePos)
        {
            // A non-numeric suffix throws NumberFormatException. The raw and scaled fields index
            // the arrays with channel - 1, so inputs outside 1..4 or outputs outside 1..2 throw.
            channel = Integer.parseInt(fieldName.substring(underscorePos + 1));
            fieldName = fieldName.substring(0, underscorePos);
        }

        // Raw and scaled results are returned boxed as Integer and Double.
        if("rawin".equalsIgnoreCase(fieldName))
            return RawIn[channel - 1];

        if("scaledin".equalsIgnoreCase(fieldName))
            return getScaledInput(channel);

        if("descin".equalsIgnoreCase(fieldName))
        {
            // Descriptions and units come from lowercase registry keys under the module's hex
            // address. For inputs they default to "Channel n" and "v", and for outputs to "Channel
            // n" and "%".
            String registryKeyString = String.format("externals/%s/ain%d/desc", AddressString, channel);
            return JANOS.getRegistryString(registryKeyString, "Channel " + channel);
        }

        if("unitsin".equalsIgnoreCase(fieldName))
        {
            String registryKeyString = String.format("externals/%s/ain%d/units", AddressString, channel);
            return JANOS.getRegistryString(registryKeyString, "v");
        }

        if("rawout".equalsIgnoreCase(fieldName))
            return RawOut[channel - 1];

        if("scaledout".equalsIgnoreCase(fieldName))
            return getScaledOutput(channel);

        if("descout".equalsIgnoreCase(fieldName))
        {
            String registryKeyString = String.format("externals/%s/aout%d/desc", AddressString, channel);
            return JANOS.getRegistryString(registryKeyString, "Channel " + channel);
        }

        if("unitsout".equalsIgnoreCase(fieldName))
        {
            String registryKeyString = String.format("externals/%s/aout%d/units", AddressString, channel);
            return JANOS.getRegistryString(registryKeyString, "%");
        }

        // Any other field name is rejected with UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
