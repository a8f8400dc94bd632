package com.dallelor.janoslib.messaging.websocket;

/**
 * Handles the websocket messages whose "Message" is getMessage().
 */
public abstract class WebsocketMessageHandler
{
    protected Object _parent;

    public WebsocketMessageHandler(Object parent)
    {
        _parent = parent;
    }

    public abstract String getMessage();

    public abstract void handleMessage(WebsocketMessageEventObject eventObject) throws Exception;
}
