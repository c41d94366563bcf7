/*
 * CometD service that relays agent messages: clients post actions to the service channel, and the
 * server republishes them on the broadcast channel, limited to chosen agent IDs. The constructor
 * stores itself in a static field, and the static methods use the most recently built instance. A
 * register action binds the agent ID to the session, notifies message listeners and attaches a
 * remove hook that notifies removal listeners and broadcasts clientRemoved.
 */
package com.allarel.server.servlets.cometd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.AbstractService;

public class DesktopService extends AbstractService {

    /**
     * Set by the constructor; the static methods dereference it and throw NullPointerException if
     * no instance has been built yet.
     */
    private static DesktopService _instance;
    public final static String BROADCAST_CHANNEL = "/agent/comet";
    public final static String SERVICE_CHANNEL = "/service/irdesktop/comet";
    private List<ServiceMessageListener> _messageListeners = new ArrayList<ServiceMessageListener>();
    private List<ClientRemovedListener> _removeListeners = new ArrayList<ClientRemovedListener>();

    public DesktopService(BayeuxServer bayeux) {
        super(bayeux, "irdesktop");
        _instance = this;
        System.out.println("To subscribe to channel...");
        // AbstractService invokes the named public method of this class whenever a message arrives
        // on the matching channel.
        addService(BROADCAST_CHANNEL, "onClientMessage");
        addService(SERVICE_CHANNEL, "onServiceMessage");
        addService(Channel.META_CONNECT, "onConnect");
        addService(Channel.META_HANDSHAKE, "onHandshake");
    }

    /**
     * If toSend is non-null, only agents whose ID it contains receive the message and notSend is
     * ignored; otherwise agents listed in notSend are skipped. Example: subscribers a1 and a2 with
     * toSend {a1} give a1 true and a2 false. It is synchronized so that concurrent calls cannot
     * interleave their flag changes on the shared sessions.
     */
    public static synchronized void sendMessage(Object msg, Set toSend, Set notSend) {
        ServerChannel channel = _instance.getBayeux().getChannel(BROADCAST_CHANNEL);
        Collection col = channel.getSubscribers();
        Iterator it = col.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof CometAgent) {
                CometAgent c = (CometAgent) obj;
                String id = c.getAgentID();
                if (id != null) {
                    if (toSend != null) {
                        c.setToDeliverMessage(toSend.contains(id));
                    } else if (notSend != null) {
                        c.setToDeliverMessage(!notSend.contains(id));
                    }
                } else {
                    // A session that has not registered an agent ID gets nothing, whatever the
                    // sets contain.
                    c.setToDeliverMessage(false);
                }
            }
        }
        // Published with the service's own session as the sender and "1" as the message id.
        channel.publish(_instance.getServerSession(), msg, "1");
        // Resets every flag so that later deliveries to these sessions are not blocked.
        for (Object obj : channel.getSubscribers()) {
            if (obj instanceof CometAgent) {
                ((CometAgent) obj).setToDeliverMessage(true);
            }
        }
    }

    /**
     * These handlers are bound in the constructor but are empty, so connect, handshake and
     * broadcast messages get no extra handling here.
     */
    public void onConnect(ServerSession session, ServerMessage message) {
    }

    public void onHandshake(ServerSession session, ServerMessage message) {
    }

    public void onClientMessage(ServerSession session, ServerMessage message) {
    }

    public void onServiceMessage(final ServerSession source, ServerMessage data) {
        System.out.println("source class:" + source.getClass().getName());
        System.out.println("source is ServerSessionImpl...Data class:" + data.getClass().getName());
        // Anything whose message object is not itself a Map is ignored.
        if (!(data instanceof Map)) {
            return;
        }
        // agentID, customerID, action and to must hold strings if present; any other type makes
        // these casts throw ClassCastException.
        final HashMap msg = (HashMap) data.getDataAsMap();
        final String agentID = (String) msg.get("agentID");
        final String customerID = (String) msg.get("customerID");
        String action = (String) msg.get("action");
        System.out.println("AgentID:" + agentID + "; Action:" + action + "; cid:" + customerID);
        // Binding the agent ID to the session is what lets sendMessage target this client later.
        if ("register".equals(action)) {
            if (source instanceof CometAgent) {
                CometAgent agent = (CometAgent) source;
                agent.setAgentID(agentID);
            }
            System.out.println("Action is register...");
            for (ServiceMessageListener listener : _messageListeners) {
                listener.onReceived(msg);
            }
            // IDs are captured at registration; registering the same session twice attaches two
            // hooks, and both fire.
            source.addListener(new ServerSession.RemoveListener() {
                public void removed(ServerSession serverSession, boolean timeout) {
                    System.out.println("Time is " + new Date() + "; " + agentID + " get off...........timeout:" + timeout);
                    for (ClientRemovedListener listener : _removeListeners) {
                        listener.onClientRemoved(agentID, customerID);
                    }
                    // Addressed to the departed agent's own ID, so any other session registered
                    // under that ID receives the clientRemoved notice.
                    HashMap<String, String> msg = new HashMap<String, String>();
                    msg.put("action", "clientRemoved");
                    msg.put("agentID", agentID);
                    HashSet<String> targets = new HashSet<String>();
                    targets.add(agentID);
                    sendMessage(msg, targets, null);
                }
            });

        } else if ("cmd".equals(action)) {
            // The whole request is forwarded to the one agent named in to; if to is missing, the
            // set holds null, which matches no agent ID, so no one receives it.
            String to = (String) msg.get("to");
            System.out.println("cmd from: " + msg.get("from"));
            System.out.println("cmd to: " + to);
            System.out.println(msg.get("from") + " cmd: " + msg.get("say"));
            HashSet<String> targets = new HashSet<String>();
            targets.add(to);
            sendMessage(msg, targets, null);
        } else if ("screenshot".equals(action)) {
            // Relayed to the agent named in to, in the same way as cmd.
            String to = (String) msg.get("to");
            System.out.println("screenshot from: " + msg.get("from"));
            System.out.println("screenshot to: " + to);
            System.out.println(msg.get("from") + " cmd: " + msg.get("say"));
            HashSet<String> targets = new HashSet<String>();
            targets.add(to);
            sendMessage(msg, targets, null);
        } else if ("chat".equals(action)) {
            // Chat messages reach only the agent named in to.
            String to = (String) msg.get("to");
            System.out.println("from: " + msg.get("from"));
            System.out.println("to: " + to);
            System.out.println(msg.get("from") + " says: " + msg.get("say"));
            HashSet<String> targets = new HashSet<String>();
            targets.add(to);
            sendMessage(msg, targets, null);
        } else if ("endChat".equals(action)) {
            // The end-of-chat notice goes only to the agent named in to.
            String to = (String) msg.get("to");
            System.out.println("from: " + msg.get("from"));
            System.out.println("to: " + to);
            HashSet<String> targets = new HashSet<String>();
            targets.add(to);
            sendMessage(msg, targets, null);
        }

    }

    /**
     * Adds to the current instance's list; listeners are called in the order they were added.
     */
    public synchronized static void addServiceMessageListener(ServiceMessageListener listener) {
        _instance._messageListeners.add(listener);
    }

    public synchronized static void addClientRemovedListener(ClientRemovedListener listener) {
        _instance._removeListeners.add(listener);
    }
}
