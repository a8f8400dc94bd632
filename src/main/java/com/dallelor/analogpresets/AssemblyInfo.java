package com.dallelor.analogpresets;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase
{
    static
    {
        NAME = "AnalogPresets";
        VERSION = "2.3./*//*/394";
        BUILD_TIME = "build-time:09/27/21 14:28 EDT";
    }

    // the unique websocket app ID to use
    public static final int APP_ID = 5004;

    // default ports to listen on
    public static final int DEFAULT_TCP_PORT = 9700;
    public static final int DEFAULT_UDP_PORT = 9701;
}
