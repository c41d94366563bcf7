/*
 * CometD servlet that plugs in ContinuationBayeux2 as its Bayeux server, so the sessions it serves
 * are CometAgent instances.
 */
package com.allarel.server.servlets.cometd;

import org.cometd.server.BayeuxServerImpl;
import org.cometd.server.CometdServlet;

public class ContinuationCometdServlet2 extends CometdServlet {

  @Override
  protected BayeuxServerImpl newBayeuxServer() {
    return new ContinuationBayeux2();
  }
}
