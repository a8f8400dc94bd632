/*
 * Handles the "execute-level" websocket message by reading the "LevelName" string from the request
 * JSON and asking the AnalogPresetsMain parent to trigger that level. The request is tagged with
 * the sending client's description, and no reply is sent.
 */
package com.dallelor.analogpresets.websockethandlers;

import com.dallelor.analogpresets.AnalogPresetsMain;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageHandler;

import java.util.Json;

public class ExecuteLevelHandler extends WebsocketMessageHandler {
  public ExecuteLevelHandler(Object parent) {
    super(parent);
  }

  public String getMessage() {
    return "execute-level";
  }

  public void handleMessage(WebsocketMessageEventObject eventObject) throws Exception {
    // The parent passed to the constructor must be an AnalogPresetsMain; otherwise this cast
    // throws before the try block and the exception leaves through the throws clause.
    AnalogPresetsMain parent = (AnalogPresetsMain) _parent;
    WebsocketClientInformation clientInformation = eventObject.getClientInformation();
    Json json = eventObject.getJson();

    try {
      String levelName = (String) json.get("LevelName");
      parent.triggerLevelByName(levelName, "Websocket: " + clientInformation.getClientString());
    }
    catch(Exception ex) {
      AppLog.error("Error saving part configuration");
    }
  }
}
