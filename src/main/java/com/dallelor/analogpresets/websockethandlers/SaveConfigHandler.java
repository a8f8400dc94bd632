/*
 * Handles "save-config" by taking the "Config" object from the request and storing it through
 * Config.saveConfig. It then runs the handler registered for "get-config" with the same event, so
 * the client receives the configuration as it is now stored.
 */
package com.dallelor.analogpresets.websockethandlers;

import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageHandler;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;

import java.util.Json;

public class SaveConfigHandler extends WebsocketMessageHandler {
  public SaveConfigHandler(Object parent) {
    super(parent);
  }

  public String getMessage() {
    return "save-config";
  }

  public void handleMessage(WebsocketMessageEventObject eventObject) throws Exception {
    WebsocketServer websocketServer = eventObject.getWebsocketServer();
    WebsocketClientInformation clientInformation = eventObject.getClientInformation();
    Json json = eventObject.getJson();

    AppLog.info(clientInformation.getClientString() + " saving label configuration");

    try {
      Json config = (Json) json.get("Config");
      Config.saveConfig(config);

      // Passing the same event keeps the same client and msgId, so the follow-up reply is
      // addressed like a direct get-config response.
      WebsocketMessageHandler handler = websocketServer.getWebsocketMessageHandler("get-config");
      handler.handleMessage(eventObject);
    }
    catch(Exception ex) {
      // Failures, including any from the follow-up reply, are logged and not rethrown, so on error
      // the client gets no reply.
      AppLog.error("Error saving part configuration", ex);
    }
  }
}
