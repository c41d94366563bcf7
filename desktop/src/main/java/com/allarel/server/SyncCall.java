/*
 * Holds a result passed from a notifying thread to a thread waiting on this object, with subclass
 * hooks before and after the wait.
 */
package com.allarel.server;

public abstract class SyncCall {
  private Object _result;

  public abstract void preWait();

  protected abstract void postWait(Object object);

  public void postWait() {
    postWait(_result);
  }

  public void notify(Object result) {
    _result = result;
    super.notifyAll();
  }

  public Object getResult() {
    return _result;
  }
}
