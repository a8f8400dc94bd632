package com.dallelor.janoslib.externalio;

import com.dallelor.system.JANOS;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the modules of one type under Externals/DeviceOrder, named Type[code]_[index].
 */
public class RegistryEnumerateModules
{
    private final String _prefix;

    public RegistryEnumerateModules(String typeCode)
    {
        _prefix = "Type" + typeCode + "_";
    }

    /**
     * The registry entry names of this type in index order, e.g. "TypeF9_1", "TypeF9_2".
     */
    public String[] getExternalDeviceAddressStrings()
    {
        return Arrays.stream(JANOS.getRegistryList("Externals/DeviceOrder"))
                .filter(name -> name.regionMatches(true, 0, _prefix, 0, _prefix.length()) && name.substring(_prefix.length()).matches("\\d+"))
                .sorted(Comparator.comparingInt(name -> Integer.parseInt(name.substring(_prefix.length()))))
                .toArray(String[]::new);
    }
}
