/*
 * Callback that DesktopService fires with the agent and customer IDs captured at registration when
 * that session is removed.
 */
package com.allarel.server.servlets.cometd;

public interface ClientRemovedListener {
    void onClientRemoved(String agentID, String customerID);
}
