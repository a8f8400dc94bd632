/*
 * Event passed to WebsocketServerListener on connect and disconnect: the server is the source and
 * the client's information travels with it; message events extend it.
 */
package com.dallelor.janoslib.messaging.websocket;

import java.util.EventObject;

public class WebsocketConnectionEventObject extends EventObject
{
    private final WebsocketClientInformation _clientInformation;

    public WebsocketConnectionEventObject(WebsocketServer source, WebsocketClientInformation clientInformation)
    {
        super(source);
        _clientInformation = clientInformation;
    }

    public WebsocketClientInformation getClientInformation()
    {
        return _clientInformation;
    }
}
