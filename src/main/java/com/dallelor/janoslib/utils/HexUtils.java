package com.dallelor.janoslib.utils;

public class HexUtils
{
    /**
     * Parses up to 16 hex digits; an address with its top bit set gives a negative long.
     */
    public static long parseHexAsLong(String hex)
    {
        return Long.parseUnsignedLong(hex.trim(), 16);
    }
}
