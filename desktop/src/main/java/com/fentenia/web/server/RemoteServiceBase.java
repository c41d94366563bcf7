/*
 * Shared base for GWT RPC servlets that resolves the caller's user and customer id from the
 * current HTTP session, converts loosely typed property maps into string parameter maps, and
 * creates or removes hosted mailbox accounts. The session lookups read the thread-local request
 * that RemoteServiceServlet sets during each RPC call, so they only work while a request is being
 * served. Each lookup calls getSession(false), so no session is created as a side effect. When no
 * session exists, the lookups return null or -1.
 */
package com.fentenia.web.server;

import com.common.client.data.SMTPSettings;
import com.common.server.CommonServlet;
import com.common.server.ServerUtils;
import com.common.utils.ProcessUtils;
import com.extjs.gxt.ui.client.Style;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.fentenia.data.Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.util.SimpleEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class RemoteServiceBase extends RemoteServiceServlet implements
        ServiceConstants {
    /**
     * Static and package-visible, so subclasses such as ReportServiceImpl use this one logger to
     * record caught exceptions.
     */
    static Log _logger = LogFactory.getLog(EmailServiceImpl.class);

    /**
     * Fallback mail domain, used when the configuration has no "domain" property and always passed
     * to the delete script.
     */
    public static final String DEFAULT_DOMAIN_NAME = "mailhost.example";

    /**
     * The local starts as null, so this always delegates to getUserFromSession and can return
     * null.
     */
    protected User getUser() {
        User user = null;
        if (user == null) {
            return getUserFromSession();
        }
        return user;
    }

    /**
     * Looks up the user by the USER_NAME attribute in the user DAO for the USER_CUSTOMER_ID
     * attribute. Returns null when there is no session or no customer id; a missing name is passed
     * to getUser unchanged.
     */
    protected User getUserFromSession() {

        HttpSession session = this.getThreadLocalRequest().getSession(false);
        if (session != null) {
            String name = (String) session.getAttribute("USER_NAME");
            Long cid = (Long) session.getAttribute("USER_CUSTOMER_ID");
            if (cid != null) {
                return DaoManager.getInstance().getUserDao(cid).getUser(name);
            }

        }
        return null;
    }

    // The cookie value holds customer id, user name and password, tab separated.
    private User getUserFromCookie() {
        Cookie[] cks = this.getThreadLocalRequest().getCookies();
        if (cks == null) {
            return null;
        }
        for (Cookie ck : cks) {
            if ("_HeLPdEsK_".equals(ck.getName())) {
                String ckValue;
                try {
                    ckValue = URLDecoder.decode(ck.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
                String[] values = SimpleEncrypt.getInstance().strCode(ckValue,
                        "DECODE").split("\\t");
                if (values.length == 3) {
                    String strCID = values[0];
                    String name = values[1];

                    User user = DaoManager.getInstance()
                            .getUserDao(Long.parseLong(strCID)).getUser(name);

                    if (user != null && user.getPassword().equals(values[2])) {
                        return user;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Copies only scalar-like values (strings, GXT sort directions, numbers, booleans) into params
     * as their String.valueOf text, so 42 becomes "42". Null values and other objects fail every
     * instanceof check and are dropped. Existing keys in params are overwritten, and a null props
     * map leaves params untouched.
     */
    protected void prop2params(Map<String, String> params,
            Map<String, Object> props) {
        if (props != null) {
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                if (entry.getValue() instanceof String
                        || entry.getValue() instanceof Style.SortDir
                        || entry.getValue() instanceof Number
                        || entry.getValue() instanceof Boolean) {
                    params.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
    }

    /**
     * The session's CUSTOMER_ID wins. Only when it is absent (-1) is the user's own customer id
     * used, and in that case user must not be null.
     */
    protected long getCustomerID(User user) {
        long customerID = getCustomerIDFromSession();
        if (customerID == -1) {
            return user.getCustomerID();
        } else {
            return customerID;
        }
    }

    /**
     * Returns -1 when there is no session or no SUPER_CUSTOMER_ID attribute. The cast fails if the
     * attribute is not a Long.
     */
    protected long getSuperCustomerID() {
        HttpSession session = this.getThreadLocalRequest().getSession(false);
        if (session == null) {
            return -1;
        }
        Object o = session.getAttribute("SUPER_CUSTOMER_ID");
        if (o != null) {
            return (Long) o;
        }
        return -1;
    }

    /**
     * Follows the same -1 convention for the CUSTOMER_ID attribute. getCustomerID and the report
     * services rely on -1 meaning no customer in the session.
     */
    protected long getCustomerIDFromSession() {
        HttpSession session = this.getThreadLocalRequest().getSession(false);
        if (session == null) {
            return -1;
        }
        Object o = session.getAttribute("CUSTOMER_ID");
        if (o != null) {
            return (Long) o;
        }
        return -1;
    }
    
    public static boolean deleteEmailAccount(String email) {
        try {
            String path = CommonServlet.getConfig().getServerHome()
                    + "/scripts/";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            String username = email;
            int pos = email.indexOf("@");
            if (pos > 0) {
                username = username.substring(0, pos);
            }

            int code = ProcessUtils.exec(out, err, path, path
                    + "delete_account.sh", DEFAULT_DOMAIN_NAME, username);

            // check code.
            if (code == 0) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            _logger.error("", e);
            return false;
        }

    }

    /**
     * Builds a MailBox for urlTail@domain, where domain is the configured "domain" property or
     * DEFAULT_DOMAIN_NAME. One freshly generated password is shared by the SMTP settings and the
     * POP3 mailbox. Both point at the hosted email server on unsecured ports 25 and 110 and use
     * the full address as user name.
     */
    public static MailBox createEmailAccountForCustomer(Customer customer)
    throws Exception {
        String path = CommonServlet.getConfig().getServerHome() + "/scripts/";
        String domain = DEFAULT_DOMAIN_NAME;
        String domainInEditionProp = CommonServlet.getConfig().getProperties()
                .getProperty("domain");
        if (domainInEditionProp != null) {
            domain = domainInEditionProp;
        }
        String email = customer.getUrlTail() + "@" + domain;
        String pwd = ServerUtils.generateRandomPassword();

        // SMTP server

        String smtpServer = CommonServlet.getConfig().getHostedEmailServer();
        _logger.info("Hosted email server:" + smtpServer);

        SMTPSettings setting = new SMTPSettings();
        setting.setFrom(email);
        setting.setCustomerID(customer.getId());
        setting.setHost(smtpServer);
        setting.setUsername(email);
        setting.setPassword(pwd);
        setting.setPort(25);
        setting.setSecure(false);

        // now POP server

        String popServer = CommonServlet.getConfig().getHostedEmailServer();

        MailBox mail = new MailBox();
        mail.setSmtpSettings(setting);
        mail.setEmail(email);
        mail.setFolder("INBOX");

        mail.setProtocol("POP3");
        mail.setPort(110);
        mail.setUsername(email);
        mail.setPassword(pwd);
        mail.setServer(popServer);
        mail.setSecure(false);
        return mail;

    }
}
