/*
 * Receives connection and unhandled-message events from WebsocketServer, called on the websocket
 * library's threads.
 */
package com.dallelor.janoslib.messaging.websocket;

public interface WebsocketServerListener
{
    void websocketClientConnected(WebsocketConnectionEventObject eventObject);
    void websocketClientDisconnected(WebsocketConnectionEventObject eventObject);

    /**
     * A message that no handler takes.
     */
    void websocketMessageReceived(WebsocketMessageEventObject eventObject);
}
