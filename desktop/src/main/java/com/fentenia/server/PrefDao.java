/*
 * Stores and loads one customer's settings and account records through plain JDBC, with the
 * customer ID held by the Dao4Customer base set once in the constructor. Personal preferences sit
 * in one fm_personal_pref row per user, and global preferences in one fm_global_pref row per type.
 * Both keep their parts as XML text that ObjectXMLConvertor turns into objects and back. The rest
 * of the class reads and writes the account owner, billing orders, the edition and the WB list,
 * and emailAllowed and getMaxStaffCount combine those reads into decisions. Each database method
 * opens its own connection and closes it in finally through DBUtils.close. SQL errors are logged
 * and come back as null, false or nothing, and stored XML that fails to decode is deleted or
 * nulled so the next read starts empty.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.Customer;
import com.fentenia.data.PortletConfig;
import com.fentenia.data.PrefAdmin;
import com.fentenia.data.PrefEndUser;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.SsoSetting;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission;
import com.vellelor.web.shared.HomeConfig;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * An instance is bound to the single customer ID given to the constructor, and all queries except
 * saveOrder filter on that ID rather than taking it as a parameter.
 */
public class PrefDao extends Dao4Customer {

    static Log _logger = LogFactory.getLog(PrefDao.class);

    /**
     * Shared by all instances and used only by saveDefaultSsoSettings to draw the seed for a new
     * shared secret.
     */
    private static final SecureRandom SECRET_RANDOM = new SecureRandom();

    public PrefDao(long customerID) {
        super(customerID);
    }

    /**
     * Loads a user's personal preferences and builds the PrefPersonal subclass that matches the
     * user's role in user_t. It returns null when there is no row (including a user missing from
     * user_t, since the join is an inner join), when an SQL error occurs, or when stored XML fails
     * to decode; in the last case the row is deleted first.
     */
    public PrefPersonal getPrefPersonal(long userId) {

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;

        try{

            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select p.customer_id_c, p.user_id_c, p.pref_general_c, p.pref_appearance_c, p.pref_dashboard_c, p.pref_permission_c, ");
            sqlBuilder.append("u.role_c ");
            sqlBuilder.append("from fm_personal_pref p ");
            sqlBuilder.append("inner join user_t u on (u.customer_id_c=p.customer_id_c and p.user_id_c=u.id_c) ");
            sqlBuilder.append("where p.user_id_c=? and p.customer_id_c=?");

            // Only the first row is read, so a forward-only, read-only cursor is enough.
            statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setLong(1, userId);
            statement.setLong(2, getCustomerID());

            rst = statement.executeQuery();

            if (rst.next()){

                try{

                    String xmlGeneral = rst.getString("pref_general_c");
                    String xmlAppearances = rst.getString("pref_appearance_c");
                    String xmlDashboard = rst.getString("pref_dashboard_c");
                    String xmlPermission = rst.getString("pref_permission_c");

                    PrefPersonal prefPersonal = null;

                    int role = rst.getInt("role_c");

                    // The role decides the concrete class, so callers can downcast by role. For
                    // example, ROLE_TECHNICIAN yields a PrefTechnician, which is what lets the
                    // permission XML be attached further down. A role matching none of the three
                    // constants gets a plain PrefPersonal.
                    switch (role){

                        case User.ROLE_ADMIN:
                            prefPersonal = new PrefAdmin();
                            break;

                        case User.ROLE_TECHNICIAN:
                            prefPersonal = new PrefTechnician();
                            break;

                        case User.ROLE_ENDUSER:
                            prefPersonal = new PrefEndUser();
                            break;

                        default:
                            prefPersonal = new PrefPersonal();
                    }

                    new PrefPersonal();

                    // A null column leaves that part unset by this method, so a row created by
                    // writePrefPermission alone, with only the permission column filled, still
                    // loads.
                    if (xmlGeneral != null){
                        PrefPersonal.PrefGeneral prefGeneral = (PrefPersonal.PrefGeneral)ObjectXMLConvertor.getInstance().fromXML(xmlGeneral);
                        prefPersonal.setPrefGeneral(prefGeneral);
                    }

                    if (xmlAppearances != null){
                        PrefPersonal.PrefAppearance prefAppearance = (PrefPersonal.PrefAppearance)ObjectXMLConvertor.getInstance().fromXML(xmlAppearances);
                        prefPersonal.setPrefAppearance(prefAppearance);
                    }

                    if (xmlDashboard != null){
                        PrefPersonal.PrefDashboard prefDashboard = (PrefPersonal.PrefDashboard)ObjectXMLConvertor.getInstance().fromXML(xmlDashboard);
                        prefPersonal.setPrefDashboard(prefDashboard);
                    }

                    // Only objects that are PrefTechnician or a subtype get the permission part,
                    // and for other roles the column is read but ignored.
                    if (prefPersonal instanceof PrefTechnician && xmlPermission != null) {
                        ((PrefTechnician) prefPersonal).setPrefPermission((PrefTechnician.PrefPermission)ObjectXMLConvertor.getInstance().fromXML(xmlPermission));
                    }

                    return prefPersonal;

                }catch (Exception e) {

                    // Any exception lands here, including a ClassCastException when the XML
                    // decodes to an unexpected type. Deleting the row makes this call return null,
                    // and the next writePrefPersonal then finds zero rows to update and inserts a
                    // fresh one.
                    _logger.error("", e);

                    // the stored personal preference is broken, reset it
                    String sql = "delete from fm_personal_pref where user_id_c=? and customer_id_c=?";
                    statement = conn.prepareStatement(sql);
                    statement.setLong(1, userId);
                    statement.setLong(2, getCustomerID());
                    statement.executeUpdate();
                    // Closes only the delete statement; the connection and result set are still
                    // closed in finally.
                    DBUtils.close(null, statement, null);
                }

            }

        }catch(SQLException e){
            _logger.error("", e);
        }finally{
            DBUtils.close(conn, statement, rst);
        }

        // Reached when no row was found, after a broken row was deleted, or after an SQL error.
        return null;
    }

