/*
 * Holds one static MemScheduler, created when the class loads and shared by every caller. start()
 * launches it. A SchedulerException is logged rather than thrown, so callers are not told about
 * the failure.
 */
package com.allarel.server;

import com.allarel.common.MemScheduler;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.quartz.SchedulerException;

public class ServerScheduler {
  static Log _logger = LogFactory.getLog(ServerScheduler.class);

  private static MemScheduler _memScheduler = new MemScheduler();

  public static void start() {
    try {
      _memScheduler.start();
    } catch (SchedulerException e) {
      _logger.error("Failed to start scheduler", e);
    }
  }

  public static MemScheduler getMemScheduler() {
    return _memScheduler;
  }

}
