/*
 * Writes a periodic report of logged-in sessions to sessions.log and prunes the shared set. Each
 * run reads SessionCounter's set and returns early if it is empty. Otherwise it opens the writer
 * on first use, iterates a locked snapshot, and writes one line per session whose CUSTOMER_ID
 * resolves to a customer. Sessions with no id or no matching customer are removed from the shared
 * set after the loop. The writer stays open across runs and is flushed at the end of each report.
 */
package com.common.server;

import com.common.client.data.Customer;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TimerTask;

import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

class SessionTimerTask extends TimerTask
{
    static Log _logger = LogFactory.getLog(SessionCounter.class);
    /**
     * Opened once and reused by later runs; FileWriter without append truncates an existing
     * sessions.log when it is first opened.
     */
    static PrintWriter _writer = null;

    @Override
    public void run()
    {
        Set<HttpSession> sessions = SessionCounter.getActiveSessions();
        try
        {
            // An empty set writes nothing and, on the first runs, never opens the file.
            if (sessions.size() == 0)
                return;

            if (_writer == null)
                _writer = new PrintWriter(new FileWriter(
                        CommonServlet.getConfig().getServerHome()
                                + "/logs/sessions.log"));
            _writer.println("============================================================");
            _writer.println("Total: " + sessions.size() + "; Time: "
                    + new Date());
            // Removal is deferred until after the loop so the shared set is never changed during
            // the scan.
            ArrayList<HttpSession> obsoletSessions = new ArrayList<HttpSession>();
            // Iterating a synchronized set needs a lock on the set; the set is copied under that
            // lock and the copy is iterated.
            ArrayList<HttpSession> snapshot;
            synchronized (sessions)
            {
                snapshot = new ArrayList<HttpSession>(sessions);
            }
            for (HttpSession session : snapshot)
            {
                try
                {
                    Object obj = session.getAttribute("CUSTOMER_ID");
                    if (obj == null)
                    {
                        obsoletSessions.add(session);
                        continue;
                    }

                    // A non-numeric id throws here and the inner catch skips the session, which is
                    // then neither written nor removed.
                    long customerID = Long.parseLong(obj.toString());
                    Customer customer = DBUtils.getCustomer(customerID);
                    if (customer == null)
                    {
                        obsoletSessions.add(session);
                        continue;
                    }
                    // Concatenating with "" turns a missing attribute into "null", which counts as
                    // not local; for a loopback address the referer attribute is written in the IP
                    // field instead.
                    boolean notLocal = !"127.0.0.1".equals(""
                            + session.getAttribute("IP_ADDRESS"));
                    _writer.println("Customer: " + customer.getName() + "; User:" + session.getAttribute("USER_NAME")
                            + "; Created: " + new Date(session.getCreationTime())
                            + "; LastAccessed:" + new Date(session.getLastAccessedTime())
                            + (notLocal ? ("; IP: " + session.getAttribute("IP_ADDRESS")) : ("; IP: " + session.getAttribute("referer")))
                            + "; URL:" + session.getAttribute("REQUEST_URL"));
                }
                catch (Exception e)
                {
                    // Only this session's line is lost and the loop goes on.
                    _logger.error("Couldn't write session info");
                }
            }

            if (obsoletSessions.size() > 0)
            {
                for (HttpSession s : obsoletSessions)
                    sessions.remove(s);
            }

            _writer.println("************************************************************");
            _writer.println();
            _writer.println();
            _writer.flush();
        }
        catch (Exception e)
        {
            // If opening the file fails, _writer stays null and the next run tries again.
            _logger.error("error", e);
        }
    }
}
