/*
 * Answers a "get-config" websocket request with a "config-resp" JSON reply. The reply holds the
 * stored configuration, three flags telling whether any module from each AnalogPresetsMain device
 * array is currently connected, and the application version. It goes only to the requesting client
 * and carries the request's msgId.
 */
package com.dallelor.analogpresets.websockethandlers;

import com.dallelor.analogpresets.AnalogPresetsMain;
import com.dallelor.analogpresets.AssemblyInfo;
import com.dallelor.analogpresets.configuration.Config;
import com.dallelor.janoslib.externalio.ExternalModule;
import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageHandler;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Json;

public class GetConfigHandler extends WebsocketMessageHandler
{
  public GetConfigHandler(Object parent) {
    super(parent);
  }

  public String getMessage() {
    return "get-config";
  }

  public void handleMessage(WebsocketMessageEventObject eventObject) throws Exception
  {
    WebsocketServer websocketServer = eventObject.getWebsocketServer();
    WebsocketClientInformation clientInformation = eventObject.getClientInformation();
    int msgId = eventObject.getMsgId();

    try
    {
      Json resp = new Json();
      resp.put("Message", "config-resp");
      resp.put("Config", Config.getJson());

      Json devices = new Json();

      // Each flag is true when at least one module in the given array has an address that appears
      // in the JANOS connected-device list.
      devices.put("FourTwentyPresent", new Boolean(devicesExist(AnalogPresetsMain._feDevices)));
      devices.put("TenVoltPresent", new Boolean(devicesExist(AnalogPresetsMain._fdDevices)));
      devices.put("ThreeChannelLEDPresent", new Boolean(devicesExist(AnalogPresetsMain._f9Devices)));

      resp.put("Devices", devices);
      resp.put("Version", AssemblyInfo.getVersion());
      
      System.out.println("Send " + resp.toString());

      websocketServer.sendToWebsocket(clientInformation, resp, msgId);
    }
    catch(Exception ex) {
      // Any failure is printed and then replaced by a generic exception, so the caller does not
      // receive the original cause.
      ex.printStackTrace();
      throw new Exception("Error getting configuration");
    }

  }

  /**
   * Compares each non-null module address with every connected address and returns on the first
   * match. An empty array on either side, or an array holding only nulls, gives false. The
   * connected list is fetched from JANOS on every call, so the three flag lookups query it three
   * times.
   */
  private boolean devicesExist(ExternalModule[] deviceArray) throws IOException
  {
    //getting devices connected to JANOS
    long[] connectedDevices = JANOS.getExternalDeviceList();

    if(deviceArray.length > 0 && connectedDevices.length > 0) {
      for(int i = 0; i < deviceArray.length; i++) {
        ExternalModule module = deviceArray[i];

        if(null != module) {
          for(int i2 = 0; i2 < connectedDevices.length; i2++) {
            if(module.Address == connectedDevices[i2])
              return true;
          }
        }
      }
    }

      return false;
   }
}
