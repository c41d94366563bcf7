/*
 * Base for the REST resources: it checks that the customer named in a request path is the customer
 * stored in the HTTP session and refuses any mismatch with 403. It also looks up the signed-in
 * user and builds XML helpers. Subclasses call getCID(cname) before touching customer data.
 */
package com.fentenia.server.api;

import com.common.client.data.Customer;
import com.common.server.CustomerDao;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.server.ServiceConstants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ResourceBase implements Serializable, ServiceConstants
{
    static Log _logger = LogFactory.getLog(ResourceBase.class);

    /**
     * JAX-RS fills these in from the current request; every session lookup below reads req.
     */
    @Context UriInfo ui;
    @Context HttpServletRequest req;
    @Context HttpServletResponse rsp;

    /**
     * SimpleDateFormat is not thread-safe, and getDateFormat hands out this same object each time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    protected long getCID(String cname)
    {
        try
        {
            // The name default maps to customer 0, which still passes only if the session's
            // customer is 0.
            if ("default".equals(cname))
                return sessionCID(0L);

            final Customer customer = CustomerDao.getInstance().getCustomerByUrlTail(cname);
            if (customer == null)
                return sessionCID(-1);
            return sessionCID(customer.getId());
        }
        catch (SQLException e)
        {
            // Lookup failures are logged and fall through to the -1 refusal below, so they surface
            // as 403.
            _logger.error("", e);
        }
        catch (NamingException e)
        {
            _logger.error("", e);
        }

        return sessionCID(-1);
    }

    /** The path's customer when it is the signed-in session's customer; another one is refused. */
    private long sessionCID(long cid)
    {
        // The -1 test matters because getCID() also returns -1 when the session has no customer;
        // without it, an unknown name would match and pass.
        if (cid == -1 || cid != getCID())
            throw new WebApplicationException(HttpServletResponse.SC_FORBIDDEN);
        return cid;
    }

    private long getCID()
    {
        HttpSession session = req.getSession(false);
        Object value = session.getAttribute("CUSTOMER_ID");
        if (value != null)
            return (Long)value;
        return -1;
    }

    protected User getUser()
    {
        String username = (String) req.getSession(false).getAttribute("USER_NAME");
        return DaoManager.getInstance().getUserDao(getCID()).getUser(username);
    }

    protected XStream createXStream()
    {
        final XStream xStream = new XStream(new DomDriver("UTF-8"));
        xStream.autodetectAnnotations(true);
        // NO_REFERENCES writes a repeated object in full each time instead of as a reference to
        // its first occurrence.
        xStream.setMode(XStream.NO_REFERENCES);
        return xStream;
    }

    protected Document parseXml(String xml) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        try
        {
            // reject DOCTYPE declarations so external entities are never resolved
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (SAXException e)
        {
            // The exception is wrapped so callers deal with a single checked exception type.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }

    protected SimpleDateFormat getDateFormat()
    {
        return dateFormat;
    }
}
