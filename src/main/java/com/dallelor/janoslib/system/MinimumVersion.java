/*
 * Checks the OS version against a dotted minimum and logs an error naming the component when it
 * falls short.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

public class MinimumVersion
{
    /**
     * Compares the OS version with minimum number by number, e.g. 1.0.10 is above 1.0.6.
     */
    public static boolean atLeast(String component, String minimum)
    {
        String version = JANOS.getOsVersion();
        String[] versionParts = version.split("\\.");
        String[] minimumParts = minimum.split("\\.");
        for (int i = 0; i < minimumParts.length; i++)
        {
            // A missing OS version part counts as 0, so 2.1 meets 2.1.0; parts past the minimum's
            // length are ignored.
            int part = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0;
            int minimumPart = Integer.parseInt(minimumParts[i]);
            // The first differing part decides.
            if (part != minimumPart)
            {
                if (part > minimumPart) return true;
                AppLog.error("The " + component + " needs OS version " + minimum + " or later, this is " + version);
                return false;
            }
        }
        return true;
    }
}
