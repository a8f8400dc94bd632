/*
 * Static log facade: each level method adds its level name and passes through the synchronized
 * log(). That method creates one FileLog on first use, writes the entry there and prints the
 * timestamped line it returns. The file name is fixed by the first entry, so an entry written
 * before Application.init sets the assembly goes to temp/Application.log.
 */
package com.dallelor.janoslib.io;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application log: each entry, with its time and level, goes to standard output and to
 * temp/[app name].log.
 */
public class AppLog
{
    private static Logger _log;

    public static void info(String message)
    {
        log("INFO", message);
    }

    public static void warn(String message)
    {
        log("WARN", message);
    }

    public static void error(String message)
    {
        log("ERROR", message);
    }

    public static void error(String message, Throwable throwable)
    {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        log("ERROR", message + ": " + stackTrace);
    }

    public static void error(Throwable throwable)
    {
        // A throwable with no message is logged as "null" followed by its stack trace.
        error(String.valueOf(throwable.getMessage()), throwable);
    }

    public static void fatal(String message)
    {
        log("FATAL", message);
    }

    public static void vital(String message)
    {
        log("VITAL", message);
    }

    private static synchronized void log(String level, String message)
    {
        if (null == _log)
        {
            _log = FileLog.getLog(new LogOptions("temp/" + Application.getAppName() + ".log").setMaxFileSizeInKb(64));
        }
        System.out.println(_log.info(level + " " + message));
    }
}
