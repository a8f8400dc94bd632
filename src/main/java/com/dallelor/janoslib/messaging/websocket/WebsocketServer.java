/*
 * Creating a WebsocketServer starts the library's server at once, and its callbacks run on the
 * library's threads. On open, each connection gets a WebsocketClientInformation as its attachment,
 * and every later event for that connection reuses it. A text frame is parsed as JSON, wrapped
 * with its MsgId and dispatched to the handler registered under its "Message" value; without one
 * it goes to every listener. Handlers and listeners live in Hashtables, so they can be added while
 * the server runs. Replies go out through sendToWebsocket, which stamps the MsgId into the JSON.
 */
package com.dallelor.janoslib.messaging.websocket;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.utils.ObjectUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Json;

/**
 * Serves websocket clients on PORT from the moment it is created. Each text frame is a JSON object:
 * its "Message" picks the handler, and its "MsgId" is echoed in the reply. Messages that no handler
 * takes go to the listeners.
 */
public class WebsocketServer
{
    public static final int PORT = 9702;

    /**
     * Keyed by each handler's getMessage(); a second handler with the same name replaces the
     * first.
     */
    private final Hashtable<String, WebsocketMessageHandler> _handlers = new Hashtable<>();
    /**
     * Keyed by application id; adding a listener under an id already present replaces the old one.
     */
    private final Hashtable<Integer, WebsocketServerListener> _listeners = new Hashtable<>();

    public WebsocketServer()
    {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(PORT))
        {
            @Override
            public void onOpen(WebSocket connection, ClientHandshake handshake)
            {
                connection.setAttachment(new WebsocketClientInformation(connection));
                for (WebsocketServerListener listener : _listeners.values())
                    listener.websocketClientConnected(new WebsocketConnectionEventObject(WebsocketServer.this, connection.getAttachment()));
            }

            @Override
            public void onClose(WebSocket connection, int code, String reason, boolean remote)
            {
                for (WebsocketServerListener listener : _listeners.values())
                    listener.websocketClientDisconnected(new WebsocketConnectionEventObject(WebsocketServer.this, connection.getAttachment()));
            }

            @Override
            public void onMessage(WebSocket connection, String text)
            {
                try
                {
                    Json json = new Json(text);
                    // MsgId falls back to 0 when it is missing or not a whole number.
                    WebsocketMessageEventObject eventObject = new WebsocketMessageEventObject(WebsocketServer.this,
                            connection.getAttachment(), json, ObjectUtils.getInt(json.get("MsgId"), 0));

                    // A frame without "Message" looks up the empty name.
                    WebsocketMessageHandler handler = getWebsocketMessageHandler(ObjectUtils.getString(json.get("Message"), ""));
                    if (null != handler)
                    {
                        handler.handleMessage(eventObject);
                    }
                    else
                    {
                        for (WebsocketServerListener listener : _listeners.values())
                            listener.websocketMessageReceived(eventObject);
                    }
                }
                catch (Exception ex)
                {
                    // Bad JSON and handler exceptions both end here, and the frame gets no reply.
                    AppLog.error("Error handling websocket message " + text, ex);
                }
            }

            @Override
            public void onError(WebSocket connection, Exception ex)
            {
                AppLog.error("Websocket server error", ex);
            }

            @Override
            public void onStart()
            {
                AppLog.info("Websocket server listening on port " + PORT);
            }
        };
        // Lets the port be bound again while an earlier socket on it is still closing.
        server.setReuseAddr(true);
        server.start();
    }

    public void addMessageListener(int appId, WebsocketServerListener listener)
    {
        _listeners.put(appId, listener);
    }

    public void addMessageHandler(WebsocketMessageHandler handler)
    {
        _handlers.put(handler.getMessage(), handler);
    }

    public WebsocketMessageHandler getWebsocketMessageHandler(String message)
    {
        return _handlers.get(message);
    }

    public void sendToWebsocket(WebsocketClientInformation clientInformation, Json json, int msgId)
    {
        // Writes MsgId into the caller's JSON, so a reply to MsgId 7 carries 7.
        json.put("MsgId", msgId);
        clientInformation._connection.send(json.toString());
    }
}
