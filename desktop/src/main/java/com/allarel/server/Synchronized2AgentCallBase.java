/*
 * Lets a thread block until a matching reply arrives. waitForReturn registers a SyncCall under an
 * id and waits on it. returned, called later with the same id, stores the result, wakes the waiter
 * and unregisters the id. A reply whose id is not registered is only logged as lost. The shared
 * INSTANCE holds the registry used by both sides.
 */
package com.allarel.server;

import com.common.server.Dao;
import com.common.utils.SimpleIDGenerator;

import java.util.Hashtable;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Synchronized2AgentCallBase {
  static Log _logger = LogFactory.getLog(Synchronized2AgentCallBase.class);

  public static final Synchronized2AgentCallBase INSTANCE = new Synchronized2AgentCallBase();

  private Hashtable<String, SyncCall> _map = new Hashtable<String, SyncCall>();
  private SimpleIDGenerator _idGenerator = new SimpleIDGenerator();

  /**
   * Registration and preWait happen while holding call's monitor, so a returned() on another
   * thread blocks until wait releases that monitor and cannot notify too early. The timeout is in
   * milliseconds, and 0 waits without limit. postWait runs whether the thread was woken, timed out
   * or interrupted. On a timeout the id stays in the map.
   */
  public void waitForReturn(String id, SyncCall call, long timeout) {
    synchronized (call) {
      _logger.info("add blocking call: " + id);
      _map.put(id, call);
      call.preWait();
      try {
        System.out.println(Thread.currentThread().getName() + " blocked.............");
        call.wait(timeout);
        System.out.println(Thread.currentThread().getName() + " unlocked------------");
      } catch (InterruptedException e) {
        _logger.error("error", e);
      }
      call.postWait();
    }
  }

  public void returned(String id, Object result) {
    SyncCall call = _map.get(id);
    if (call != null) {
      synchronized (call) {
        call.notify(result);
        _map.remove(id);
        _logger.info("remove blocking call: " + id);
      }
    } else {
      _logger.info("lost call: " + id);
    }
  }

  public String generateID() {
    // Ids come from Dao.nextID, converted to a string.
    return Dao.nextID() + "";
  }
}
