package com.lanlarex.janoslib.iolog;

import com.dallelor.system.IoEvent;

/**
 * Gets each IO log event a monitor takes, then one call when its batch is done.
 */
public interface IoLogListener
{
    void onIoEvent(IoEvent ioEvent);
    void onIoEventsProcessed();
}
