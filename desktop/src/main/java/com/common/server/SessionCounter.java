/*
 * Keeps the live HTTP sessions in one static synchronized set: the container's create and destroy
 * events add and remove entries. A daemon timer, started when the class loads, passes that same
 * set to SessionTimerTask for periodic reporting.
 */
package com.common.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SessionCounter implements HttpSessionListener
{
    static Log _logger = LogFactory.getLog(SessionCounter.class);

    private static Set<HttpSession> _sessions = Collections.synchronizedSet(new HashSet<HttpSession>());

    private static Timer _timer = new Timer("ActiveSessions", true);

    static
    {
        // The task runs at once and then every 600,000 ms (ten minutes); a daemon timer does not
        // keep the JVM running.
        _timer.schedule(new SessionTimerTask(), 0, 10 * 60 * 1000);
    }

    public void sessionCreated(HttpSessionEvent se)
    {
        HttpSession s = se.getSession();
        if (s != null)
            _sessions.add(s);
    }

    public void sessionDestroyed(HttpSessionEvent se)
    {
        try
        {
            HttpSession session = se.getSession();
            if (session != null)
            {
                _sessions.remove(session);
            }
        }
        catch (Exception e)
        {
            _logger.error("SessionCounter.sessionDestroyed", e);
        }
    }

    /**
     * Returns the shared set itself, so any caller that iterates it must hold the set's lock.
     */
    public static Set<HttpSession> getActiveSessions()
    {
        return _sessions;
    }
}
