/*
 * Event carrying one accepted socket, with the TcpServer that accepted it as source.
 */
package com.dallelor.janoslib.net;

import java.net.Socket;
import java.util.EventObject;

public class TcpServerEvent extends EventObject
{
    private final Socket _socket;

    public TcpServerEvent(TcpServer source, Socket socket)
    {
        super(source);
        _socket = socket;
    }

    public Socket getSocket()
    {
        return _socket;
    }
}
