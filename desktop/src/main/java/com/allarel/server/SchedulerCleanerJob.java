/*
 * Deletes rows from task_agent_t whose create_time_c is more than thirty days before the current
 * time. It is a Runnable, so a scheduler or thread can invoke it through run(). Each run opens its
 * own connection and closes it with the statement in finally, and any failure is logged and
 * swallowed.
 */
package com.allarel.server;

import com.common.server.DBUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SchedulerCleanerJob implements Runnable, Serializable {

  static Log _logger = LogFactory.getLog(SchedulerCleanerJob.class);

  public void cleanTaskAgent() {
    Connection conn = null;
    PreparedStatement statement = null;
    try {
      conn = DBUtils.getConnection();
      String sql = "DELETE FROM task_agent_t WHERE create_time_c < ?";
      statement = conn.prepareStatement(sql);
      Calendar c = Calendar.getInstance();
      c.setTime(new Date());
      // The default Calendar is lenient, so subtracting 30 from an early day of the year rolls
      // back into the previous year: day 10 becomes day -20, which normalizes to a date in the
      // prior December.
      c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 30);
      System.out.println(">>>>>>>>>>>>>>>> c.getTime:" + c.getTime());
      statement.setTimestamp(1, new Timestamp(c.getTime().getTime()));
      statement.executeUpdate();
    } catch (Exception e) {
      _logger.error("error", e);
      return;
    } finally {
      DBUtils.close(conn, statement, null);
    }
  }

  public void run() {
    cleanTaskAgent();
  }

}
