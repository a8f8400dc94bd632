package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

public class RegistryHelper
{
    /**
     * The registry value as a boolean, true or false in any case, else the default.
     */
    public static boolean getRegistryKey(String key, boolean defaultValue)
    {
        String value = JANOS.getRegistryString(key, "");
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }
}
