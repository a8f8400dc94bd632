/*
 * Message event: adds the parsed JSON frame and its MsgId, which a handler passes back to
 * sendToWebsocket so the reply carries the same id.
 */
package com.dallelor.janoslib.messaging.websocket;

import java.util.Json;

public class WebsocketMessageEventObject extends WebsocketConnectionEventObject
{
    private final Json _json;
    private final int _msgId;

    public WebsocketMessageEventObject(WebsocketServer source, WebsocketClientInformation clientInformation, Json json, int msgId)
    {
        super(source, clientInformation);
        _json = json;
        _msgId = msgId;
    }

    /**
     * The cast holds because the constructor only accepts a WebsocketServer as source.
     */
    public WebsocketServer getWebsocketServer()
    {
        return (WebsocketServer)getSource();
    }

    public Json getJson()
    {
        return _json;
    }

    public int getMsgId()
    {
        return _msgId;
    }
}
