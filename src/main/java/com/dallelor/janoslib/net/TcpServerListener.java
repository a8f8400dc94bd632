/*
 * Called on the accepting thread, so the next accept waits until clientConnected returns.
 */
package com.dallelor.janoslib.net;

public interface TcpServerListener
{
    void clientConnected(TcpServerEvent evt);
}
