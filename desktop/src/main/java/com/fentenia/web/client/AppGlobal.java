/*
 * Holds the web client's shared static state: the signed-in user, customer, edition, preferences
 * and i18n constants. User, customer and edition are rebuilt lazily from ClientState when they
 * were not set explicitly. Dates are formatted and shifted into the user's zone, which is resolved
 * from the user's or the customer's zone id against a lazily built table of GWT zone data. Failed
 * server calls go through handleRequestException. Successes wrapped by getAsyncCallback restart
 * the session timer that setCurrentUser arms and that clears the cookie when it fires. The class
 * also parses mail server settings, derives ticket permissions and polls for reply-email results.
 */
package com.fentenia.web.client;

import com.common.client.data.AppEdition;
import com.common.client.data.ClientException;
import com.common.client.data.HostedEdition;
import com.common.client.data.TimeZoneData;
import com.common.client.ui.AppCallback;
import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.core.XDOM;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Info;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.i18n.client.TimeZoneInfo;
import com.google.gwt.i18n.client.constants.TimeZoneConstants;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.Customer;
import com.fentenia.data.MailConfig;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.web.client.comm.ConfirmDialog;
import com.fentenia.web.client.lang.AppConstants;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AppGlobal {
    /**
     * * i18n resource bundle object.
     */
    static AppConstants _constants;

    /**
     * The private constructor keeps the class from being instantiated, so all state below is
     * static and shared by the whole page.
     */
    private AppGlobal() {
    }

    /**
     * Created once through GWT deferred binding and reused afterwards. Some branches of
     * handleRequestException, getPriorityLabel and handleSendReplyEmail read the _constants field
     * directly, so this getter must have run at least once before those paths.
     */
    public static AppConstants getAppConstants() {
        if (_constants == null) {
            _constants = GWT.create(AppConstants.class);
        }
        return _constants;
    }

    public static String getBaseURL() {
        return GWT.getHostPageBaseURL();
    }

    public static String getHost() {
        return Window.Location.getHost();
    }

    public static String getPort() {
        return Window.Location.getPort();
    }

    /**
     * The convenience overloads format in the current user's zone by default, so a current user
     * must exist.
     */
    public static String formatDate(Date date, DateFormat dateFormat) {
        return formatDate(date, dateFormat, true);
    }

    public static String formatDate(Date date, String format) {
        return formatDate(date, format, true);
    }

    public static String formatDate(Date date, DateFormat dateFormat, boolean dependsOnCurrentUserTimeZone) {
        return formatDate(date, getFormat(dateFormat), dependsOnCurrentUserTimeZone);
    }

    /**
     * With the flag set, getUserTimeZone(null) resolves the current user's zone. When no zone
     * resolves, or when the flag is false, DateTimeFormat formats in the browser's local zone.
     */
    public static String formatDate(Date date, String format, boolean dependOnCurrentUserTimeZone) {
        DateTimeFormat timeFormat = DateTimeFormat.getFormat(format);
        if (dependOnCurrentUserTimeZone) {
            TimeZone tz = getUserTimeZone(null);
            if (tz != null) {
                return timeFormat.format(date, tz);
            }
            return timeFormat.format(date);
        }
        return timeFormat.format(date);
    }

    /**
     * Resolution order: if the user carries zone data, the user's zone id is looked up in the zone
     * table; otherwise the current customer's zone id is used. A null user means the current user,
     * which must then exist. Returns null when neither lookup finds a table entry, and each caller
     * in this class treats null as "use the browser zone".
     */
    public static TimeZone getUserTimeZone(User user) {
        if (user == null) {
            user = getCurrentUser();
        }
        TimeZone tz = null;
        if (user.getTimeZoneData() != null) {
            TimeZoneData tzd = getUserTimeZoneData(user.getTimezoneID());
            if (tzd != null) {
                // The TimeZone is built from the matched table entry's stored JSON, so only zones
                // present in the table from getTimeZoneData can be applied.
                tz = TimeZone.createTimeZone(getTimeZoneInfo(tzd.getJson()));
            }
        } else if (getCustomer() != null && getCustomer().getTimeZoneData() != null) {
            TimeZoneData tzd = getUserTimeZoneData(getCustomer().getTimeZoneData().getId());
            if (tzd != null) {
                tz = TimeZone.createTimeZone(getTimeZoneInfo(tzd.getJson()));
            }
        }
        return tz;
    }

    /**
     * Same as the two-argument form, using the current user.
     */
    public static Date getUserDate(Date date) {
        return getUserDate(date, null);
    }

    /**
     * 根据用户时区修改时间
     */
    public static Date getUserDate(Date date, @Nullable User user) {
        // Returns a new Date whose browser-local fields (hour, day and so on) read as the
        // wall-clock time in the user's zone; fromUserDate reverses the shift. With no resolvable
        // zone, the same Date object is returned unchanged. A null date throws here, unlike in
        // fromUserDate.
        TimeZone tz = getUserTimeZone(user);
        if (tz != null) {
            int offset = tz.getOffset(date);
            // Both offsets are minutes with JavaScript's sign convention (positive west of UTC),
            // and multiplying by 60000 gives milliseconds. Example: a browser at UTC (0) and a
            // user zone eight hours east (-480) give diff = (0 - (-480)) * 60000 = 28,800,000,
            // which moves the Date forward eight hours so that 09:00 UTC displays as 17:00.
            int diff = (date.getTimezoneOffset() - offset) * 60000;
            date = new Date(date.getTime() + diff);
        }
        return date;
    }

    public static Date fromUserDate(Date date, @Nullable User user) {
        // Inverse of getUserDate: subtracts the same kind of difference to turn a Date whose local
        // fields hold user-zone wall time back into the real instant. A null date is returned as
        // null.
        if (date == null) {
            return null;
        }
        TimeZone tz = getUserTimeZone(user);
        if (tz != null) {
            int offset = tz.getOffset(date);
            int diff = (date.getTimezoneOffset() - offset) * 60000;
            date = new Date(date.getTime() - diff);
        }
        return date;
    }

    /**
     * Builds a DateTimeFormat from the enum's pattern via getFormat.
     */
    public static DateTimeFormat getDateTimeFormat(DateFormat format) {
        String f = getFormat(format);
        return DateTimeFormat.getFormat(f);
    }

    /**
     * Maps each DateFormat constant to its pattern, from full seconds down to the year alone. The
     * switch covers all six constants, so the trailing return only matters if a constant is added
     * without a case. A null argument throws NullPointerException at the switch.
     */
    private static String getFormat(DateFormat format) {
        switch (format) {
            case YMD_HMS:
                return "yyyy-MM-dd HH:mm:ss";
            case YMD_HM:
                return "yyyy-MM-dd HH:mm";
            case YMD_H:
                return "yyyy-MM-dd HH";
            case YMD:
                return "yyyy-MM-dd";
            case YM:
                return "yyyy-MM";
            case Y:
                return "yyyy";
        }
        return "yyyy-MM-dd HH:mm:ss";
    }

    /**
     * Returns the current page URL without its query string or fragment. The query is cut first,
     * so "page?x=1#top" becomes "page"; a '#' that comes before the '?' is then cut as well. A
     * marker at index 0 is left in place, because only positions above 0 trigger the cut.
     */
    public static String getServerURL() {
        String href = Window.Location.getHref();
        int p = href.indexOf("?");
        if (p > 0) {
            href = href.substring(0, p);
        }
        p = href.indexOf("#");
        if (p > 0) {
            href = href.substring(0, p);
        }
        return href;
    }

    /**
     * Rebuilds a home URL that carries only one customer selector, chosen in this order: a
     * non-blank cid, else c, else d. Example: with cid blank and c=abc, the result is the stripped
     * page URL plus "?c=abc". Values are appended without URL encoding. When none of the three
     * parameters is present, the bare URL is returned.
     */
    public static String getServerHome() {
        String href = getServerURL();
        String cid = getParameter(PM_CUSTOMER_ID);
        String cUrl = getParameter(PM_CURL);
        String host = getParameter(AppGlobal.PM_DOMAIN);
        if (cid != null && cid.trim().length() > 0) {
            href += "?cid=" + cid;
        } else if (cUrl != null) {
            href += "?c=" + cUrl;
        } else if (host != null) {
            href += "?d=" + host;
        }
        return href;
    }

    /**
     * 当前用户
     */
    private static User _user;
    /**
     * 当前客户
     */
    private static Customer _customer;
    /**
     * 超级客户
     */
    private static Customer _superCustomer;
    /**
     * 用户会话计时器
     */
    private static Timer _timer;

    /**
     * Replaces the cached customer; from then on getCustomer no longer copies from ClientState.
     */
    public static void setCustomer(Customer customer) {
        _customer = customer;
    }

    public static void setSuperCustomer(Customer customer) {
        _superCustomer = customer;
    }

    public static Customer getSuperCustomer() {
        return _superCustomer;
    }

    /**
     * On first use without an explicit setCustomer, copies a fixed set of fields from
     * ClientState's current customer into a new Customer and caches it; later changes in
     * ClientState are not seen. Fields not copied, such as the priority alias, storage figures and
     * edition read elsewhere in this class, keep a new Customer's defaults. Returns null when
     * neither source has a customer.
     */
    public static Customer getCustomer() {
        if (_customer == null && ClientState.getInstance().getCurrentCustomer() != null) {
            _customer = new Customer();
            _customer.setId(ClientState.getInstance().getCurrentCustomer().getId());
            _customer.setTimeZoneData(ClientState.getInstance().getCurrentCustomer().getTimeZoneData());
            _customer.setTitle(ClientState.getInstance().getCurrentCustomer().getTitle());
            _customer.setCreateTime(ClientState.getInstance().getCurrentCustomer().getCreateTime());
            _customer.setDataSource(ClientState.getInstance().getCurrentCustomer().getDataSource());
            _customer.setDomains(ClientState.getInstance().getCurrentCustomer().getDomains());
            _customer.setLogo(ClientState.getInstance().getCurrentCustomer().getLogo());
            _customer.setUrlTail(ClientState.getInstance().getCurrentCustomer().getUrlTail());
            _customer.setStatus(ClientState.getInstance().getCurrentCustomer().getStatus());
            _customer.setName(ClientState.getInstance().getCurrentCustomer().getName());
        }
        return _customer;
    }

    /**
     * Keeps the user both here and in ClientState, then restarts the session timer from the new
     * user's timeout.
     */
    public static void setCurrentUser(User user) {
        _user = user;
        ClientState.getInstance().setUser(user);
        resetTimer();
    }

    /**
     * One shared Timer is created on the first call. Every later call cancels any pending run and
     * schedules again, so each reset gives a full new session timeout, taken as milliseconds. With
     * no user, or with a timeout of zero or less, the timer is left unscheduled. When it fires, it
     * only removes the app cookie.
     */
    private static void resetTimer() {
        if (_timer == null) {
            _timer = new Timer() {
                @Override
                public void run() {
                    AppCookie.removeCookie();
                }
            };
            if (_user != null && _user.getSessionTimeout() > 0) {
                _timer.schedule(_user.getSessionTimeout());
            }
        } else {
            _timer.cancel();
            if (_user != null && _user.getSessionTimeout() > 0) {
                _timer.schedule(_user.getSessionTimeout());
            }
        }
    }

    /**
     * Mirrors getCustomer: when no user was set here, copies name, password, customer id and role
     * from ClientState's user and caches the copy. Other fields, such as zone data and session
     * timeout, keep a new User's defaults on that copy. Returns null when neither source has a
     * user.
     */
    public static User getCurrentUser() {
        if (ClientState.getInstance().getUser() != null && _user == null) {
            _user = new User();
            _user.setName(ClientState.getInstance().getUser().getName());
            _user.setPassword(ClientState.getInstance().getUser().getPassword());
            _user.setCustomerID(ClientState.getInstance().getUser().getCustomerID());
            _user.setRole(ClientState.getInstance().getUser().getRole());
        }
        return _user;
    }

    /**
     * The role checks dereference the current user directly, so they require one; each compares
     * the role with a single constant.
     */
    public static boolean isRoot() {
        return getCurrentUser().getRole() == User.ROLE_ROOT;
    }

    public static boolean isAdmin() {
        return getCurrentUser().getRole() == User.ROLE_ADMIN;
    }

    public static boolean isTechnician() {
        return getCurrentUser().getRole() == User.ROLE_TECHNICIAN;
    }

    private static AppEdition _edition;

    /**
     * Besides caching the edition, merges its properties into ClientState; a null edition throws.
     */
    public static void setEdition(AppEdition edition) {
        _edition = edition;
        ClientState.getInstance().appendProperties(edition.getProperties());
    }

    /**
     * Without setEdition, a bare AppEdition is created whose type follows ClientState's MSP flag.
     * Its properties are not filled from any source here.
     */
    public static AppEdition getEdition() {
        if (_edition == null) {
            _edition = new AppEdition();
            _edition.setEdition(ClientState.getInstance().isMSPEdition() ?
                    AppEdition.Edition.MSP : AppEdition.Edition.STANDARD);
        }
        return _edition;
    }

    private static Map<String, MailConfig> _mails;

    /**
     * Reads the _edition field directly, so setEdition or getEdition must have run first. The
     * result is built once and cached, so a later setEdition does not change it. Keys smtp.N,
     * pop.N and imap.N (the unescaped dot matches any character) hold four ';'-separated
     * "label:value" parts: name, server, port and secure flag. Example:
     * "n:office;s:host1;p:587;t:true" under smtp.1 sets config "office" to smtp host1, port 587,
     * secure. Values without exactly four parts are skipped. Configs keep the order in which each
     * name first appears.
     */
    public static Map<String, MailConfig> getGuideMails() {
        if (_mails == null) {
            _mails = new LinkedHashMap<String, MailConfig>();
            for (Map.Entry<String, String> entry : _edition.getProperties().entrySet()) {
                if (entry.getKey().matches("^smtp.\\d+$")) {
                    String[] v = entry.getValue().split(";");
                    if (v.length == 4) {
                        String name = v[0].split(":")[1];
                        // getConfigMail must run before _mails.get(name), because it inserts the
                        // MailConfig for a name seen for the first time. Swapping the two lines
                        // would make get return null for that first protocol.
                        MailConfig.Mail mail = getConfigMail(v);
                        _mails.get(name).setSmtp(mail);
                    }
                } else if (entry.getKey().matches("^pop.\\d+$")) {
                    String[] v = entry.getValue().split(";");
                    if (v.length == 4) {
                        String name = v[0].split(":")[1];
                        MailConfig.Mail mail = getConfigMail(v);
                        _mails.get(name).setPop(mail);
                    }
                } else if (entry.getKey().matches("^imap.\\d+$")) {
                    String[] v = entry.getValue().split(";");
                    if (v.length == 4) {
                        String name = v[0].split(":")[1];
                        MailConfig.Mail mail = getConfigMail(v);
                        _mails.get(name).setImap(mail);
                    }
                }
            }
        }
        return _mails;
    }

    /**
     * Creates and registers the named MailConfig if it is absent, then fills the Mail from the
     * second ':'-separated field of each part. A part without ':' throws
     * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException. The
     * secure flag is true only for the exact text "true".
     */
    private static MailConfig.Mail getConfigMail(String[] v) {
        String name = v[0].split(":")[1];
        MailConfig mailConfig = _mails.get(name);
        if (mailConfig == null) {
            mailConfig = new MailConfig();
            mailConfig.setName(name);
            _mails.put(name, mailConfig);
        }
        MailConfig.Mail mail = new MailConfig.Mail();
        mail.setName(name);
        mail.setServer(v[1].split(":")[1]);
        mail.setPort(Integer.parseInt(v[2].split(":")[1]));
        mail.setSecure("true".equals(v[3].split(":")[1]));
        return mail;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; a missing property (null)
     * gives false.
     */
    public static boolean isLicensed() {
        return Boolean.valueOf(getEdition().getProperties().get("licensed"));
    }

    /**
     * The binding property being "true" in either ClientState or the edition is enough. Appending
     * "" turns a missing ClientState property into the text "null", which reads as false.
     */
    public static boolean isWorkingWithDesktop() {
        return Boolean.valueOf((ClientState.getInstance().getProperty("binding") + "")) ||
                Boolean.valueOf(getEdition().getProperties().get("binding"));
    }

    private static PrefPersonal _prefPersonal;

    public static void setPrefPersonal(PrefPersonal prefPersonal) {
        _prefPersonal = prefPersonal;
    }

    /**
     * Never returns null: a default PrefPersonal is created and cached when none was set.
     */
    public static PrefPersonal getPrefPersonal() {
        if (_prefPersonal == null) {
            _prefPersonal = new PrefPersonal();
        }
        return _prefPersonal;
    }

    /**
     * There are three outcomes. Stored preferences that are technician preferences supply their
     * own permission. Otherwise, a technician working with the desktop gets a fresh default
     * permission object. Everyone else gets null. The middle case needs a current user.
     */
    public static PrefTechnician.PrefPermission getTechPermission() {
        if (_prefPersonal != null && _prefPersonal instanceof PrefTechnician) {
            return ((PrefTechnician) _prefPersonal).getPrefPermission();
        } else if (isWorkingWithDesktop() && getCurrentUser().getRole() == User.ROLE_TECHNICIAN) {
            return new PrefTechnician.PrefPermission();
        }
        return null;
    }

    /**
     * Root and admin may always edit. Others need a permission whose edit part exists and allows
     * ticket editing, so a null permission denies.
     */
    public static boolean canEditTicket() {
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        return (isRoot() || isAdmin() || (permission != null && permission.getPermissionEdit() != null &&
                permission.getPermissionEdit().canEditTicket()));
    }

    /**
     * Same shape as canEditTicket, but using the delete part of the permission.
     */
    public static boolean canDeleteTicket() {
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        return (isRoot() || isAdmin() || (permission != null && permission.getPermissionDelete() != null &&
                permission.getPermissionDelete().canDeleteTicket()));
    }

    /**
     * For a user who is neither root nor admin, the right to add either requests or problems is
     * enough.
     */
    public static boolean canAddProblem() {
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        return (isRoot() || isAdmin() || (permission != null && (permission.getPermissionAdd().canAddRequest() ||
                        permission.getPermissionAdd().canAddProblem())
        ));
    }

    private static PrefGlobal _prefGlobal;

    /**
     * Stores the customer-wide preferences that getPrefCustomer returns.
     */
    public static void setPrefCustomer(PrefGlobal prefGlobal) {
        _prefGlobal = prefGlobal;
    }

    /**
     * Like getPrefPersonal, never returns null.
     */
    public static PrefGlobal getPrefCustomer() {
        if (_prefGlobal == null) {
            _prefGlobal = new PrefGlobal();
        }
        return _prefGlobal;
    }

    /**
     * Only the hosted edition has a quota: usage must stay strictly below the plan's maximum plus
     * the customer's additional storage. Example: with maximum 1000 and additional 200, used 1199
     * allows more and used 1200 does not. Reads _customer directly, so a hosted session needs
     * setCustomer or getCustomer to have run first. Other editions always return true.
     */
    public static boolean storageAvailable() {
        if (ClientState.getInstance().isHostedEdition()) {
            long usedStorage = _customer.getUsedStorage();
            int additionalStorage = _customer.getAdditionalStorage();
            long maxStorage = HostedEdition.getEdition(_customer.getEdition()).getMaxStorageInMega();
            return usedStorage < maxStorage + additionalStorage;
        } else {
            return true;
        }
    }

    /**
     * Shows the throwable's string form in a plain browser alert.
     */
    public static void handleRunAsyncException(Throwable throwable) {
        alert("Run Async Exception:" + throwable);
    }

    public static void handleRequestException(Throwable throwable) {
        handleRequestException(throwable, null);
    }

    /**
     * The wrapper sends every failure to handleRequestException, so the wrapped callback's
     * onFailure is never called. After a success, the wrapped callback runs first and then the
     * session timer restarts. The timer exists only once setCurrentUser has run, and if the
     * wrapped callback throws, the reset is skipped.
     */
    public static AsyncCallback getAsyncCallback(final AsyncCallback asyncCallback) {
        return new AsyncCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                handleRequestException(throwable);
            }

            @Override
            public void onSuccess(Object o) {
                asyncCallback.onSuccess(o);
                if (_timer != null) {
                    resetTimer();
                }
            }
        };
    }

    /**
     * Branches are tested in order. An HTTP status failure shows a brief Info notice, and a
     * ClientException alerts its message. A null message alerts a generic text and then
     * extraMessage. A message containing SESSION_EXPIRED is handed to
     * AppCallback.showSessionTimeout, and anything else goes to a MessageBox. The null test comes
     * before contains so that the SESSION_EXPIRED check cannot throw. The first and third branches
     * read _constants directly.
     */
    public static void handleRequestException(Throwable throwable, String extraMessage) {
        if (throwable instanceof StatusCodeException) {
            Info.display(_constants.error(), "Failed to connect to the server");
        } else if (throwable instanceof ClientException) {
            alert(throwable.getMessage());
        } else if (throwable.getMessage() == null) {
            alert(_constants.unknownErrorOccurred());
            if (extraMessage != null) {
                alert(extraMessage);
            }
        } else if (throwable.getMessage().contains("SESSION_EXPIRED")) {
            AppCallback.showSessionTimeout();
        } else {
            String message = throwable.getMessage();
            // The server's "ticket_closed" code is replaced by its localized text; other messages
            // are shown verbatim. When extraMessage is given, it appears in a second alert only
            // after the user closes the box.
            if ("ticket_closed".equals(message)) {
                message = getAppConstants().ticketClosed();
            }
            MessageBox.alert(getAppConstants().error(), message,
                    new Listener<MessageBoxEvent>() {
                        @Override
                        public void handleEvent(MessageBoxEvent messageBoxEvent) {
                            if (extraMessage != null) {
                                alert("Message:" + extraMessage);
                            }
                        }
                    });
        }
    }

    public static void reload() {
        Window.Location.reload();
    }

    public static void alert(String s) {
        Window.alert(s);
    }

    public static void info(String s) {
        MessageBox.info("Info", s, null);
    }

    /**
     * Blocks until the user answers the browser's confirm dialog; true means OK.
     */
    public static boolean confirm(String s) {
        return Window.confirm(s);
    }

    public static void assign(String url) {
        Window.Location.assign(url);
    }

    /**
     * Returns null when the parameter is absent from the page URL.
     */
    public static String getParameter(String param) {
        return Window.Location.getParameter(param);
    }

    /**
     * Query-string parameter names. getServerHome reads cid, c and d, and the text it appends
     * repeats the same names literally.
     */
    public static final String PM_ACTION = "act";
    public static final String PM_CUSTOMER_ID = "cid";
    public static final String PM_CURL = "c";
    public static final String PM_DOMAIN = "d";
    public static final String PM_TICKET_ID = "tid";
    public static final String PM_CUSTOMER = "customer";

    /**
     * Uses the customer's comma-separated priority alias only when it splits into exactly four
     * parts, one for each priority from 0 to 3; otherwise all labels come from the localized
     * constants. Example: alias "P4,P3,P2,P1" with priority 2 returns "P2", while a three-part
     * alias falls back to the constants for every priority. Priorities outside 0 to 3 give an
     * empty string. Needs a current customer and _constants to be set.
     */
    public static String getPriorityLabel(short priority) {
        String label = "";
        String priorityAlias = getCustomer().getPriorityAlias();
        String[] alias = null;
        if (priorityAlias != null) {
            alias = priorityAlias.split(",");
            if (alias.length != 4) {
                alias = null;
            }
        }
        switch (priority) {
            case 0:
                label = alias == null ? _constants.priorityLow() : alias[0];
                break;
            case 1:
                label = alias == null ? _constants.priorityNormal() : alias[1];
                break;
            case 2:
                label = alias == null ? _constants.priorityHigh() : alias[2];
                break;
            case 3:
                label = alias == null ? _constants.priorityUrgent() : alias[3];
                break;
        }
        return label;
    }

    /**
     * JSNI call into an md5 function that the host page must define on the window; if that
     * function is missing, the call fails in JavaScript.
     */
    public static native String md5(String str) /*-{
        return $wnd.md5(str);
    }-*/;

    public static final String STARS_8 = "********";

    /**
     * Builds a centered box with a sandglass image and the message, wraps it in a ConfirmDialog
     * and shows it before returning. The message is concatenated into HTML without escaping, so it
     * is rendered as markup. A closable dialog hides OK, relabels Cancel as Hide and gets 130
     * pixels of height to fit the button row. A non-closable one has no buttons and is 70 pixels
     * high, so the caller must hide the returned dialog itself.
     */
    public static ConfirmDialog createWaitingDialog(String title, String message, boolean closable) {
        LayoutContainer c = new LayoutContainer();
        c.setStyleAttribute("text-align", "center");
        Image img = new Image("./img/hd/sandglass.gif");
        c.add(img);
        c.add(new Html("<div style=\"font-size:12px;font-weight:bold;color:gray;padding:5px\">"
                + message + "</div>"));
        c.setLayoutOnChange(true);

        // doOk is left empty because the OK button is hidden or removed in both modes.
        ConfirmDialog d = new ConfirmDialog(c, true) {
            @Override
            public void doOk() {
            }
        };
        if (closable) {
            d.hideOkButton();
            d.getCancelButton().setText("Hide");
            d.setSize(245, 130);
        } else {
            d.setButtons("");
            d.setSize(245, 70);
        }

        d.setHeadingHtml(title);
        d.setLayout(new FitLayout());
        d.setAutoSize(false);
        // The header close control is off in both modes, so only the Hide button, when present,
        // lets the user dismiss the dialog.
        d.setClosable(false);
        d.show();
        return d;
    }

    /**
     * Each call starts its own timer that asks the server for the reply-mail status every 5000 ms;
     * the repeat does not wait for a pending response. Polling stops on any RPC failure and on any
     * final result. The cancel calls inside the callback resolve to the enclosing Timer, since
     * AsyncCallback has no such method.
     */
    public static void handleSendReplyEmail() {
        final Timer timer = new Timer() {
            @Override
            public void run() {
                ServiceProvider.getInstance().getMainService().sendMailCallback(
                        new AsyncCallback<String[]>() {
                            @Override
                            public void onFailure(Throwable throwable) {
                                cancel();
                                AppGlobal.handleRequestException(throwable);
                            }

                            @Override
                            public void onSuccess( String[] arr) {
                                // Result protocol: null, or exactly ["email_sending"], means the
                                // mail is still sending and polling continues. A first element
                                // "succeed" means success, with an optional second element naming
                                // a DOM element to mark. Anything else, including a longer array
                                // that starts with "email_sending", is a failure with an optional
                                // element id and detail text.
                                if (arr == null) {
                                    return;
                                } else if (arr != null && arr.length == 1 && "email_sending".equals(arr[0])) {
                                    return;
                                } else if (arr != null && arr.length > 0 && "succeed".equals(arr[0])) {
                                    // Example: ["succeed", "m1"] moves the element with id m1 from
                                    // the error class to the succeed class and shows a success
                                    // notice; ["succeed"] alone only shows the notice.
                                    if (arr != null && arr.length == 2) {
                                        Element elem = XDOM.getElementById(arr[1]);
                                        if (elem != null) {
                                            elem.removeClassName("error");
                                            elem.addClassName("succeed");
                                        }
                                    }
                                    Info.display(_constants.message(), getAppConstants().emailSendSucceed());
                                } else {
                                    String msg = getAppConstants().emailSendFailed();
                                    // Example: ["failed", "m1", "timeout"] marks m1 as error, sets
                                    // its tooltip to "timeout" and appends that text to the alert.
                                    // A one-element failure shows only the generic text, and an
                                    // array longer than three skips the element update.
                                    if (arr != null && (arr.length == 2 || arr.length == 3)) {
                                        Element elem = XDOM.getElementById(arr[1]);
                                        if (elem != null) {
                                            elem.removeClassName("succeed");
                                            elem.addClassName("error");
                                            if (arr.length == 3) {
                                                elem.setTitle(arr[2]);
                                                msg += "\n" + arr[2];
                                            }

                                        }
                                    }
                                    AppGlobal.alert(msg);
                                }
                                cancel();
                            }
                        }
                );
            }
        };
        timer.scheduleRepeating(5000);
    }

    /**
     * Precisions used by getFormat and getDateTimeFormat, from seconds down to the year.
     */
    public static enum DateFormat {
        YMD_HMS,
        YMD_HM,
        YMD_H,
        YMD,
        YM,
        Y
    }

    /**
     * Removes every run from '<' to the next '>' that has at least one character between them,
     * without decoding entities; null gives an empty string. Example: "<b>Hi</b> there" becomes
     * "Hi there", and "a < b > c" becomes "a  c".
     */
    public static String stripTags(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("<\\/?[^>]+>", "");
    }

    /**
     * GWT's bundled zone definitions; each method returns one zone as a JSON string, which
     * getTimeZoneData(String) parses.
     */
    private static TimeZoneConstants timeZoneConstants = GWT.create(TimeZoneConstants.class);
    /**
     * Serves both as the ordered list of selectable zones with their display labels and as the
     * only table getUserTimeZoneData searches. Lookups by key rely on TimeZoneData's equals and
     * hashCode.
     */
    private static LinkedHashMap<TimeZoneData, String> id2Timezones;

    private static TimeZoneInfo getTimeZoneInfo(String json) {
        return TimeZoneInfo.buildTimeZoneData(json);
    }

    /**
     * Keeps the raw JSON so a TimeZone can be rebuilt from it later, plus the zone id and standard
     * offset read from it. getTimeZoneDisplayName compares that offset when an id is missing.
     */
    private static TimeZoneData getTimeZoneData(String json) {
        TimeZoneData data = new TimeZoneData();
        TimeZoneInfo info = getTimeZoneInfo(json);
        data.setJson(json);
        data.setId(info.getID());
        data.setOffset(info.getStandardOffset());
        return data;
    }

    /**
     * With an id, looks the object up as a key. Without one, returns the label of the first entry
     * in table order whose standard offset matches, so zones that share an offset always map to
     * the earliest one listed. Null input or no match gives null.
     */
    public static String getTimeZoneDisplayName(TimeZoneData timeZoneData) {
        if (timeZoneData == null) {
            return null;
        }
        Map<TimeZoneData, String> map = getTimeZoneData();
        if (timeZoneData.getId() == null) {
            for (Map.Entry<TimeZoneData, String> entry : map.entrySet()) {
                if (entry.getKey().getOffset() == timeZoneData.getOffset()) {
                    return entry.getValue();
                }
            }
            return null;
        } else {
            return map.get(timeZoneData);
        }

    }

    /**
     * 根据时区ID查找TimeZoneData
     */
    public static TimeZoneData getUserTimeZoneData(String id) {
        // Builds the table on first use, then scans it linearly comparing ids; a null id matches
        // nothing and gives null.
        if (id2Timezones == null) {
            getTimeZoneData();
        }
        for (Map.Entry<TimeZoneData, String> entry : id2Timezones.entrySet()) {
            if (entry.getKey().getId().equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Built once, in insertion order following the offsets shown in the labels. The same map
     * instance is returned every time, so a caller that modifies it changes every later lookup.
     * Labels are fixed English text rather than AppConstants entries.
     */
    public static LinkedHashMap<TimeZoneData, String> getTimeZoneData() {
        if (id2Timezones == null) {
            id2Timezones = new LinkedHashMap<TimeZoneData, String>();
            // Pacific
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificKwajalein()),
                    "(GMT-12:00) International Date Line West");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificMidway()),
                    "(GMT-11:00) Midway Island, Samoa");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificHonolulu()),
                    "(GMT-10:00) Hawaii");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaJuneau()),
                    "(GMT-09:00) Alaska");
            // Los_Angeles
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaLosAngeles()),
                    "(GMT-08:00) Pacific Time (US and Canada); Tijuana");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaChihuahua()),
                    "(GMT-07:00) Chihuahua, La Paz, Mazatlan");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaDenver()),
                    "(GMT-07:00) Mountain Time (US and Canada)");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaPhoenix()),
                    "(GMT-07:00) Arizona");
            // Mexico
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaMonterrey()),
                    "(GMT-06:00) Guadalajara, Mexico City, Monterrey");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaGuatemala()),
                    "(GMT-06:00) Central America");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaChicago()),
                    "(GMT-06:00) Central Time (US & Canada)");
            // Peru
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaLima()),
                    "(GMT-05:00) Bogota, Lima, Quito");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaNewYork()),
                    "(GMT-05:00) Eastern Time (US & Canada)");
            // South America
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaCaracas()),
                    "(GMT-04:00) Caracas, La Paz");
            // South America
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaManaus()),
                    "(GMT-04:00) Manaus");
            // Chile
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaSantiago()),
                    "(GMT-04:00) Santiago");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.americaBuenosAires()),
                    "(GMT-03:00) Buenos Aires, Georgetown");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.atlanticCapeVerde()),
                    "(GMT-01:00) Cape Verde Islands");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.atlanticAzores()),
                    "(GMT-01:00) Azores");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeDublin()),
                    "(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London");
            // Several zones share one label offset. Each stays a separate key, and their order
            // here decides which label getTimeZoneDisplayName returns for id-less data with that
            // standard offset.
            id2Timezones.put(getTimeZoneData(timeZoneConstants.africaCasablanca()),
                    "(GMT) Casablanca, Monrovia");
            // Europe
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeAmsterdam()),
                    "(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeBelgrade()),
                    "(GMT+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeParis()),
                    "(GMT+01:00) Brussels, Copenhagen, Madrid, Paris");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeSarajevo()),
                    "(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeBucharest()),
                    "(GMT+2.00) Bucharest");
            // Africa
            id2Timezones.put(getTimeZoneData(timeZoneConstants.africaHarare()),
                    "(GMT+02:00) Harare, Pretoria");
            // Central Europe and the Baltics
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeHelsinki()),
                    "(GMT+02:00) Helsinki, Kiev, Riga, Sofia, Tallinn, Vilnius");
            // Egypt
            id2Timezones.put(getTimeZoneData(timeZoneConstants.africaCairo()),
                    "(GMT+02:00) Cairo");
            // Greece
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeAthens()),
                    "(GMT+02:00) Athens, Bucharest, Istanbul");
            // Israel
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaJerusalem()),
                    "(GMT+02:00) Jerusalem");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeMinsk()),
                    "(GMT+02:00) Minsk");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.africaWindhoek()),
                    "(GMT +02:00) Windhoek");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaBaghdad()),
                    "(GMT+03:00) Baghdad");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaKuwait()),
                    "(GMT+03:00) Kuwait, Riyadh");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.europeMoscow()),
                    "(GMT+03:00) Moscow, St. Petersburg, Volgograd");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.africaNairobi()),
                    "(GMT+03:00) Nairobi");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaTehran()),
                    "(GMT+03:30) Tehran");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaMuscat()),
                    "(GMT+04:00) Abu Dhabi, Muscat");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaBaku()),
                    "(GMT +04:00) Baku");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaYerevan()),
                    "(GMT+04:00) Yerevan");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaKabul()),
                    "(GMT+04:30) Kabul");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaKarachi()),
                    "(GMT+05:00) Islamabad, Karachi, Tashkent");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaAlmaty()),
                    "(GMT+06:00) Almaty, Novosibirsk");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaDhaka()),
                    "(GMT+06:00) Astana, Dhaka");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaRangoon()),
                    "(GMT+06:30) Yangon (Rangoon)");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaKrasnoyarsk()),
                    "(GMT+07:00) Krasnoyarsk");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaBangkok()),
                    "(GMT+07:00) Bangkok, Hanoi, Jakarta");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaHongKong()),
                    "(GMT+08:00) Beijing, Chongqing, Hong Kong SAR, Urumqi");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaSingapore()),
                    "(GMT+08:00) Kuala Lumpur, Singapore");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaPerth()),
                    "(GMT+08:00) Perth");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaTaipei()),
                    "(GMT+08:00) Taipei");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaIrkutsk()),
                    "(GMT+08:00) Irkutsk, Ulaanbaatar");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaTokyo()),
                    "(GMT+09:00) Osaka, Sapporo, Tokyo");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaSeoul()),
                    "(GMT+09:00) Seoul");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaYakutsk()),
                    "(GMT+09:00) Yakutsk");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaAdelaide()),
                    "(GMT+09:30) Adelaide");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaDarwin()),
                    "(GMT+09:30) Darwin");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaBrisbane()),
                    "(GMT+10:00) Brisbane");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaVladivostok()),
                    "(GMT+10:00) Vladivostok");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificGuam()),
                    "(GMT+10:00) Guam, Port Moresby");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaHobart()),
                    "(GMT+10:00) Hobart");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.australiaSydney()),
                    "(GMT+10:00) Canberra, Melbourne, Sydney");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.asiaMagadan()),
                    "(GMT+11:00) Magadan, Solomon Islands, New Caledonia");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificAuckland()),
                    "(GMT+12:00) Auckland, Wellington");
            id2Timezones.put(getTimeZoneData(timeZoneConstants.pacificFiji()),
                    "(GMT+12:00) Fiji Islands, Kamchatka, Marshall Islands");
        }
        return id2Timezones;
    }
}
