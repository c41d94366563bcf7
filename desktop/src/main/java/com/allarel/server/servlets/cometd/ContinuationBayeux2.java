/*
 * Bayeux server whose newServerSession factory returns CometAgent, so every client session can
 * carry an agent ID and a delivery flag.
 */
package com.allarel.server.servlets.cometd;

import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.ServerSessionImpl;

public class ContinuationBayeux2 extends BayeuxServerImpl {

  protected ServerSessionImpl newServerSession() {
    return new CometAgent(this);
  }
}