    /**
     * Saves one part of a user's personal preferences, chosen by prefType, or all three for any
     * other value. It updates first and inserts when no row exists. It returns the same object,
     * with its dashboard portlets possibly reordered, or null on an SQL error.
     */
    public PrefPersonal writePrefPersonal(long userId, int prefType, PrefPersonal prefPersonal) {
        Connection conn = null;
        PreparedStatement statement = null;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("UPDATE fm_personal_pref ");

            switch (prefType){
                case PrefPersonal.PREF_GENERAL:
                    sqlBuilder.append("SET PREF_GENERAL_C=? ");
                    break;

                case PrefPersonal.PREF_APPEARANCE:
                    sqlBuilder.append("SET PREF_APPEARANCE_C=? ");
                    break;

                case PrefPersonal.PREF_DASHBOARD:
                    sqlBuilder.append("SET PREF_DASHBOARD_C=?");
                    break;

                default:
                    sqlBuilder.append("SET PREF_GENERAL_C=?, PREF_APPEARANCE_C=?, PREF_DASHBOARD_C=? ");
                    break;
            }

            // Both IDs are numbers written straight into the SQL text, so the only bind parameters
            // are those in the SET clause, numbered from 1, which the second switch must match.
            sqlBuilder.append("WHERE user_id_c=").append(userId);
            sqlBuilder.append(" AND CUSTOMER_ID_C=").append(getCustomerID());

            statement = conn.prepareStatement(sqlBuilder.toString());

            // All three XML strings are built whatever prefType is, because the insert fallback
            // below writes all three columns.
            String xmlGeneral = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefGeneral());
            String xmlAppearance = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefAppearance());

            // Portlets are sorted by PortletConfig's natural order and written back into the list
            // returned by getPortletConfigs, so the caller's object is changed in place and the
            // stored XML keeps the sorted order. An empty or null list is left alone.
            if (prefPersonal.getPrefDashboard() != null) {

                List<PortletConfig> portlets = prefPersonal.getPrefDashboard().getPortletConfigs();

                if (portlets != null && portlets.size() > 0) {
                    Object[] objects = portlets.toArray();
                    PortletConfig[] configs = new PortletConfig[objects.length];
                    for (int i = 0; i < configs.length; i++) {
                        configs[i] = (PortletConfig) objects[i];
                    }
                    Arrays.sort(configs);
                    prefPersonal.getPrefDashboard().getPortletConfigs().clear();
                    for (PortletConfig config : configs) {
                        prefPersonal.getPrefDashboard().getPortletConfigs().add(config);
                    }
                }
            }

            // Serialized only after sorting, so the XML reflects the new order.
            String xmlDashboard = ObjectXMLConvertor.getInstance().toXML(prefPersonal.getPrefDashboard());

            switch (prefType){

                case PrefPersonal.PREF_GENERAL:
                    statement.setString(1, xmlGeneral);
                    break;

                case PrefPersonal.PREF_APPEARANCE:
                    statement.setString(1, xmlAppearance);
                    break;

                case PrefPersonal.PREF_DASHBOARD:
                    statement.setString(1, xmlDashboard);
                    break;

                default:
                    statement.setString(1, xmlGeneral);
                    statement.setString(2, xmlAppearance);
                    statement.setString(3, xmlDashboard);
                    break;
            }

            // Zero affected rows means the user has no fm_personal_pref row yet.
            int affectedRow = statement.executeUpdate();

            // Closed here because the variable is reused for the insert, and finally closes only
            // the last statement held.
            statement.close();

            // The insert stores general, appearance and dashboard together, so a first save of a
            // single part also persists the other two parts from the passed object. The permission
            // column is left to writePrefPermission.
            if (affectedRow==0){

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("INSERT INTO fm_personal_pref (CUSTOMER_ID_C, user_id_c, PREF_GENERAL_C, ");
                sqlBuilder.append("PREF_APPEARANCE_C, PREF_DASHBOARD_C) VALUES(?,?,?,?,?)");
                statement = conn.prepareStatement(sqlBuilder.toString());

                statement.setLong(1, getCustomerID());
                statement.setLong(2, userId);
                statement.setString(3, xmlGeneral);
                statement.setString(4, xmlAppearance);
                statement.setString(5, xmlDashboard);
                statement.executeUpdate();
            }

            return prefPersonal;

        }catch(SQLException e){
            _logger.error("", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }

        return null;
    }

    /**
     * Rebuilds the customer's PrefGlobal from one fm_global_pref row per type and makes sure SSO
     * settings exist, creating and storing default ones if needed. It returns null on an SQL
     * error.
     */
    public PrefGlobal getPrefCustomer() {

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;

        try{

            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT CUSTOMER_ID_C, TYPE_C, VALUE_C FROM fm_global_pref WHERE CUSTOMER_ID_C=").append(getCustomerID());
            statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rst = statement.executeQuery();

            PrefGlobal prefGlobal = new PrefGlobal();

            while (rst.next()){

                try{
                    int type = rst.getInt("TYPE_C");
                    String xml = rst.getString("VALUE_C");

                    // Rows whose type matches no case are skipped. Only PREF_GENERAL checks for
                    // null XML before decoding.
                    switch(type){

                        case PrefGlobal.PREF_GENERAL:
                            if (xml!=null){
                                PrefGlobal.PrefGeneral prefGeneral = (PrefGlobal.PrefGeneral)ObjectXMLConvertor.getInstance().fromXML(xml);
                                prefGlobal.setPrefGeneral(prefGeneral);
                            }
                            break;

                        case PrefGlobal.PREF_PERMISSION:
                            PrefGlobal.PrefPermission prefPermission = (PrefGlobal.PrefPermission)ObjectXMLConvertor.getInstance().fromXML(xml);
                            prefGlobal.setPrefPermission(prefPermission);
                            break;

                        case PrefGlobal.PREF_CUSTOMER_SETTINGS:
                            PrefGlobal.PrefCustomerSettings prefCustomerSettings = (PrefGlobal.PrefCustomerSettings)ObjectXMLConvertor.getInstance().fromXML(xml);
                            prefGlobal.setPrefCustomerSettings(prefCustomerSettings);
                            break;

                        case PrefGlobal.PREF_SSO:
                            SsoSetting setting = (SsoSetting)ObjectXMLConvertor.getInstance().fromXML(xml);
                            prefGlobal.setSsoSetting(setting);
                            break;

                        case PrefGlobal.PREF_HOME_CONFIG:
                            HomeConfig config = (HomeConfig)ObjectXMLConvertor.getInstance().fromXML(xml);
                            prefGlobal.setHomeConfig(config);
                            break;
                    }

                } catch (Exception e) {
                    // A failure on any one row deletes every global preference row of the
                    // customer, not just that type. The loop then goes on reading the result set
                    // that is already open.
                    _logger.error("", e);

                    // the stored global preference is broken, reset it
                    String sql = "delete from fm_global_pref where customer_id_c=?";
                    statement = conn.prepareStatement(sql);
                    statement.setLong(1, getCustomerID());
                    statement.executeUpdate();
                }
            }

            // Runs when no SSO row was read or it was just deleted. saveDefaultSsoSettings returns
            // null when the customer lookup finds nothing, so the SSO setting can still be null
            // afterwards.
            if (prefGlobal.getSsoSetting()==null)
                prefGlobal.setSsoSetting(saveDefaultSsoSettings());

            return prefGlobal;

        }catch(SQLException e){
            _logger.error("", e);
        }finally{
            DBUtils.close(conn, statement, rst);
        }

        return null;
    }

    /**
     * Creates an SsoSetting with a new shared secret and stores it as the customer's PREF_SSO row
     * through writePrefCustomer. The secret is the SHA-1 hex digest of 32 random bytes, so it is
     * always 40 hex characters. Nothing is written, and null is returned, when the customer record
     * is not found.
     */
    private SsoSetting saveDefaultSsoSettings() {
        SsoSetting settings = new SsoSetting();

        Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(getCustomerID());

        if (c != null) {

            byte[] seed = new byte[32];
            SECRET_RANDOM.nextBytes(seed);
            String secret = DigestUtils.shaHex(seed);
            settings.setSharedSecret(secret);
            PrefGlobal pref = new PrefGlobal();
            pref.setSsoSetting(settings);
            pref = writePrefCustomer(PrefGlobal.PREF_SSO, pref);

            return pref.getSsoSetting();
        }

        return null;
    }

    /**
     * Replaces one global preference type for the customer by deleting its row and inserting the
     * new XML. Rows of other types are untouched. It returns the passed object, or null on an SQL
     * error.
     */
    public PrefGlobal writePrefCustomer(int prefType, PrefGlobal prefGlobal) {
        Connection conn = null;
        PreparedStatement statement = null;

        try{

            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=? AND TYPE_C=?");

            statement = conn.prepareStatement(sqlBuilder.toString());

            statement.setLong(1,getCustomerID());
            statement.setInt(2,prefType);
            statement.executeUpdate();
            // Closed here because the variable is reused for the insert, and finally closes only
            // the last statement held.
            statement.close();

            String xml = null;

            switch (prefType){

                case PrefGlobal.PREF_GENERAL:
                    xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefGeneral());
                    break;

                case PrefGlobal.PREF_PERMISSION:
                    xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefPermission());
                    break;

                case PrefGlobal.PREF_CUSTOMER_SETTINGS:
                    xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getPrefCustomerSettings());
                    break;

                case PrefGlobal.PREF_SSO:
                    xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getSsoSetting());
                    break;

                case PrefGlobal.PREF_HOME_CONFIG:
                    xml = ObjectXMLConvertor.getInstance().toXML(prefGlobal.getHomeConfig());
                    break;
            }

            // When xml is null, for an unmatched prefType or when the convertor yields null, the
            // delete above still took effect, so that type ends up with no row and TicketWorker is
            // not called.
            if (xml != null) {

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES(?,?,?)");
                statement = conn.prepareStatement(sqlBuilder.toString());

                statement.setLong(1, getCustomerID());
                statement.setInt(2, prefType);
                statement.setString(3, xml);
                statement.executeUpdate();

                // Called with the customer ID only after a row has been inserted.
                TicketWorker.getInstance().update(getCustomerID());
            }

            return prefGlobal;

        }catch(SQLException e){
            _logger.error("", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }

        return null;
    }

    /**
     * Reads only the permission column of a user's personal row. A null user, a missing row, or a
     * null or blank value gives null. Blank means empty after trim, so a value of three spaces
     * counts as blank. Undecodable XML sets just that column to null and also gives null, leaving
     * the user's other preference parts in place, unlike getPrefPersonal, which deletes the whole
     * row.
     */
    public PrefTechnician.PrefPermission getPrefPermission(User user) {
        if (user == null)
            return null;

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        PrefTechnician.PrefPermission permission;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select pref_permission_c from fm_personal_pref where customer_id_c=? and user_id_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            statement.setLong(2, user.getId());
            rs = statement.executeQuery();

            if (rs.next()){
                String xml = rs.getString("pref_permission_c");

                if (xml == null || xml.trim().length()<=0)
                    return null;

                try{
                    permission = (PrefTechnician.PrefPermission)ObjectXMLConvertor.getInstance().fromXML(xml);
                }catch (Exception e) {
                    _logger.error("Couldn't decode XML to PrefTechnician.PrefPermission object.");
                    sqlBuilder = new StringBuilder();
                    sqlBuilder.append("update fm_personal_pref set pref_permission_c=null where customer_id_c=? and user_id_c=?");

                    statement = conn.prepareStatement(sqlBuilder.toString());
                    statement.setLong(1, getCustomerID());
                    statement.setLong(2, user.getId());
                    statement.executeUpdate();
                    return null;
                }
                return permission;
            }

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }
        return null;
    }

    /**
     * Saves a user's permission XML by updating the existing fm_personal_pref row or inserting
     * one. A new row has only the permission column filled, and getPrefPersonal treats the other
     * null columns as unset. It returns true unless an SQL error occurs.
     */
    public boolean writePrefPermission(User user, PrefTechnician.PrefPermission permission){
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select  * from fm_personal_pref where customer_id_c=? and user_id_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            statement.setLong(2, user.getId());
            rs = statement.executeQuery();

            if (rs.next()){
                sqlBuilder = new StringBuilder();
                sqlBuilder.append("update fm_personal_pref set pref_permission_c=? where customer_id_c=? and user_id_c=?");

                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setString(1, ObjectXMLConvertor.getInstance().toXML(permission));
                statement.setLong(2, getCustomerID());
                statement.setLong(3, user.getId());
                statement.executeUpdate();

            }else{

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("insert into fm_personal_pref (customer_id_c, user_id_c, pref_permission_c) values(?,?,?)");

                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setLong(1, getCustomerID());
                statement.setLong(2, user.getId());
                statement.setString(3, ObjectXMLConvertor.getInstance().toXML(permission));
                statement.executeUpdate();
            }

            return true;

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }
        return false;
    }

    /**
     * Keeps a single fm_customer_account row per customer by updating it when present and
     * inserting it otherwise. It returns the argument, or null on an SQL error.
     */
    public AccountOwner saveAccountOwner(AccountOwner accountOwner){
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select * from fm_customer_account where customer_id_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            rs = statement.executeQuery();

            if (rs.next()){
                sqlBuilder = new StringBuilder();
                sqlBuilder.append("update fm_customer_account set email_c=?, phone_c=?, country_c=?, " +
                        "vat_c=?, address_c=?, company_name_c=?, company_url_c=? where customer_id_c=?");

                statement = conn.prepareStatement(sqlBuilder.toString());
                // In the update the customer ID is the last parameter (8), while in the insert
                // below it is the first, so the field indexes differ by one between the two
                // branches.
                statement.setString(1, accountOwner.getEmail());
                statement.setString(2, accountOwner.getPhone());
                statement.setString(3, accountOwner.getCountry());
                statement.setString(4, accountOwner.getVat());
                statement.setString(5, accountOwner.getAddress());
                statement.setString(6, accountOwner.getCompanyName());
                statement.setString(7, accountOwner.getCompanyUrl());
                statement.setLong(8, getCustomerID());
                statement.executeUpdate();

            } else {

                sqlBuilder = new StringBuilder();
                sqlBuilder.append("insert into fm_customer_account (customer_id_c, email_c, phone_c, " +
                        "country_c, vat_c, address_c, company_name_c, company_url_c) values(?,?,?,?,?,?,?,?)");

                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setLong(1, getCustomerID());
                statement.setString(2, accountOwner.getEmail());
                statement.setString(3, accountOwner.getPhone());
                statement.setString(4, accountOwner.getCountry());
                statement.setString(5, accountOwner.getVat());
                statement.setString(6, accountOwner.getAddress());
                statement.setString(7, accountOwner.getCompanyName());
                statement.setString(8, accountOwner.getCompanyUrl());
                statement.executeUpdate();
            }

            return accountOwner;

        } catch(SQLException e){
            _logger.error("sql error", e);
        } finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Returns the customer's account owner fields, or null when there is no row or an SQL error
     * occurs.
     */
    public AccountOwner getAccountOwner() {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("select email_c, phone_c, country_c, vat_c, address_c, " +
                    "company_name_c, company_url_c from fm_customer_account where customer_id_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            rs = statement.executeQuery();

            if(rs.next()){
                AccountOwner accountOwner = new AccountOwner();
                accountOwner.setEmail(rs.getString("email_c"));
                accountOwner.setPhone(rs.getString("phone_c"));
                accountOwner.setCountry(rs.getString("country_c"));
                accountOwner.setAddress(rs.getString("address_c"));
                accountOwner.setVat(rs.getString("vat_c"));
                accountOwner.setCompanyName(rs.getString("company_name_c"));
                accountOwner.setCompanyUrl(rs.getString("company_url_c"));

                return accountOwner;
            }

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Inserts one billing row. It uses the order's own customer ID, not this DAO's, and SQL errors
     * are only logged, so the caller gets no signal of failure.
     */
    public void saveOrder(AccountOrder order){

        Connection conn = null;
        PreparedStatement statement = null;

        try{

            conn = getConnection();
            String sql = "insert into fm_billing" +
                    "(customer_id_c, order_id_c, invoice_url_c, subscription_id_c, subscription_url_c, edition_c," +
                    " agents_c, date_c) values(?,?,?,?,?,?,?,?)";

            statement = conn.prepareStatement(sql);
            statement.setLong(1, order.getCustomerId());
            statement.setString(2, order.getOrderID());
            statement.setString(3, order.getInvoiceUrl());
            statement.setString(4, order.getSubscriptionID());
            statement.setString(5, order.getSubscriptionURL());
            statement.setString(6, order.getEdition());
            statement.setInt(7, order.getAgents());
            // Requires order.getDate() to be non-null.
            statement.setTimestamp(8, new Timestamp(order.getDate().getTime()));

            statement.executeUpdate();

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }
    }

    /**
     * Returns one page of the customer's billing orders, newest first. The total comes from a
     * count query built from the same SQL, and both statements have the same single customer
     * placeholder. The result carries the config's offset and the full total, so a pager can show,
     * for instance, position 20 of 35 while the list holds only the page rows. It returns null on
     * an SQL error.
     */
    public BasePagingLoadResult<AccountOrder> getAccountOrders(BasePagingLoadConfig config){

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{

            conn = getConnection();
            String sql = "select * from fm_billing " +
                    "where customer_id_c=? order by date_c desc";

            String countSql = SQL.getInstance().count(sql);
            statement = conn.prepareStatement(countSql);
            statement.setLong(1, getCustomerID());
            int total = getRecordCount(statement);

            String pagingSql = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
            statement = conn.prepareStatement(pagingSql);
            statement.setLong(1, getCustomerID());
            rs = statement.executeQuery();

            List<AccountOrder> orders = new ArrayList<>();

            while (rs.next()){

                AccountOrder accountOrder = new AccountOrder();
                accountOrder.setOrderID(rs.getString("order_id_c"));
                accountOrder.setInvoiceUrl(rs.getString("invoice_url_c"));
                accountOrder.setSubscriptionID(rs.getString("subscription_id_c"));
                accountOrder.setSubscriptionUrl(rs.getString("subscription_url_c"));
                accountOrder.setEdition(rs.getString("edition_c"));
                accountOrder.setAgents(rs.getInt("agents_c"));
                accountOrder.setDate(rs.getTimestamp("date_c"));
                // The customer ID comes from this DAO and is not read from the row.
                accountOrder.setCustomerId(getCustomerID());
                orders.add(accountOrder);
            }

            return new BasePagingLoadResult<>(orders, config.getOffset(), total);

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Takes the customer's own max staff count when it is above zero, otherwise the agent count of
     * the newest billing order, otherwise 1. For example, a stored max of 0 with a latest order
     * for 5 agents gives 5, and with no orders gives 1. It requires the customer lookup to return
     * a record. An SQL error in getLastAccountOrder also leads to 1.
     */
    public int getMaxStaffCount(){

        long cid = getCustomerID();
        Customer customer = DaoManager.getInstance().getCustomerDao().getCustomer(cid);

        if (customer.getMaxStaffCount() > 0)
            return customer.getMaxStaffCount();

        AccountOrder order = getLastAccountOrder();

        if (order == null)
            return 1;

        return order.getAgents();
    }

    /**
     * Sorts by date_c descending and asks the paging helper for offset 0 and limit 1, so the
     * single row read is the order with the latest date. It returns null when there are none or on
     * an SQL error.
     */
    public AccountOrder getLastAccountOrder() {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("select * from fm_billing where customer_id_c=? order by date_c desc");

            String sql = SQL.getInstance().getPagingSQL(sqlBuilder.toString(), 0, 1);
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            rs = statement.executeQuery();

            if(rs.next()){
                AccountOrder accountOrder = new AccountOrder();
                accountOrder.setOrderID(rs.getString("order_id_c"));
                accountOrder.setInvoiceUrl(rs.getString("invoice_url_c"));
                accountOrder.setSubscriptionID(rs.getString("subscription_id_c"));
                accountOrder.setSubscriptionUrl(rs.getString("subscription_url_c"));
                accountOrder.setEdition(rs.getString("edition_c"));
                accountOrder.setAgents(rs.getInt("agents_c"));
                accountOrder.setDate(rs.getTimestamp("date_c"));
                accountOrder.setCustomerId(getCustomerID());

                return accountOrder;
            }

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Writes the edition and service end date into customer_t. The deadline must be non-null, and
     * SQL errors are only logged.
     */
    public void updateEdition(short edition, Date deadline) {

        Connection conn = null;
        PreparedStatement statement = null;

        try {
            conn = getConnection();
            String sql = "update customer_t set edition_c=?, service_end_c=? where customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setShort(1, edition);
            statement.setTimestamp(2, new Timestamp(deadline.getTime()));
            statement.setLong(3, getCustomerID());
            statement.executeUpdate();

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }
    }

    /**
     * Adds a WB list entry after checking that no entry with the same item value exists for the
     * customer. Any match, whatever its type, ends in a ClientException, which passes through the
     * SQLException catch while finally still closes resources. On success the caller's object gets
     * a fresh ID from nextID() and is returned.
     */
    public UserAdmission.WBData addWBItem(UserAdmission.WBData wbItem) throws Exception {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("select * from fm_customer_wblist where item_c=? and customer_id_c=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setString(1, wbItem.getValue());
            statement.setLong(2, getCustomerID());
            rs = statement.executeQuery();

            if (rs.next()) {
                int type = rs.getInt("type_c");

                if (type==wbItem.getType())
                    throw new ClientException(ServerUtils.createErrorMessage("item", wbItem.getValue(), "Already_exists"));

                if (type == 1){
                    throw new ClientException(ServerUtils.createErrorMessage("item", wbItem.getValue(), "Already_exists"));

                } else if (type == 0) {
                    throw new ClientException(ServerUtils.createErrorMessage("item", wbItem.getValue(), "Already_exists"));
                }

                throw new ClientException(ServerUtils.createErrorMessage("item", wbItem.getValue(), "Already_exists"));
            }

            sqlBuilder = new StringBuilder();
            wbItem.setId(nextID());
            sqlBuilder.append("insert into fm_customer_wblist (id_c, customer_id_c, item_c, type_c) values(?,?,?,?)");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, wbItem.getId());
            statement.setLong(2, getCustomerID());
            statement.setString(3, wbItem.getValue());
            statement.setInt(4, wbItem.getType());
            statement.executeUpdate();

            return wbItem;
        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Changes only the item value of an existing entry; its type stays. Rows with the entry's own
     * ID are excluded from the duplicate check, so saving an unchanged value does not raise a
     * ClientException.
     */
    public UserAdmission.WBData modifyWBItem(UserAdmission.WBData item) throws Exception {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try{
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("select * from fm_customer_wblist where customer_id_c=? and item_c=? and id_c<>?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            statement.setString(2, item.getValue());
            statement.setLong(3, item.getId());
            rs = statement.executeQuery();

            if (rs.next()) {
                throw new ClientException(ServerUtils.createErrorMessage("item", item.getValue(), "Already_exists"));
            }

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("update fm_customer_wblist set item_c=? where id_c=? and customer_id_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setString(1, item.getValue());
            statement.setLong(2, item.getId());
            statement.setLong(3, getCustomerID());
            statement.executeUpdate();

            return item;
        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Lists the customer's WB entries, filtered by type unless type is -1. It returns an empty
     * list when nothing matches and null on an SQL error.
     */
    public ArrayList<UserAdmission.WBData> getWBList(int type) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        ArrayList<UserAdmission.WBData> wbList = new ArrayList<>();
        try{
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select id_c, item_c, type_c from fm_customer_wblist where customer_id_c=?");

            // -1 selects every type
            if (type != -1)
                sqlBuilder.append(" and type_c=?");

            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());

            // The type is bound as parameter 2 only when the filter was appended, keeping the
            // indexes in step with the SQL text.
            if (type != -1)
                statement.setInt(2, type);

            rs = statement.executeQuery();

            while(rs.next()){
                UserAdmission.WBData wbData = new UserAdmission.WBData();
                wbData.setId(rs.getLong("id_c"));
                wbData.setType(rs.getInt("type_c"));
                wbData.setValue(rs.getString("item_c"));
                wbList.add(wbData);
            }

            return wbList;

        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, rs);
        }

        return null;
    }

    /**
     * Returns true even when no row matched the ID; false only on an SQL error.
     */
    public boolean deleteWBItem(UserAdmission.WBData item){
        Connection conn = null;
        PreparedStatement statement = null;

        try{
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("delete from fm_customer_wblist where id_c=? and customer_id_c=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, item.getId());
            statement.setLong(2, getCustomerID());
            statement.executeUpdate();

            return true;
        }catch(SQLException e){
            _logger.error("sql error", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }

        return false;
    }

    public boolean emailAllowed(String email){
        List<UserAdmission.WBData> wbList = getWBList(-1);
        boolean included = false;

        if (wbList != null) {
            for (UserAdmission.WBData item : wbList) {

                if (item.getValue() != null && item.getValue().equalsIgnoreCase(email)) {
                    included = true;
                    break;
                }

                // An address with no '@' or with more than one splits into a number of parts other
                // than 2, so only the exact whole-address match applies.
                String[] emailParts = email.split("@");

                if (emailParts.length == 2) {

                    if (emailParts[1].equalsIgnoreCase(item.getValue())) {
                        included = true;
                        break;

                    } else if (("mail." + emailParts[1]).equalsIgnoreCase(item.getValue())) {
                        included = true;
                        break;
                    }
                }
            }
        }

        // type 0: only listed addresses are allowed, type 1: listed addresses are refused
        return wbList == null || wbList.size() == 0
                || (included && wbList.get(0).getType() == UserAdmission.WBData.TYPE_WHITE)
                || (!included && wbList.get(0).getType() == UserAdmission.WBData.TYPE_BLACK);
    }


    /**
     * Sets the type of every WB entry of the customer at once, 0 when enabled and 1 otherwise,
     * which keeps all rows on the single type emailAllowed reads. Any exception, not just an SQL
     * one, is logged and gives false.
     */
    public boolean changeWBList(boolean enabled){
        Connection conn = null;
        PreparedStatement statement = null;

        try{
            conn = getConnection();
            statement = conn.prepareStatement("update fm_customer_wblist set type_c=? where customer_id_c=?");
            statement.setInt(1, enabled?0:1);
            statement.setLong(2, getCustomerID());
            statement.executeUpdate();

            return true;
        }catch (Exception e) {
            _logger.error("", e);
        }finally{
            DBUtils.close(conn, statement, null);
        }

        return false;
    }
}
