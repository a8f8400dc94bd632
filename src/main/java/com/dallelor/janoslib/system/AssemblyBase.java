package com.dallelor.janoslib.system;

/**
 * Name, version and build time of an application; a subclass sets them in its static block.
 */
public abstract class AssemblyBase
{
    protected static String NAME;
    protected static String VERSION;
    protected static String BUILD_TIME;

    public static String getName()
    {
        return NAME;
    }

    /**
     * The version without its '+', '/' and '*' characters, as JanosLib.getVersion.
     */
    public static String getVersion()
    {
        return VERSION.replaceAll("[+/*]", "");
    }

    /**
     * The build time after its label, everything past the first colon, as JanosLib.getBuildTime.
     */
    public static String getBuildTime()
    {
        return BUILD_TIME.substring(BUILD_TIME.indexOf(":") + 1);
    }
}
