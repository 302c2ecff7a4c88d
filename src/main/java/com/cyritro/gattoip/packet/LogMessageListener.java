/*
 * Callback that receives a batch of log message strings at once.
 */
package com.cyritro.gattoip.packet;

import java.util.ArrayList;

public interface LogMessageListener
{
	void onNewMessages(ArrayList<String> messages);
}
