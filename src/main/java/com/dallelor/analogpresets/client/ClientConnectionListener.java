/*
 * Callback through which a connection hands each received message, with its client, onward.
 */
package com.dallelor.analogpresets.client;

import com.dallelor.analogpresets.IClient;

public interface ClientConnectionListener
{
	public void processMessage(IClient client, String message);
}
