/*
 * Wraps one websocket connection; WebsocketServer attaches it to the connection at open and sends
 * replies through _connection.
 */
package com.dallelor.janoslib.messaging.websocket;

import org.java_websocket.WebSocket;

/**
 * One connected websocket client.
 */
public class WebsocketClientInformation
{
    final WebSocket _connection;

    WebsocketClientInformation(WebSocket connection)
    {
        _connection = connection;
    }

    /**
     * Remote host address and port joined by a colon.
     */
    public String getClientString()
    {
        return _connection.getRemoteSocketAddress().getAddress().getHostAddress() + ":" + _connection.getRemoteSocketAddress().getPort();
    }
}
