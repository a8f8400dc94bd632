/*
 * start() runs run() on a daemon thread named after the server. run() binds the port and accepts
 * connections in a loop, passing each new socket to the listener inside a TcpServerEvent; from
 * then on the listener owns the socket.
 */
package com.dallelor.janoslib.net;

import com.dallelor.janoslib.io.AppLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on its port, on a thread of its name, and hands each socket to the listener.
 */
public class TcpServer implements Runnable
{
    private final String _name;
    private final int _port;
    private TcpServerListener _listener;

    public TcpServer(String name, int port)
    {
        _name = name;
        _port = port;
    }

    public void setTcpServerListener(TcpServerListener listener)
    {
        _listener = listener;
    }

    public void start()
    {
        Thread thd = new Thread(this, _name);
        thd.setDaemon(true);
        thd.start();
    }

    @Override
    public void run()
    {
        // The server socket is closed when an IOException ends the loop.
        try (ServerSocket serverSocket = new ServerSocket(_port))
        {
            AppLog.info(_name + " listening on port " + _port);
            while (true)
            {
                Socket socket = serverSocket.accept();
                // With no listener, each connection is closed at once.
                if (null != _listener)
                    _listener.clientConnected(new TcpServerEvent(this, socket));
                else
                    socket.close();
            }
        }
        catch (IOException ex)
        {
            AppLog.error(_name + " on port " + _port + " stopped", ex);
        }
    }
}
