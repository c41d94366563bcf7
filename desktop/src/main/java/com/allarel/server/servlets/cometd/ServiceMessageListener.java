/*
 * Callback that DesktopService invokes with the data map of each register request it receives on
 * its service channel.
 */
package com.allarel.server.servlets.cometd;

public interface ServiceMessageListener {

    void onReceived(Object message);
}
