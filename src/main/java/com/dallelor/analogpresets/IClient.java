/*
 * Client of a text command: send carries replies, getSocketInfo names the caller.
 */
package com.dallelor.analogpresets;

public interface IClient
{
    void send(String message);
    String getSocketInfo();
}
