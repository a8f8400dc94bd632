/*
 * Stand-in for the IO device's runtime (not the device's code): big-endian words in byte arrays.
 */
package com.dallelor.system;

public class ArrayUtils
{
    public static short getShort(byte[] bytes, int offset)
    {
        return (short)(((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }

    public static void setShort(byte[] bytes, int offset, short value)
    {
        bytes[offset] = (byte)(value >> 8);
        bytes[offset + 1] = (byte)value;
    }

    public static short swapEndian(short value)
    {
        return Short.reverseBytes(value);
    }

    public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length)
    {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }
}
