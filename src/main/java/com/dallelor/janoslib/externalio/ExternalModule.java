/*
 * Base class for JANOS external I/O modules. It holds the 64-bit address with its 16-digit hex
 * form, the read and write timestamps and a raw data block, while subclasses read, stage and
 * commit device data. ModulesByAddress is one static table shared by every subclass, so all module
 * types cache their instances in the same map.
 */
package com.dallelor.janoslib.externalio;

import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.sensor.SensorPort;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Hashtable;

public abstract class ExternalModule
{
    protected static final SensorPort SENSOR_PORT = new SensorPort();
    protected static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("yyyy-MM-dd HH:mm:ss zzz");
    public final static String INTEG_PEN = "1.3.6.1.4.1.31976";

    public long Address;
    public String AddressString;
    public int TypeIndex;
    public String TypeString;
    public long LastReadTime;
    public long LastWriteTime;

    protected byte[] _dataBlock;

    protected static String[] _externalDevices;
    protected final static Hashtable<String, ExternalModule> ModulesByAddress = new Hashtable<String, ExternalModule>();

    // Parses the hex address stored in the registry for the given device entry
    protected static long getDeviceAddressForDeviceString(String deviceTypeIndex)
    {
        String addressString = JANOS.getRegistryString("Externals/DeviceOrder/" + deviceTypeIndex, "");
        // The registry string must be longer than eight characters. For "12345678ABCDEF01", the
        // high part 0x12345678 is shifted up 32 bits and the low part 0xABCDEF01 is added to it.
        int len = addressString.length();
        long address = Long.parseLong(addressString.substring(0, len - 8), 16); // high part: everything before the last 8 hex digits

        address <<= 32;
        address += Long.parseLong(addressString.substring(len - 8), 16);
        return address;
    }

    public ExternalModule(long address)
    {
        this.setAddress(address);
    }

    public ExternalModule(long address, int index)
    {
        this.setAddress(address);
        this.TypeIndex = index;
    }

    private void setAddress(long address)
    {
        this.Address = address;
        // Left-pads the hex with zeros and keeps the last 16 digits, so 0x1A becomes
        // "000000000000001A". Negative addresses already give 16 digits.
        this.AddressString = "0000000000000000" + Long.toHexString(address);
        this.AddressString = this.AddressString.substring(this.AddressString.length() - 16);
        this.AddressString = this.AddressString.toUpperCase();
    }

    public long getMinReadInterval()
    {
        return 0;
    }

    public abstract void read() throws Throwable;
    public abstract void commit() throws IOException;

    public byte[] getDataBlock()
    {
        return _dataBlock;
    }

    public abstract void printValues();

    public float scaleValue(int raw, double min, double max)
    {
        // Maps a raw reading of 0..65535 linearly onto min..max. For example, raw 32768 with a
        // -10..10 range gives about 0.00015.
        double percent = raw / 65535.0;
        return (float)((percent * (max - min)) + min);
    }

    public abstract Object get(String fieldName);
}
