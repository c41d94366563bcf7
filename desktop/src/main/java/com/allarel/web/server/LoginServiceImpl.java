/*
 * Handles sign-in, sign-out, self-registration of customers and the data the client loads at
 * startup. login has two paths. With an existing session it re-reads the user named in the session
 * and checks that the user belongs to the session's customer. With no session it checks the
 * submitted credentials and creates a session holding USER_NAME, CUSTOMER_ID, USER_CUSTOMER_ID and
 * IP_ADDRESS. registerCustomer writes the customer and its first user inside a transaction that is
 * committed only after the validation mail is sent. getInitData combines getEditionInfo and
 * getCustomer into one startup bundle.
 */
package com.allarel.web.server;

import com.common.client.data.Customer;
import com.common.client.data.SMTPSettings;
import com.common.client.data.TimeZoneData;
import com.common.client.ui.CustomerSettings;
import com.common.server.CommonServlet;
import com.common.server.CustomerDao;
import com.common.server.DBUtils;
import com.common.utils.SimpleIDGenerator;
import com.allarel.server.DaoManager;
import com.allarel.server.file.CustomerFileOperator;
import com.allarel.user.User;
import com.allarel.web.client.DesktopCustomer;
import com.allarel.web.client.InitialData;
import com.allarel.web.client.user.LoginService;
import com.fentenia.data.PrefGlobal;
import com.fentenia.server.mail.EmailEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

@SuppressWarnings("serial")
public class LoginServiceImpl extends RemoteServiceBase implements LoginService {

    static Log _logger = LogFactory.getLog(MainServiceImpl.class);

