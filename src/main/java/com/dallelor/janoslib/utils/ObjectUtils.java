package com.dallelor.janoslib.utils;

public class ObjectUtils
{
    /**
     * A number, or text that reads as a whole number, else the default.
     */
    public static int getInt(Object value, int defaultValue)
    {
        if (value instanceof Number) return ((Number)value).intValue();
        try
        {
            return Integer.parseInt(String.valueOf(value).trim());
        }
        catch (NumberFormatException ex)
        {
            return defaultValue;
        }
    }

    /**
     * The value as text; the default when there is none.
     */
    public static String getString(Object value, String defaultValue)
    {
        return null == value ? defaultValue : String.valueOf(value);
    }
}
