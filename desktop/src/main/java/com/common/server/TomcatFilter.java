/*
 * Redirects short customer URLs. The last path segment of the servlet path is the customer's URL
 * tail. It is looked up in a static cache of tails and customer ids, and the database is queried
 * on a miss. A known tail is redirected to the hosted helpdesk or to a relative helpdesk or index
 * page; an unknown tail gets a plain "Invalid URL." reply. Subclasses act as the filter and call
 * filter().
 */
package com.common.server;

import com.common.client.data.Customer;

import java.io.IOException;
import java.sql.Connection;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public abstract class TomcatFilter implements javax.servlet.Filter
{
    static Log _logger = LogFactory.getLog(TomcatFilter.class);
    /**
     * Tail to customer id, shared by all requests and only ever added to; tails with no customer
     * are not stored, so they query the database each time.
     */
    private static Hashtable<String, Long> _customers = new Hashtable<String, Long>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    protected static void filter(ServletRequest servletRequest, ServletResponse servletResponse, String firstServletPath)
            throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        String path = req.getServletPath();
        int lastSlash = path.lastIndexOf('/');
        // The character just before the last slash picks the target page, e.g. "/h/acme" gives c
        // 'h', tail "acme" and a redirect to "../helpdesk.html?cid=acme", while "/x/acme" goes to
        // "../index.html?c=acme".
        char c = path.charAt(lastSlash - 1);
        String urlTail = path.substring(lastSlash + 1);
        Connection conn = null;
        Customer customer = null;
        try
        {
            Long id = _customers.get(urlTail);
            if (id == null)
            {
                // A connection is opened only on a cache miss; the finally block passes it, or
                // null, to DBUtils.close.
                conn = DBUtils.getConnection();
                customer = CustomerDao.getInstance().getCustomerByUrlTail(
                        urlTail, conn);
                if (customer != null)
                {
                    id = customer.getId();
                    _customers.put(urlTail, id);
                }
            }
            if (id != null)
            {
                // a cached id leaves customer unloaded; the request's tail is used then
                String tail = customer != null ? customer.getUrlTail() : urlTail;
                // The hosted edition ignores the selector character and always sends the tail as
                // parameter c.
                if (CommonServlet.getConfig().isHostedEdition())
                    ((HttpServletResponse) servletResponse)
                            .sendRedirect("https://support.example/desktop/helpdesk.html?c="
                                    + tail);
                else
                {
                    ((HttpServletResponse) servletResponse)
                            .sendRedirect((c == 'h' ? "../helpdesk.html?cid="
                                    : "../index.html?c=") + tail);
                }
            }
            else
            {
                servletResponse.getWriter().println("Invalid URL.");
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so the caller's filter chain sees no exception.
            _logger.error("", e);
        }
        finally
        {
            DBUtils.close(conn, null, null);
        }
    }

    /**
     * @see Filter#destroy()
     */
    public void destroy()
    {
    }

}
