/*
 * Stand-in for the IO device's runtime (not the device's code): a registry kept in registry.txt in
 * the run folder, 12 digital inputs, 16 relay outputs with an IO log, and the external module bus
 * as the registry lists it under Externals/DeviceOrder.
 */
package com.dallelor.system;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public class JANOS
{
    public static final File REGISTRY_FILE = new File("registry.txt");
    private static final String OS_VERSION = "2.4.1";
    private static final long START = System.currentTimeMillis();

    private static TreeMap<String, String> _registry;

    private static int _inputStates;
    private static int _outputStates;
    private static final int[] _inputCounters = new int[12];
    private static long _ioSignature;
    private static long _lastTimestamp;
    static final ArrayList<IoEvent> IO_LOG = new ArrayList<>();

    private static final Map<Long, byte[]> _deviceBlocks = new TreeMap<>();

    /**
     * The action the application watchdog was armed with; null until it is armed.
     */
    public static Integer ApplicationWatchdogAction;

    public static long uptimeMillis()
    {
        return System.currentTimeMillis() - START;
    }

    public static String getOsVersion()
    {
        return OS_VERSION;
    }

    public static void enableApplicationWatchdog(int action)
    {
        ApplicationWatchdogAction = action;
    }

    public static int execute(String command, String input, String output, String error, String directory, boolean wait)
    {
        System.out.println("execute: " + command);
        return 0;
    }

    // registry: keys compare ignoring case

    private static synchronized TreeMap<String, String> registry()
    {
        if (null == _registry)
        {
            _registry = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try
            {
                if (REGISTRY_FILE.exists())
                {
                    for (String line : Files.readAllLines(REGISTRY_FILE.toPath()))
                    {
                        int equalsPos = line.indexOf('=');
                        if (equalsPos > 0)
                            _registry.put(line.substring(0, equalsPos).trim(), line.substring(equalsPos + 1).trim());
                    }
                }
            }
            catch (IOException ex)
            {
                throw new RuntimeException("Unable to read " + REGISTRY_FILE, ex);
            }
        }
        return _registry;
    }

    public static synchronized String getRegistryString(String key, String defaultValue)
    {
        String value = registry().get(key);
        return null == value ? defaultValue : value;
    }

    public static double getRegistryDouble(String key, double defaultValue)
    {
        try
        {
            return Double.parseDouble(getRegistryString(key, ""));
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }

    /**
     * An empty value removes the key. The registry file is written on each change.
     */
    public static synchronized void setRegistryString(String key, String value)
    {
        if (null == value || value.isEmpty())
            registry().remove(key);
        else
            registry().put(key, value);

        try (PrintWriter writer = new PrintWriter(REGISTRY_FILE))
        {
            for (Map.Entry<String, String> entry : _registry.entrySet())
                writer.println(entry.getKey() + " = " + entry.getValue());
        }
        catch (IOException ex)
        {
            throw new RuntimeException("Unable to write " + REGISTRY_FILE, ex);
        }
    }

    /**
     * The entries directly under path: a key by its name, a folder by its name and "/".
     */
    public static synchronized String[] getRegistryList(String path)
    {
        String prefix = path.endsWith("/") ? path : path + "/";
        LinkedHashSet<String> entries = new LinkedHashSet<>();
        for (String key : registry().keySet())
        {
            if (key.regionMatches(true, 0, prefix, 0, prefix.length()))
            {
                String rest = key.substring(prefix.length());
                int slashPos = rest.indexOf('/');
                entries.add(-1 == slashPos ? rest : rest.substring(0, slashPos + 1));
            }
        }
        return entries.toArray(new String[0]);
    }

    // digital IO: each change is logged and changes the IO signature

    public static synchronized int getInputStates()
    {
        return _inputStates;
    }

    public static synchronized int getOutputStates()
    {
        return _outputStates;
    }

    public static synchronized int getInputCounter(int input)
    {
        return _inputCounters[input];
    }

    public static synchronized void setInputCounter(int input, int value)
    {
        _inputCounters[input] = value;
    }

    public static synchronized long getIoSignature()
    {
        return _ioSignature;
    }

    /**
     * Changes digital input 0-11 as its wiring would; the counter counts each turn-on.
     */
    public static synchronized void setInputState(int input, boolean state)
    {
        int states = state ? _inputStates | (1 << input) : _inputStates & ~(1 << input);
        if (states != _inputStates)
        {
            if (state) _inputCounters[input]++;
            _inputStates = states;
            log(true, 1 << input, states);
        }
    }

    public static synchronized void setOutputStates(int states, int mask)
    {
        mask &= 0xFFFF;
        int newStates = (_outputStates & ~mask) | (states & mask);
        int changed = newStates ^ _outputStates;
        if (0 != changed)
        {
            _outputStates = newStates;
            log(false, changed, newStates);
        }
    }

    /**
     * Sets the masked outputs, then puts them back as they were after ms milliseconds.
     */
    public static synchronized void setOutputPulsed(int states, int mask, int ms)
    {
        final int previous = _outputStates;
        setOutputStates(states, mask);
        Thread thd = new Thread(() -> {
            try
            {
                Thread.sleep(ms);
            }
            catch (InterruptedException ex)
            {
                return;
            }
            setOutputStates(previous, mask);
        });
        thd.setDaemon(true);
        thd.start();
    }

    private static void log(boolean input, int mask, int states)
    {
        // timestamps never repeat, so "newer than" loses no event
        _lastTimestamp = Math.max(System.currentTimeMillis(), _lastTimestamp + 1);
        IO_LOG.add(new IoEvent(_lastTimestamp, input, mask, states));
        if (IO_LOG.size() > 1000) IO_LOG.remove(0);
        _ioSignature++;
    }

    // external module bus

    public static long[] getExternalDeviceList()
    {
        String[] names = getRegistryList("Externals/DeviceOrder");
        long[] addresses = new long[names.length];
        int count = 0;
        for (String name : names)
        {
            try
            {
                addresses[count] = Long.parseUnsignedLong(getRegistryString("Externals/DeviceOrder/" + name, ""), 16);
                count++;
            }
            catch (NumberFormatException ex)
            {
                // a folder or no address: not a module
            }
        }
        return Arrays.copyOf(addresses, count);
    }

    private static byte[] getDeviceBlock(long address) throws IOException
    {
        boolean onBus = false;
        for (long device : getExternalDeviceList())
            onBus |= device == address;
        if (!onBus)
            throw new IOException(Long.toHexString(address) + " is not on the bus");

        try
        {
            // a bus transaction takes a few milliseconds
            Thread.sleep(3);
        }
        catch (InterruptedException ex)
        {
            throw new IOException("interrupted", ex);
        }
        synchronized (_deviceBlocks)
        {
            return _deviceBlocks.computeIfAbsent(address, a -> new byte[(a & 0xFF) == 0xF9 ? 16 : 12]);
        }
    }

    public static byte[] readDeviceBlock(long address) throws IOException
    {
        byte[] block = getDeviceBlock(address);
        synchronized (block)
        {
            return block.clone();
        }
    }

    /**
     * 16 bytes replace an F9 block; 8 bytes set the two output level words of an FD or FE block.
     */
    public static void writeDeviceBlock(long address, byte[] data) throws IOException
    {
        byte[] block = getDeviceBlock(address);
        synchronized (block)
        {
            if (16 == data.length && 16 == block.length)
            {
                System.arraycopy(data, 0, block, 0, 16);
            }
            else if (8 == data.length && 12 == block.length)
            {
                System.arraycopy(data, 0, block, 8, 4);
            }
            else
            {
                throw new IOException("Unable to write " + data.length + " bytes to " + Long.toHexString(address));
            }
        }
    }
}
