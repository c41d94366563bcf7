/*
 * Servlet whose init prepares server state at startup. It records the first start time, loads
 * edition settings, stamps them with fixed version, build and count values, and for the MSP
 * edition computes a 30-day trial. It then checks the license file and merges valid license
 * properties into the shared config. After that it runs first-time data setup, starts the ticket
 * and email background workers and clears the temp data folder. The config and the licensed flag
 * are static, so the other static methods read what init left behind; getConfig returns null until
 * init has run.
 */
package com.common.server;

import com.common.client.data.AppEdition;
import com.common.utils.VerSig;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketWorker;
import com.fentenia.server.mail.EmailEngine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CommonServlet extends HttpServlet {
    /**
     * Version and build strings are logged at startup and copied into the edition properties in
     * init.
     */
    public static final String DESKTOP_VERSION = "3.0"; //NON-NLS
    public static final String DESKTOP_BUILD = "1717";
    public static final String HELPDESK_VERSION = "3.0"; //NON-NLS
    public static final String HELPDESK_BUILD = "1717";
    
    /**
     * Trial length in days; init turns it into both an expire date string and a millisecond
     * window.
     */
    public static final int TRIAL_DAY = 30;

    /**
     * Property key for the session idle timeout in minutes, read in createSession.
     */
    public static final String SESSION_TIMEOUT = "session.timeout"; //NON-NLS

    /**
     * Set in init from the servlet context: empty for the root context, otherwise a path starting
     * with a slash.
     */
    public static String SERVLET_CONTEXT_PATH;

    private static ServerCommonConfig _config;

    /**
     * Written only by applyLicense and read by isLicensedEdition; false until a license has been
     * applied.
     */
    static boolean _isLicensed = false;

    static Log _logger = LogFactory.getLog(CommonServlet.class);

    /**
     * Reads edition.properties under WEB-INF/conf of the deployed app. A missing file makes
     * FileReader throw FileNotFoundException, which init catches and logs, and the rest of the
     * edition and license steps are then skipped.
     */
    private static Properties getEditionProps() throws IOException {
        String path = _config.getServerBasePath() + "WEB-INF/conf/edition.properties"; //NON-NLS
        Properties editionProps = new Properties();
        Reader reader = new FileReader(path);
        editionProps.load(reader);
        reader.close();
        return editionProps;
    }

    public void init() {
        SERVLET_CONTEXT_PATH = getServletContext().getContextPath();
        _logger.info("*** OS:" + System.getProperty("os.name") + "; OS.Version:" +
          System.getProperty("os.version") + "; Version:" + DESKTOP_VERSION +
          "; Build:" + DESKTOP_BUILD + "; Base path:" + SERVLET_CONTEXT_PATH);

        // Must exist before anything below calls getConfig. getRealPath("/") gives the app folder
        // on disk, which every file path here is built on.
        _config = new ServerCommonConfig(getServletContext().getRealPath("/"));

        String firstStartTime;
        try {
            // The first start time is stored once, as milliseconds in text form, and reused on
            // every later start, so the trial window is measured from the first run.
            firstStartTime = Dao.getProperty("FIRST_START_TIME");
            if (firstStartTime == null || firstStartTime.length() == 0) {
                firstStartTime = System.currentTimeMillis() + ""; //NON-NLS
                Dao.setProperty("FIRST_START_TIME", firstStartTime);
            }

            Properties editionProps = getEditionProps();
            editionProps.setProperty("desktop.version", DESKTOP_VERSION);
            editionProps.setProperty("helpdesk.version", HELPDESK_VERSION);
            editionProps.setProperty("desktop.build", DESKTOP_BUILD);
            editionProps.setProperty("helpdesk.build", HELPDESK_BUILD);
            // These fixed values overwrite any matching keys read from the file.
            editionProps.setProperty("agentCount", "30");
            editionProps.setProperty("users", "1");

            // Boolean.valueOf ignores case and gives false for a missing key, so only a msp value
            // of "true" in any case turns on the trial checks.
            boolean isMSP = Boolean.valueOf(editionProps.getProperty("msp")).booleanValue();
            if (isMSP) {
                long firstStartTimeMs = Long.parseLong(firstStartTime);
                Date expireDate = DateUtils.addDays(new Date(firstStartTimeMs), TRIAL_DAY);
                editionProps.setProperty("expire", DateFormatUtils.format(expireDate, "yyyy-MM-dd")); //NON-NLS

                // Left-to-right evaluation keeps 30*24*3600 = 2,592,000 as an int, and the long
                // literal makes the final product, 2,592,000,000 ms, a long; an all-int product
                // would overflow.
                long trialPeriod = TRIAL_DAY * 24 * 3600 * 1000l;
                long expireTime = firstStartTimeMs + trialPeriod;
                long currentTime = System.currentTimeMillis();
                // A current time earlier than the first start also counts as expired, so turning
                // the clock back does not extend the trial.
                boolean expired = currentTime > expireTime || currentTime < firstStartTimeMs;
                editionProps.setProperty("expired", expired + ""); //NON-NLS
            }
            // Edition properties must reach the config before applyLicense, which reads the MSP
            // flag from it.
            getConfig().setProperties(editionProps);

            _logger.info("*** Edition. isMSP: " + getConfig().isMSPEdition() + //NON-NLS
                    "; user.language=" + System.getProperty("user.language") +
                    "; user.country=" + System.getProperty("user.country"));

            applyLicense();
        } catch (Exception e) {
            // Any failure in the steps above is only logged, and init goes on with the remaining
            // startup work.
            _logger.error("", e);
        }

        // Runs whether or not the edition and license steps succeeded.
        DaoManager.getInstance().getCustomerDao().checkDefaultCustomer();

        TicketWorker.getInstance().start();

        EmailEngine.getInstance().start();

        // First-run setup. Notification errors are logged and do not stop the category and rule
        // setup, and hd_initialized is set to true at the end.
        if (!ServerSettings.getInstance().initialized()) {
            try {
                DaoManager.getInstance().getCustomerDao().initGlobalNotification();
            } catch (NamingException e) {
                _logger.error("", e);
            } catch (SQLException e) {
                _logger.error("", e);
            }

            // Default categories and notification rules are created for customer 0, and only in
            // the STANDARD edition.
            if (ServerSettings.getInstance().getEdition() == AppEdition.Edition.STANDARD) {
                DaoManager.getInstance().getCustomerDao().initCategories(0);
                DaoManager.getInstance().getCustomerDao().initNotificationRule(0);
            }

            try {
                Dao.setProperty("hd_initialized", "true"); //NON-NLS
            } catch (Exception e) {
                _logger.error("", e);
            }
        }

        try {
            // Clears the temp data folder on each start; a failure is logged and does not stop
            // init.
            FileUtils.deleteDirectory(new File(ServerConfig.getInstance().getServerDataTempPath()));
        } catch (Exception e) {
            _logger.error("", e);
        }
    }

    /**
     * The flag and the config's licensed property are rewritten on every call, so both reflect the
     * latest check. License properties are merged into the config only when the license passed.
     */
    public static void applyLicense() throws IOException {
        boolean isMSP = getConfig().isMSPEdition();
        Properties license = parseLicense(isMSP);

        _isLicensed = (license != null);
        getConfig().setProperty("licensed", Boolean.toString(_isLicensed));
        if (_isLicensed)
            getConfig().setProperties(license);    
    }

    /**
     * Returns the license properties only when the file exists, VerSig.verify passes, the host
     * check passes, and for the MSP edition the license carries msp=true. Each failed step is
     * logged and gives null.
     */
    private static Properties parseLicense(boolean isMSP) throws IOException {
        String path = getConfig().getServerBasePath() + "WEB-INF/conf/license.txt"; //NON-NLS
        File f = new File(path);
        if (f.exists()) {
            Properties license = new Properties();
            boolean isValidLicense = VerSig.verify(path, license);
            if (isValidLicense) {
                isValidLicense = VerSig.verifyProperties(license, true);
                if (!isValidLicense) {
                    _logger.error("host names do not match."); //NON-NLS
                    return null;
                }

                // The value must be exactly the lowercase string "true"; a missing key counts as
                // "false".
                if (isMSP && !license.getProperty("msp", "false").equals("true")) { //NON-NLS
                    _logger.error("License is not an MSP license"); //NON-NLS
                    return null;
                }

                return license;
            } else {
                _logger.error("license file is not valid."); //NON-NLS
                return null;
            }
        } else {
            _logger.error("license file does not exist."); //NON-NLS
            return null;
        }

    }

    /**
     * Runs the same checks as parseLicense but logs nothing. It returns a message for the first
     * failing step, or the string "true" when all pass, so callers compare text rather than a
     * boolean.
     */
    public static String validateLicense() throws IOException {
        String path = getConfig().getServerBasePath() + "WEB-INF/conf/license.txt"; //NON-NLS
        File f = new File(path);
        if (f.exists()) {
            Properties license = new Properties();
            boolean isLicensed = VerSig.verify(path, license);
            if (isLicensed) {
                isLicensed = VerSig.verifyProperties(license, true);
                if (!isLicensed)
                    return "Host names do not match.";
                if (getConfig().isMSPEdition() && !license.getProperty("msp", "false").equals("true"))
                    return "License is not an MSP license.";

                return "true";
            } else {
                return "License file is not valid.";
            }
        } else {
            return "License file does not exist.";
        }
    }

    public static boolean isLicensedEdition() {
        return _isLicensed;
    }

    /**
     * Creates a session if none exists and sets its idle limit in seconds. A stored 45 gives 2700,
     * and a missing value gives the 30-minute default of 1800. A non-integer value makes parseInt
     * throw NumberFormatException, which is not caught here. On naming or SQL errors the
     * container's default timeout stays.
     */
    public static HttpSession createSession(HttpServletRequest request) {
        HttpSession session = request.getSession(true);

        try {
            String t = Dao.getProperty(SESSION_TIMEOUT);
            session.setMaxInactiveInterval(60 * (t == null ? 30 : Integer.parseInt(t)));
        } catch (NamingException e) {
            _logger.error("error", e); //NON-NLS
        } catch (SQLException e) {
            _logger.error("error", e); //NON-NLS
        }
        return session;
    }

    public static ServerCommonConfig getConfig() {
        return _config;
    }
}
