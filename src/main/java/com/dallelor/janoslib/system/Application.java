/*
 * Static application context: init stores the assembly and logs the start. getAppName, used for
 * the log and lock file names, falls back to "Application" until then.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

public class Application
{
    private static AssemblyBase _assembly;

    public static void init(AssemblyBase assembly)
    {
        _assembly = assembly;
        // The assembly is stored first so this entry already uses the application's name.
        AppLog.info(getAppName() + " " + AssemblyBase.getVersion() + " started");
    }

    public static String getAppName()
    {
        return null == _assembly ? "Application" : AssemblyBase.getName();
    }

    /**
     * Arms the device's application watchdog; action is what the device does when it goes off.
     */
    public static void enableApplicationWatchdog(int action)
    {
        JANOS.enableApplicationWatchdog(action);
    }

    public static void sleepForever() throws InterruptedException
    {
        while (true)
        {
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