    /**
     * The user argument is only read when no session exists; with a session, the identity comes
     * from session attributes alone.
     */
    public User login(User user) throws Exception{
        try {
            HttpServletRequest request = this.getThreadLocalRequest();
            // getSession(false) keeps a plain call from creating a session; a new one is created
            // only after the credentials succeed.
            HttpSession session = request.getSession(false);
            if (session != null) {
                System.out.println("session exists: " + session.getId());
                String usernameInSession = (String) session.getAttribute("USER_NAME");
                System.out.println(">>>>>>>> U SSS:" + usernameInSession);
                Long customerID = getCustomerID();
                // getCustomerID reports -1 when the session has no CUSTOMER_ID attribute. Such a
                // session is invalidated and null returned, so the client must sign in again.
                if (customerID == null || customerID == -1) {
                    System.out.println("Null customer. Logout and return null.");
                    logout();
                    return null;
                }
                System.out.println(">>>>>>>> C IIID:" + customerID);
                System.out.println("username in session: " + usernameInSession);
                if (usernameInSession != null) {
                    // The user is looked up by name within the USER_CUSTOMER_ID stored at sign-in,
                    // not within CUSTOMER_ID.
                    User sUser = DaoManager.getInstance().getCustomerDao().getUserByName(usernameInSession,getUserCustomerID());
                    System.out.println("sUser: " + sUser);
                    if (sUser == null) {
                        throw new Exception("user_mismatch");
                    }
                        // If the session's customer is the user's own customer, the session is
                        // resumed. Otherwise it is only accepted for a role-0 user in MSP edition.
                        // The timeout is the session's inactivity limit in seconds times 1000, so
                        // 1800 s becomes 1,800,000 ms.
                        if (customerID == sUser.getCustomerID()) {
                            sUser.setSessionTimeout(1000 * session.getMaxInactiveInterval());
                                return sUser;
                        } else if ((sUser.getRole() == 0)&& CommonServlet.getConfig().isMSPEdition()) {
                                sUser.setSessionTimeout(1000 * session.getMaxInactiveInterval());
                                return sUser;
                            } else {
                                _logger.info("user mismatched:" + sUser);
                                throw new Exception("user_mismatch");
                        }
                } else {
                    System.out.println("null user. to raise user_mismatch exception..................");
                    throw new Exception("user_mismatch");
                }
            }else {
                _logger.debug("No such session");
                // With no session and no credentials, the client is told that its session timed
                // out.
                if (user == null){
                    throw new Exception("session_timeout");
                } else {
                    User loginedUser = DaoManager.getInstance().getCustomerDao().login(user);
                    if (loginedUser!=null){
                        // role 0 is admin
                        if (CommonServlet.getConfig().isMSPEdition() || CommonServlet.isLicensedEdition() || loginedUser.getRole()==0){
                            // Users who are not admins are only accepted in MSP or licensed
                            // edition. A rejected user gets null, the same answer as wrong
                            // credentials.
                            session = CommonServlet.createSession(request);
                            loginedUser.setSessionTimeout(1000 * session.getMaxInactiveInterval());
                            System.out.println("sessionID: " + session.getId());
                            session.setAttribute("USER_NAME", loginedUser.getName());
                            // Both customer attributes start with the user's own customer. The
                            // resume path above compares CUSTOMER_ID against the user's customer
                            // and accepts a mismatch only for MSP admins.
                            session.setAttribute("CUSTOMER_ID", loginedUser.getCustomerID());
                            session.setAttribute("USER_CUSTOMER_ID", loginedUser.getCustomerID());
                            session.setAttribute("IP_ADDRESS", request.getRemoteAddr());
                            if (request.getHeader("Referer") != null) {
                                session.setAttribute("referer", request.getHeader("Referer"));
                            }
                            _logger.debug("User logged in. Name:" + loginedUser.getName() + "; IP_ADDR:" + request.getRemoteAddr()
                                    + "; Time: " + new Date() + "; User-Agent:" + request.getHeader("User-Agent"));
                            return loginedUser;
                        } else{
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
            return null;
        } catch (NamingException e) {
            _logger.error("", e);
            return null;
        }
    }

    /**
     * Does nothing when no session exists; otherwise the session is invalidated, which drops every
     * attribute set at sign-in.
     */
    public void logout() {
        HttpSession session = this.getThreadLocalRequest().getSession(false);
        if (session != null) {
            _logger.info("user: " + session.getAttribute("USER_NAME") + " Logout. ");
            _logger.info("session: " + session.getId());
            session.invalidate();
        }
    }

    public boolean isSessionAvailable() {
        return (this.getThreadLocalRequest().getSession(false) != null);
    }

    public boolean isMSPEdition() {
        return CommonServlet.getConfig().isMSPEdition();
    }


    public User registerCustomer(DesktopCustomer customer, User user) {
        Connection conn = null, remoteConn = null;
        try {
            // A blank or whitespace-only name returns null before any database work.
            if (customer.getName()==null || customer.getName().trim().length()==0){
                return null;
            }
            // The admin count is compared with the "users" config property. If that property is
            // missing the limit stays 0, so every registration fails with exceed_users. With
            // users=5 and five admins, the check 5>=5 also fails.
            int numUsers = CustomerDao.getInstance().getAdminCount();
            String s = CommonServlet.getConfig().getProperties().getProperty("users");
            int maxUsers = 0;
            if (s != null){
                maxUsers = Integer.parseInt(s);
            }
            if(numUsers>=maxUsers){
                throw new Exception("exceed_users");
            }
            conn = DBUtils.getConnection();
            // Autocommit is off so the customer and user rows stay uncommitted until the
            // validation mail has been sent.
            conn.setAutoCommit(false);
            if (CustomerDao.getInstance().existCustomer(customer.getName(),conn)){
                throw new Exception("exist");
            }
            // The same generated ID is given to the customer and to its first user, which links
            // the user to the new customer.
            long id = new SimpleIDGenerator().nextID();
            customer.setId(id);
            customer.setDataSource("jdbc/ds");
            user.setCustomerID(id);
            CustomerFileOperator.createAgentInstallFile(customer);
            // For a data source outside the local database, the customer and user are also written
            // through a second connection. That connection is committed and rolled back alongside
            // the local one.
            if (!DBUtils.isInLocalDB(customer.getDataSource())) {
                remoteConn = DBUtils.getDataSource(customer.getDataSource()).getConnection();
                remoteConn.setAutoCommit(false);
                DaoManager.getInstance().getCustomerDao().addCustomer(customer, remoteConn);
                DaoManager.getInstance().getCustomerDao().addUser(user, remoteConn);
            }
            DaoManager.getInstance().getCustomerDao().addCustomer(customer, conn);
            DaoManager.getInstance().getCustomerDao().addUser(user, conn);
            SMTPSettings smtp = DaoManager.getInstance().getCustomerDao().getSMTPSettings(true);
            if (smtp == null){
                throw new Exception("no_smtp");
            }
            // A missing SMTP configuration or a failed send throws, and the catch below rolls back
            // both connections, so no customer is left without a validation mail.
            if (!EmailEngine.sendValidationMail(null, user, smtp, true)){
                throw new Exception("failed_to_send_validate_mail");
            }
            conn.commit();
            if (remoteConn != null) remoteConn.commit();
            return user;
        } catch (Exception e) {
            _logger.error("", e);
            // Any exception, including the named ones thrown above, is logged and reported to the
            // client as a null user.
            DBUtils.rollback(conn);
            DBUtils.rollback(remoteConn);
            return null;
        } finally {
            // Both connections are closed on every path; remoteConn stays null when the data
            // source is local.
            DBUtils.close(conn, null, null);
            DBUtils.close(remoteConn, null, null);
        }
    }

    /**
     * The connection is only used for the existence check; the preferences come from a separate
     * DaoManager keyed by cid. A missing customer or any failure returns null.
     */
    public PrefGlobal checkCustomer(long cid) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            System.out.println(">>>>>>>>>CIDDDD:" + cid);
            conn = DBUtils.getConnection();
            if (!CustomerDao.getInstance().existCustomer(cid, conn)) {
                throw new Exception("does not exist");
            }
            return com.fentenia.server.DaoManager.getInstance().getPrefDao(cid).getPrefCustomer();
        } catch (Exception e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, statement, rst);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<String, String> getEditionInfo(String urlTail) {
        // The copy constructor gives a new map, so adding the "customer" entry below leaves the
        // shared config properties unchanged.
        HashMap map = new HashMap(CommonServlet.getConfig()
                .getProperties());
        if (urlTail != null) {
            try {
                // If the URL tail matches no customer, or the lookup throws, the map is returned
                // without a "customer" entry, and getInitData then falls back to the customer ID
                // from the caller.
                Customer customer = CustomerDao.getInstance().getCustomerByUrlTail(urlTail);
                map.put("customer", String.valueOf(customer.getId()));
            } catch (Exception e) {
                // ignored; the edition info is returned without a customer
            }
        }
        return map;
    }

    public User registerUser(User user) {
        Connection conn = null,remoteConn =null;

        try {
            conn = DBUtils.getConnection();
            if (DaoManager.getInstance().getCustomerDao().addUser(user, conn)){
            }
            return user;
        } catch (Exception e) {
            _logger.error("", e);
            return null;
        } finally {
            DBUtils.close(conn, null, null);
            DBUtils.close(remoteConn, null, null);
        }
    }

    public Customer getCustomer(long customerID) {
        Connection conn = null;
        try {
            conn = DBUtils.getConnection();
            Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(customerID,conn);
            if (customer == null){
                return null;
            }
            // When no time zone is stored, the server's zone is used. The offset is converted from
            // milliseconds to minutes, so UTC+2 gives 7,200,000 / 60 / 1000 = 120. ZONE_OFFSET
            // leaves out daylight saving.
            if (customer.getTimeZoneData()==null || customer.getTimeZoneData().getId()==null){
                Calendar cal = Calendar.getInstance();
                TimeZoneData timeZoneData = new TimeZoneData();
                timeZoneData.setOffset(cal.get(Calendar.ZONE_OFFSET)/60/1000);
                customer.setTimeZoneData(timeZoneData);
            }
            return customer;
        } catch (Exception e) {
            _logger.error("Couldn't get customer",e);
            return null;
        } finally {
            DBUtils.close(conn, null, null);
        }
    }

    public InitialData getInitData(String urlTail, long customerID) {
        Map<String, String> editionInfo = getEditionInfo(urlTail);
        Customer customer = null;
        // A customer resolved from the URL tail takes precedence over the customerID argument. The
        // ID is held as a decimal string and parsed back here.
        if (editionInfo.get("customer") != null) {
            customer = getCustomer(Long.parseLong(editionInfo.get("customer")));
        } else {
            customer = getCustomer(customerID);
            // Writes the chosen customer's ID back into the edition info, so the client sees a
            // "customer" entry whichever path was taken.
            editionInfo.put("customer",String.valueOf(customer.getId()));
        }
        CustomerSettings customerSettings = DaoManager.getInstance().getCustomerDao().getCustomerSettings(customer.getId());
        // Missing settings are replaced by a default CustomerSettings, so the client never
        // receives null settings.
        if (customerSettings == null){
            customerSettings = new CustomerSettings();
        }
        InitialData initialData = new InitialData();
        initialData.customer = customer;
        initialData.customerSettings = customerSettings;
        initialData.editionInfo = editionInfo;
        return initialData;
    }
}
