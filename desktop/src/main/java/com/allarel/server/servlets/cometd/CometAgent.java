/*
 * Server session that ContinuationBayeux2 creates for each client, holding the agent ID set on
 * registration and a delivery flag. While the flag is false, doDeliver silently drops messages.
 * DesktopService.sendMessage sets the flag per subscriber before a publish and resets it
 * afterwards, which is how one broadcast reaches only chosen agents.
 */
package com.allarel.server.servlets.cometd;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.ServerSessionImpl;

public class CometAgent extends ServerSessionImpl {

    private String _agentID;
    private boolean _toDeliverMessage = true;

    protected CometAgent(BayeuxServerImpl bayeux) {
        super(bayeux);
        // Idle timeout of 45000 ms, that is 45 seconds, applied to every agent session.
        setTimeout(45000);
    }

    @Override
    protected void doDeliver(ServerSession from, ServerMessage.Mutable mutable) {
        // The message is discarded rather than queued, so a skipped agent never receives it later.
        if (!_toDeliverMessage) {
            return;
        }
        super.doDeliver(from, mutable);
    }

    public String getAgentID() {
        return _agentID;
    }

    public void setAgentID(String agentID) {
        this._agentID = agentID;
    }

    /**
     * @return the toDeliverMessage
     */
    public boolean isToDeliverMessage() {
        return _toDeliverMessage;
    }

    /**
     * @param toDeliverMessage the toDeliverMessage to set
     */
    public void setToDeliverMessage(boolean toDeliverMessage) {
        this._toDeliverMessage = toDeliverMessage;
    }
}
