/*
 * Reads support tickets for one customer from the database and builds Ticket objects at three
 * levels of detail. Full tickets come with status, people, mails, group, assignees, category,
 * attachments, custom properties, labels and optionally comments. Paged lists come from a count
 * query plus a page query. Summaries come from a single joined query. Methods that open a
 * connection close it in a finally block, while private helpers work on the caller's connection
 * and close only their own statements. List queries build a WHERE clause in a StringBuilder from
 * the customer id, the technician's group permission, the end user's organizations and one of a
 * search condition, a filter or simple paging parameters, then bind the positional values those
 * builders return. Caught failures are logged and turn into null, empty or partly filled results.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.fentenia.data.Attach;
import com.fentenia.data.Condition;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Period;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAppointment;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;
import com.fentenia.web.server.ServiceConstants;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Each instance is bound to one customer id through the superclass. getCustomerID() scopes most
 * WHERE clauses, is copied onto most built tickets, statuses and categories, and picks the
 * per-customer DAOs obtained from DaoManager.
 */
public class TicketReader extends Dao4Customer {
    /**
     * Column names aligned by position with ServiceConstants.TICKET_FIELD_NAMES:
     * prepareSimpleFilterStatement finds a sort key's index in that array and takes the column at
     * the same index here, so reordering either array changes which column is sorted.
     */
    private static final String[] TICKET_FIELDS = {"SUBJECT_C", "CATEGORY_C", "STATUS_C", "PRIORITY_C", "DUE_DATE_C",
            "USER_NAME_C", "CREATE_DATE_C", "LAST_MODIFIED_DATE_C", "LAST_MODIFIED_BY_C", "LAST_COMMENT_BY_C", "TIME_SPEND_C"};
    /**
     * Every catch block in this class logs through this logger with an empty message and the
     * exception's stack trace.
     */
    private static Log _logger = LogFactory.getLog(TicketReader.class);

    public TicketReader(long customerID) {
        super(customerID);
    }

    /**
     * Loads one full ticket without its comments, with the same read-marking rule as the
     * three-argument form.
     */
    public Ticket getTicket(long ticketId, User operator) {
        return getTicket(ticketId, operator, false);
    }

    /**
     * Returns the ticket only when exactly one row comes back, otherwise null; a SQLException
     * while opening the connection is logged and also yields null. The query and all per-ticket
     * lookups run in the private getTickets on the connection opened here.
     */
    public Ticket getTicket(long ticketId, User operator, boolean getComments) {
        Connection conn = null;
        boolean setRead = true;
        // The operator is compared by reference with the User.RULE instance; a load on its behalf
        // leaves IS_NEW_C unchanged, while every other operator, including null, marks a new
        // ticket as read.
        if (User.RULE == operator) {
            setRead = false;
        }
        try {
            conn = getConnection();
            List<Ticket> tickets = getTickets(conn, ticketId, operator, getComments, setRead);
            if (tickets == null || tickets.size() != 1) {
                return null;
            }
            return tickets.get(0);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            // Only the connection is closed here; getTickets closes its own statement and result
            // set.
            DBUtils.close(conn, null, null);
        }
        return null;
    }

    /**
     * Loads full tickets on a connection the caller owns and closes: one ticket by id, or every
     * ticket of the customer when ticketId is -1. The main query supplies only fm_ticket columns
     * and the comment time sum; each row then triggers separate lookups for status, users, type,
     * mails, group, assignees, category, subcategory, attachments, custom properties, linked
     * problem and labels, all on the same connection. A SQLException is logged and the tickets
     * built so far are returned.
     */
    private List<Ticket> getTickets(Connection conn, long ticketId, User operator, boolean getComments, boolean setRead) {
        if (conn == null) {
            throw new NullPointerException("Connection Null.");
        }
        List<Ticket> tickets = new ArrayList<Ticket>();
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {

            StringBuilder sqlBuilder = new StringBuilder();
            // The same column list is used for SELECT and GROUP BY, which makes the comment time
            // sum per ticket; a column added to the select has to join the grouping too.
            String fields = "t.ID_C, t.user_id_c, t.SUBJECT_C, t.PRIORITY_C, t.STATUS_C, t.CATEGORY_ID_C, t.SUB_CATEGORY_ID_C," +
                    " t.DESCRIPTION_C, t.group_id_c, t.MAIL_BOX_C, t.MARK_C, t.TYPE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, t.LAST_MODIFIED_BY_C, " +
                    "t.LAST_COMMENT_BY_C, t.DUE_DATE_C, t.IS_NEW_C, t.super_c";
            sqlBuilder.append("SELECT ").append(fields).append(", ");
            sqlBuilder.append("sum(c.time_spend_c) as ts ");
            sqlBuilder.append("FROM fm_ticket t ");
            // The left join keeps tickets that have no comments; their ts sum is SQL NULL, which
            // getInt reads as 0.
            sqlBuilder.append("left join fm_comment c on c.ticket_id_c=t.id_c ");
            // The ticket id and customer id are appended as numbers into the text, so the
            // statement has no parameters to bind.
            if (ticketId == -1) {
                sqlBuilder.append("WHERE t.customer_id_c=").append(getCustomerID());
            } else {
                sqlBuilder.append("WHERE t.ID_C=").append(ticketId);
            }
            sqlBuilder.append(" group by ").append(fields);

            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            while (rst.next()) {
                long creatorId = -1, lastModifiedBy = -1, lastCommentBy = -1;
                long categoryId = -1, subCategoryId = -1, typeId = -1, groupId = -1;
                short statusId = -1;

                groupId = rst.getLong("group_id_c");
                categoryId = rst.getLong("CATEGORY_ID_C");
                subCategoryId = rst.getLong("SUB_CATEGORY_ID_C");
                Ticket ticket = new Ticket();
                ticket.setID(rst.getLong("ID_C"));
                ticket.setCustomerID(getCustomerID());
                ticket.setSubject(rst.getString("SUBJECT_C"));
                // The description is requested from TicketFile only after the id and customer id
                // have been set on the ticket.
                ticket.setDescription(TicketFile.getDescription(ticket));
                ticket.setMailBox(rst.getString("MAIL_BOX_C"));
                ticket.setMarkAs(rst.getShort("MARK_C"));
                ticket.setDueDate(rst.getTimestamp("DUE_DATE_C"));
                // Only the value 1 makes isNew true; every other stored value counts as not new.
                ticket.setIsNew(rst.getInt("IS_NEW_C") == 1 ? true : false);
                ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
                ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
                ticket.setPriority(rst.getShort("PRIORITY_C"));
                ticket.setTimeSpent(rst.getInt("ts"));
                ticket.setSuper(rst.getInt("super_c") == 1);

                statusId = rst.getShort("STATUS_C");
                typeId = rst.getLong("TYPE_C");
                creatorId = rst.getLong("user_id_c");
                lastModifiedBy = rst.getLong("LAST_MODIFIED_BY_C");
                lastCommentBy = rst.getLong("LAST_COMMENT_BY_C");

                // getTicketStatus never returns null, so the ticket always receives a status
                // object even when fm_status has no matching row.
                TicketStatus status = getTicketStatus(statusId, conn);
                if (status != null) {
                    ticket.setStatus(status);
                }

                // creatorId is passed unchanged; getTicketUser short-circuits only -1 to null and
                // sends every other id to the user DAO.
                User creator = getTicketUser(creatorId, conn);
                if (creator != null) {
                    ticket.setCreator(creator);
                }

                // Negative ids act as markers: -100 becomes User.SYSTEM and -101 becomes
                // User.RULE. Any other value of 0 or below leaves lastModifiedBy unset, and only
                // positive ids are looked up.
                if (lastModifiedBy == -100) {
                    ticket.setLastModifiedBy(User.SYSTEM);
                } else if (lastModifiedBy == -101) {
                    ticket.setLastModifiedBy(User.RULE);
                } else if (lastModifiedBy > 0) {
                    ticket.setLastModifiedBy(getTicketUser(lastModifiedBy, conn));
                }
                // Here the -100 and -101 markers are not turned into SYSTEM or RULE; lastCommentBy
                // is set only for positive ids that the user DAO resolves.
                if (lastCommentBy != -100 && lastCommentBy != -101) {
                    if (lastCommentBy > 0) {
                        ticket.setLastCommentBy(getTicketUser(lastCommentBy, conn));
                    }
                }

                TicketType type = getTicketType(typeId, conn);
                if (type != null) {
                    ticket.setType(type);
                }

                // Addresses are grouped by mail type. From is set only when exactly one FROM
                // address exists, so zero or several leave it unset. Cc and To lists are set only
                // when non-empty.
                HashMap<Integer, ArrayList<String>> mails = getTicketMails(ticket.getID(), conn);
                if (mails != null) {
                    ArrayList<String> l = mails.get(Ticket.MailType.FROM.getID());
                    if (l != null && l.size() == 1) {
                        ticket.setFrom(l.get(0));
                    }
                    l = mails.get(Ticket.MailType.CC.getID());
                    if (l != null && l.size() > 0) {
                        ticket.setCcs(l);
                    }
                    l = mails.get(Ticket.MailType.TO.getID());
                    if (l != null && l.size() > 0) {
                        ticket.setRecipients(l);
                    }
                }

                // Only positive group ids are looked up; a group the customer DAO does not return
                // leaves the ticket without a group.
                if (groupId > 0) {
                    Group group = getGroup(groupId, conn);
                    if (group != null) {
                        ticket.setGroup(group);
                    }
                }

                // A null result, meaning no assignee rows, leaves the ticket's assignee set
                // untouched.
                HashSet<User> assignees = getTicketAssignedTechnicians(ticket.getID(), conn);
                if (assignees != null) {
                    ticket.setAssignTechs(assignees);
                }

                TicketCategory category = getTicketCategory(categoryId, conn);
                if (category != null) {
                    ticket.setCategory(category);
                }

                // The subcategory must belong to categoryId, so a subcategory id stored with a
                // different category id yields no subcategory.
                TicketSubCategory subCategory = getTicketSubCategory(categoryId, subCategoryId, conn);
                if (subCategory != null) {
                    ticket.setSubCategory(subCategory);
                }

                ArrayList<Attach> attachments = getTicketAttachments(ticket.getID(), conn);
                if (attachments != null && attachments.size() > 0) {
                    ticket.setAttaches(attachments);
                }

                HashMap<Long, TicketCustomProperty> properties = getTicketCustomProperties(ticket.getID(), conn);
                if (properties != null && properties.size() > 0) {
                    ticket.setCustomProperties(properties);
                }

                // Stores -1 when the ticket has no problem link.
                long problemID = getLinkedProblemID(ticket.getID(), conn);
                ticket.setLinkedProblemID(problemID);

                // Labels depend on the operator: with a null operator only customer labels come
                // back, otherwise the operator's own labels are added after them.
                ArrayList<TicketLabel> labels = getTicketLabels(ticket.getID(), conn, operator);
                if (labels != null && labels.size() > 0) {
                    ticket.setLabels(labels);
                }

                // The IS_NEW_C update runs after the ticket object was built, so the returned
                // ticket still reports isNew true for the read that cleared the flag.
                if (setRead) {
                    if (ticket != null && ticket.isNew()) {
                        String sql = "UPDATE fm_ticket SET IS_NEW_C=0 WHERE ID_C=" + ticket.getID();
                        statement = conn.prepareStatement(sql);
                        statement.executeUpdate();
                    }
                }

                // Comments are loaded through the ticket DAO's commenter for this customer with
                // the same operator and a true flag; a null result leaves the comments unset.
                if (getComments) {
                    ArrayList<TicketComment> comments = DaoManager.getInstance().
                            getTicketDao(getCustomerID()).getTicketCommenter().getAllTicketComments(ticket.getID(), operator, true);
                    if (comments != null) {
                        ticket.setComments(comments);
                    }
                }
                tickets.add(ticket);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(null, statement, rst);
        }
        return tickets;
    }

    /**
     * Builds a status even when nothing is found: the default flag true, deleted flag false and
     * customer id are set first and remain when fm_status has no row for an out-of-range id,
     * leaving the name unset. The connection belongs to the caller; only the statement and result
     * set are closed here.
     */
    public TicketStatus getTicketStatus(short statusID, Connection conn) throws SQLException {
        TicketStatus status = new TicketStatus();
        status.setID(statusID);
        status.setDefault(true);
        status.setDeleted(false);
        status.setCustomerID(getCustomerID());
        // statusID indexes STATUS_NAMES directly when it lies within the array's bounds; such a
        // status is reported as default and not deleted. Any other id is read from fm_status.
        if (statusID >= 0 && statusID < TicketStatus.STATUS_NAMES.length) {
            status.setName(TicketStatus.STATUS_NAMES[statusID]);
        } else {
            PreparedStatement statement = null;
            ResultSet rst = null;
            try {
                statement = conn.prepareStatement("SELECT NAME_C, DEFAULT_C, DELETED_C FROM fm_status WHERE ID_C=?");
                statement.setShort(1, statusID);
                rst = statement.executeQuery();
                if (rst.next()) {
                    status.setName(rst.getString("NAME_C"));
                    status.setDefault(rst.getInt("DEFAULT_C") == 1);
                    status.setDeleted(rst.getInt("DELETED_C") == 1);
                }
            } finally {
                DBUtils.close(null, statement, rst);
            }
        }
        return status;
    }

    /**
     * Returns null only for -1; any other id, including 0 and the -100 and -101 markers, goes to
     * the user DAO with the caller's connection.
     */
    private User getTicketUser(long userId, Connection conn) throws SQLException {
        if (userId == -1) {
            return null;
        }
        return DaoManager.getInstance().getUserDao(getCustomerID()).getUser(userId, conn);
    }

    /**
     * Delegates to the ticket DAO's typer on the caller's connection; getTickets sets the type
     * only when the result is non-null.
     */
    public TicketType getTicketType(long typeID, Connection conn) throws SQLException {
        return DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketTyper().getTicketType(typeID, conn);
    }

    /**
     * Returns a map from mail TYPE_C to addresses in row order, empty rather than null when the
     * ticket has no mail rows. Example: rows (FROM, a), (CC, b), (CC, c) give FROM mapped to [a]
     * and CC mapped to [b, c].
     */
    private HashMap<Integer, ArrayList<String>> getTicketMails(long ticketID, Connection conn) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ID_C, EMAIL_C, TYPE_C FROM fm_ticket_mail WHERE TICKET_ID_C=?");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, ticketID);
        ResultSet rst = statement.executeQuery();
        HashMap<Integer, ArrayList<String>> mails = new HashMap<Integer, ArrayList<String>>();
        int type;
        ArrayList<String> l;
        while (rst.next()) {
            type = rst.getInt("TYPE_C");
            l = mails.get(type);
            if (l == null) {
                l = new ArrayList<String>();
                mails.put(type, l);
            }
            l.add(rst.getString("EMAIL_C"));
        }
        statement.close();
        rst.close();
        return mails;
    }

    private Group getGroup(long groupId, Connection conn) throws SQLException {
        return DaoManager.getInstance().getCustomerDao().getGroup(groupId, conn);
    }

    /**
     * Collects all assignee ids and closes the result set and statement before the per-user
     * lookups, which then run on the same connection. Ids the user DAO cannot resolve are dropped.
     * The result is null when there are no assignee rows and an empty set when none of them
     * resolve.
     */
    private HashSet<User> getTicketAssignedTechnicians(long ticketId, Connection conn) throws SQLException {
        List<Long> technicianIds = new ArrayList<Long>();
        PreparedStatement statement = conn.prepareStatement("select user_id_c from fm_ticket_assignee where ticket_id_c=?");
        statement.setLong(1, ticketId);
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            technicianIds.add(rs.getLong("user_id_c"));
        }
        rs.close();
        statement.close();
        if (technicianIds.size() > 0) {
            HashSet<User> agents = new HashSet<User>();
            for (long userId : technicianIds) {
                User user = DaoManager.getInstance().getUserDao(getCustomerID()).getUser(userId, conn);
                if (user != null) {
                    agents.add(user);
                }
            }
            return agents;
        }
        return null;
    }

    /**
     * Matches on both the id and this reader's customer id, so a missing category or one belonging
     * to another customer gives null.
     */
    public TicketCategory getTicketCategory(long categoryID, Connection conn) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ID_C, CATEGORY_C, CUSTOMER_ID_C, DESCRIPTION_C FROM fm_category WHERE ID_C=? AND CUSTOMER_ID_C=?");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, categoryID);
        statement.setLong(2, getCustomerID());
        ResultSet rst = statement.executeQuery();
        TicketCategory category = null;
        if (rst.next()) {
            category = new TicketCategory();
            category.setID(categoryID);
            category.setCategory(rst.getString("CATEGORY_C"));
            category.setCustomerID(getCustomerID());
            category.setDescription(rst.getString("DESCRIPTION_C"));
        }
        statement.close();
        rst.close();
        return category;
    }

    /**
     * Returns null unless a row has this subcategory id under the given category id; the row's
     * CATEGORY_C text becomes the subcategory's category text.
     */
    public TicketSubCategory getTicketSubCategory(long categoryID, long subCategoryID, Connection conn) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ID_C, CATEGORY_C, DESCRIPTION_C FROM fm_sub_category WHERE ID_C=? AND CATEGORY_ID_C=?");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, subCategoryID);
        statement.setLong(2, categoryID);
        ResultSet rst = statement.executeQuery();
        TicketSubCategory category = null;
        if (rst.next()) {
            category = new TicketSubCategory();
            category.setID(subCategoryID);
            category.setCategory(rst.getString("CATEGORY_C"));
            category.setCategoryID(categoryID);
            category.setDescription(rst.getString("DESCRIPTION_C"));
        }
        statement.close();
        rst.close();
        return category;
    }

    /**
     * Only attachment rows with type_c 0 are returned, and the list is empty rather than null when
     * there are none. The paged list query counts acnt under the same type_c=0 rule.
     */
    private ArrayList<Attach> getTicketAttachments(long ticketID, Connection conn) throws SQLException {
        ArrayList<Attach> attachments = new ArrayList<Attach>();
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT a.ID_C, a.NAME_C, a.DISPLAY_NAME_C, a.UPLOAD_DATE_C FROM fm_ticket_attach a  ");
        sqlBuilder.append("WHERE a.TICKET_ID_C=? and type_c=0");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, ticketID);
        ResultSet rst = statement.executeQuery();
        while (rst.next()) {
            TicketAttach attachment = new TicketAttach();
            attachment.setID(rst.getLong("ID_C"));
            attachment.setName(rst.getString("NAME_C"));
            attachment.setDisplayName(rst.getString("DISPLAY_NAME_C"));
            attachment.setUploadDate(rst.getTimestamp("UPLOAD_DATE_C"));
            attachment.setTicketId(ticketID);
            attachments.add(attachment);
        }
        statement.close();
        rst.close();
        return attachments;
    }

    /**
     * Joins each stored property value to its attribute definition and keys the result by
     * attribute id, so two property rows for one attribute leave only the later one in the map.
     * VALUE_C holds XML that ObjectXMLConvertor turns back into an object, which must be
     * Serializable.
     */
    private HashMap<Long, TicketCustomProperty> getTicketCustomProperties(long ticketID, Connection conn) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT a.ID_C, a.NAME_C, a.TYPE_C, a.DEFAULT_VALUE_C, a.VISIBLE_C, ");
        sqlBuilder.append("p.ID_C AS PID, p.VALUE_C ");
        sqlBuilder.append("FROM fm_custom_attribute a ");
        sqlBuilder.append("INNER JOIN fm_custom_property p ON p.CUSTOM_ATTR_ID_C=a.ID_C WHERE p.TICKET_ID_C=?");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        statement.setLong(1, ticketID);
        ResultSet rst = statement.executeQuery();
        HashMap<Long, TicketCustomProperty> map = new HashMap<Long, TicketCustomProperty>();
        while (rst.next()) {
            long propertyID = rst.getLong("PID");
            try {
                TicketCustomProperty prop = new TicketCustomProperty();
                prop.setID(propertyID);
                prop.setTicketID(ticketID);
                CustomAttribute attribute = new CustomAttribute();
                attribute.setID(rst.getLong("ID_C"));
                attribute.setName(rst.getString("NAME_C"));
                attribute.setType(rst.getShort("TYPE_C"));
                attribute.setVisibleToUser(rst.getInt("VISIBLE_C") == 1 ? true : false);
                attribute.setCustomerID(getCustomerID());
                attribute.setDefaultValue(rst.getString("DEFAULT_VALUE_C"));
                String xml = rst.getString("VALUE_C");
                Object o = ObjectXMLConvertor.getInstance().fromXML(xml);
                prop.setValue((Serializable) o);
                prop.setCustomAttribute(attribute);
                map.put(attribute.getID(), prop);
            } catch (Exception e) {
                _logger.error("", e);
                sqlBuilder = new StringBuilder();
                sqlBuilder.append("DELETE FROM fm_custom_property WHERE ID_C=?");
                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setLong(1, propertyID);
                statement.executeUpdate();
            }
        }
        statement.close();
        rst.close();
        return map;
    }

    /**
     * Returns the first PROBLEM_ID_C linked to the ticket, or -1 when the ticket has no row in
     * fm_problem_ticket.
     */
    private long getLinkedProblemID(long ticketID, Connection conn) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT PROBLEM_ID_C FROM fm_problem_ticket WHERE TICKET_ID_C=?");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, ticketID);
        ResultSet rst = statement.executeQuery();
        long problemID = -1;
        if (rst.next()) {
            problemID = rst.getLong("PROBLEM_ID_C");
        }
        statement.close();
        rst.close();
        return problemID;
    }

    /**
     * Returns customer labels first, then, for a non-null operator, that operator's labels on the
     * ticket as TicketUserLabel entries owned by the operator. A label id present in both
     * fm_customer_label and fm_user_label for this operator appears twice, once of each kind.
     */
    private ArrayList<TicketLabel> getTicketLabels(long ticketID, Connection conn, User operator) throws SQLException {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT l.ID_C, l.NAME_C, l.COLOR_C, l.FONT_C, l.INDEX_C FROM fm_label l ");
        sqlBuilder.append("INNER JOIN fm_ticket_label tl ON l.ID_C=tl.LABEL_ID_C ");
        // The inner join on fm_customer_label keeps only labels registered as customer labels;
        // their customer id is set from this reader.
        sqlBuilder.append("INNER JOIN fm_customer_label cl ON l.ID_C=cl.LABEL_ID_C ");
        sqlBuilder.append("WHERE tl.TICKET_ID_C=? ");
        PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
        statement.setLong(1, ticketID);
        ResultSet rst = statement.executeQuery();
        ArrayList<TicketLabel> labels = new ArrayList<TicketLabel>();
        while (rst.next()) {
            TicketCustomerLabel label = new TicketCustomerLabel();
            label.setID(rst.getLong("ID_C"));
            label.setName(rst.getString("NAME_C"));
            label.setColor(rst.getString("COLOR_C"));
            label.setIndex(rst.getShort("INDEX_C"));
            label.setFont(rst.getShort("FONT_C"));
            label.setCustomerID(getCustomerID());
            labels.add(label);
        }
        if (operator != null) {
            statement.close();
            rst.close();
            sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT l.ID_C, l.NAME_C, l.COLOR_C, l.FONT_C, l.INDEX_C FROM fm_label l ");
            sqlBuilder.append("INNER JOIN fm_ticket_label tl ON l.ID_C=tl.LABEL_ID_C ");
            sqlBuilder.append(" INNER JOIN fm_user_label ul ON l.ID_C=ul.LABEL_ID_C");
            sqlBuilder.append(" WHERE tl.TICKET_ID_C=? AND ul.USER_id_C=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, ticketID);
            // operator.getId() limits the second query to that operator's labels, and the same
            // operator object is attached to each label built from it.
            statement.setLong(2, operator.getId());
            rst = statement.executeQuery();
            while (rst.next()) {
                TicketUserLabel label = new TicketUserLabel();
                label.setID(rst.getLong("ID_C"));
                label.setName(rst.getString("NAME_C"));
                label.setColor(rst.getString("COLOR_C"));
                label.setIndex(rst.getShort("INDEX_C"));
                label.setFont(rst.getShort("FONT_C"));
                label.setUser(operator);
                labels.add(label);
            }
        }
        statement.close();
        rst.close();
        return labels;
    }

    /**
     * Loads every ticket of the customer, with comments, without clearing any IS_NEW_C flag and
     * with no operator, so only customer labels are attached. The pre-built empty list is returned
     * only when getConnection throws.
     */
    public List<Ticket> getAllTickets() {
        Connection conn = null;
        List<Ticket> tickets = new ArrayList<Ticket>();
        try {
            conn = getConnection();
            return getTickets(conn, -1, null, true, false);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, null, null);
        }
        return tickets;
    }

    /**
     * Runs the paged list with a search condition and no filter; returns the total match count
     * while the caller's list receives the page.
     */
    public int searchTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        return getTickets(simplePagingConfig, tickets, condition, null);
    }

    /**
     * Runs the paged list with a TicketFilter and no search condition; returns the total while the
     * caller's list receives the page.
     */
    public int filterTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketFilter filter) {
        return getTickets(simplePagingConfig, tickets, null, filter);
    }

    /**
     * Runs a count query and, when it finds rows, a page query, both built with the same WHERE
     * parts: customer id, mark rule, technician group permission, end-user ownership, then one of
     * search condition, filter or simple paging parameters, tried in that order. Returns the count
     * and appends the page's tickets to the caller's list; with a count of 0 the list is left
     * unchanged. Tickets here are light: creator, editor and commenter carry only id and name, and
     * the type only its id.
     */
    private int getTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketSearchCondition condition, TicketFilter filter) {
        final int start = simplePagingConfig.getOffset();
        final int limit = simplePagingConfig.getLimit();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        int total = 0;
        try {
            // The optional user parameter names the requesting user: a technician yields a group
            // permission, an end user an ownership restriction, and any other role or an unknown
            // name neither.
            String userName = simplePagingConfig.getParameter("user");
            PrefTechnician.PrefPermission permission = null;
            User user = null;
            User tech = null;
            User end = null;
            List<Organization> sharedOrganizations = new ArrayList<Organization>();
            if (userName != null) {// only for tech and user
                user = DaoManager.getInstance().getUserDao(getCustomerID()).getUser(userName);
                if (user != null) {
                    if (user.getRole() == User.ROLE_TECHNICIAN) {
                        tech = user;
                        permission = DaoManager.getInstance().getPrefDao(getCustomerID()).getPrefPermission(user);
                    } else if (user.getRole() == User.ROLE_ENDUSER) {
                        end = user;
                        // Only organizations flagged as shared are kept; an end user with none of
                        // them is limited to tickets they created.
                        if (user.getOrganizations() != null && user.getOrganizations().size() > 0) {
                            for (Organization organization : user.getOrganizations()) {
                                if (organization.shared()) {
                                    sharedOrganizations.add(organization);
                                }
                            }
                        }
                    }
                }
            }
            // Only non_ticket, spam and trash are kept; any other value, null included, becomes
            // all. Example: filter=open becomes all, so in the simple-parameter path the simple
            // filter adds no condition and only the mark rule and the other parts apply.
            String filterType = simplePagingConfig.getParameter("filter");
            if (!"non_ticket".equals(filterType) && !"spam".equals(filterType) && !"trash".equals(filterType)) {
                filterType = "all";
            }
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(t.ID_C) AS CNT ");
            sqlBuilder.append("FROM fm_ticket t ");
            StringBuilder sqlCondition = new StringBuilder();
            sqlCondition.append(" WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
            // In the all view only tickets with MARK_C 0 are counted, unless the search condition
            // has a LABEL term, which lets marked tickets through as well.
            if (!"non_ticket".equals(filterType) && !"spam".equals(filterType) && !"trash".equals(filterType)) {
                if (!getLabelTickets(condition)) {
                    sqlCondition.append(" AND t.MARK_C=0");
                }
            }
            // The count query and the page query apply the same permission and tech, so the total
            // and the page are drawn from the same set of tickets.
            applyPermissionSQL(sqlCondition, permission, tech);
            if (end != null) {// only for user
                if (sharedOrganizations.size() > 0) {
                    // The count query has no user_t join of its own, so one is added before the
                    // organization joins; the page query already joins u and adds only the last
                    // two. Example: shared organizations 5 and 8 give " and (o.id_c=5 or o.id_c=8
                    // ) ".
                    sqlBuilder.append(" inner join user_t u on t.user_id_c=u.id_c ");
                    sqlBuilder.append(" inner join fm_user_organization uo on uo.user_id_c=u.id_c ");
                    sqlBuilder.append(" inner join fm_organization o on uo.organization_id_c=o.id_c ");
                    sqlCondition.append(" and (");
                    int n = sharedOrganizations.size();
                    for (int i = 0; i < n; i++) {
                        sqlCondition.append("o.id_c=").append(sharedOrganizations.get(i).getId());
                        if (i < n - 1) {
                            sqlCondition.append(" or ");
                        }
                    }
                    sqlCondition.append(" ) ");
                } else {
                    sqlCondition.append(" and t.user_id_c=").append(end.getId()).append(" ");
                }
            }
            if (condition != null && condition.getConditions() != null && condition.getConditions().size() > 0) {
                // adjustSearchSql may extend both the FROM part and the condition and returns the
                // values to bind by position, so sqlCondition is appended to sqlBuilder only after
                // it returns.
                Map<Integer, Object> map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(sqlBuilder.toString());
                for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                    statement.setObject(entry.getKey(), entry.getValue());
                }
            } else if (filter != null) {
                // Filter values are written straight into the SQL text, so this branch has nothing
                // to bind.
                prepareFilterStatement(sqlCondition, filter);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(sqlBuilder.toString());
            } else {
                String query = simplePagingConfig.getParameter("query");
                // the subject pattern takes the first parameter, filter parameters follow it
                int queryParams = 0;
                if (query != null) {
                    sqlCondition.append(" AND UPPER(t.SUBJECT_C) LIKE UPPER(?)");
                    queryParams = 1;
                }
                // The returned map is numbered from 1 as if there were no query; adding
                // queryParams shifts it. Example: query abc with map {1: value} binds "%abc%" at 1
                // and the value at 2.
                Map<Integer, Object> map = prepareSimpleFilterStatementCustomer(filterType, sqlBuilder, sqlCondition, simplePagingConfig.getParameters(), false);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(sqlBuilder.toString());
                if (query != null) {
                    statement.setString(1, "%" + query + "%");
                }
                for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                    statement.setObject(entry.getKey() + queryParams, entry.getValue());
                }
            }
            rst = statement.executeQuery();
            if (rst.next()) {
                total = rst.getInt("CNT");
            }
            // Returning here skips the page query; the finally block still closes the connection,
            // statement and result set.
            if (total == 0) {
                return total;
            }
            statement.close();
            sqlBuilder = new StringBuilder();
            sqlCondition = new StringBuilder();
            sqlBuilder.append("SELECT ");
            // The page query joins status, category, creator, last editor, last commenter,
            // comments and the FROM mail, so one row carries everything a list entry needs, with
            // attachments as the only per-ticket lookup. The inner joins on fm_status and user_t
            // require a matching status row and creator row for a ticket to appear.
            sqlBuilder.append("t.ID_C, t.USER_id_C, t.SUBJECT_C, t.PRIORITY_C, t.STATUS_C, t.MARK_C, t.TYPE_C, " +
                    "t.DUE_DATE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, t.LAST_MODIFIED_BY_C, t.LAST_COMMENT_BY_C, " +
                    "t.IS_NEW_C, t.assignees_c, t.sla_rule_executed_c, t.super_c, ");
            sqlBuilder.append("status.ID_C AS STATUS_ID, status.NAME_C AS STATUS_NAME, status.DEFAULT_C AS STATUS_DEFAULT, status.DELETED_C AS STATUS_DELETED, ");
            // acnt counts attachment rows of type 0 and ts sums comment time; these two aggregates
            // are why the query is grouped.
            sqlBuilder.append("count(ta.id_c) as acnt, ");
            sqlBuilder.append("ca.ID_C AS CID, ca.CATEGORY_C, ");
            sqlBuilder.append("u.name_c as creator, ");
            sqlBuilder.append("u2.name_c as lastModifiedBy, ");
            sqlBuilder.append("u3.name_c as lastCommentBy, ");
            sqlBuilder.append("tm.email_c, ");
            sqlBuilder.append("sum(c.time_spend_c) as ts ");
            sqlBuilder.append("FROM fm_ticket t ");
            sqlBuilder.append("INNER JOIN fm_status status ON t.STATUS_C=status.ID_C ");
            sqlBuilder.append("left join fm_ticket_attach ta on (t.id_c=ta.ticket_id_c and ta.type_c=0) ");
            sqlBuilder.append("LEFT JOIN fm_category ca ON t.CATEGORY_ID_C=ca.ID_C ");
            sqlBuilder.append("inner join user_t u on u.id_c=t.user_id_c ");
            sqlBuilder.append("left join user_t u2 on u2.id_c=t.last_modified_by_c ");
            sqlBuilder.append("left join user_t u3 on u3.id_c=t.last_comment_by_c ");
            sqlBuilder.append("left join fm_comment c on c.ticket_id_c=t.id_c ");
            // Only the FROM mail row is joined; it is read later as email_c for the ticket's from
            // address.
            sqlBuilder.append("left join fm_ticket_mail tm on (t.id_c=tm.ticket_id_c and tm.type_c=").append(Ticket.MailType.FROM.getID()).append(") ");
            sqlCondition.append("WHERE t.CUSTOMER_ID_C=").append(getCustomerID());
            // The same mark rule, permission and end-user restriction as in the count query, so
            // the page is drawn from the counted set.
            if (!"non_ticket".equals(filterType) && !"spam".equals(filterType) && !"trash".equals(filterType)) {
                if (!getLabelTickets(condition)) {
                    sqlCondition.append(" AND t.MARK_C=0");
                }
            }
            applyPermissionSQL(sqlCondition, permission, tech);
            if (end != null) {// only for user
                if (sharedOrganizations.size() > 0) {
                    sqlBuilder.append(" inner join fm_user_organization uo on uo.user_id_c=u.id_c ");
                    sqlBuilder.append(" inner join fm_organization o on uo.organization_id_c=o.id_c ");
                    sqlCondition.append(" and (");
                    int n = sharedOrganizations.size();
                    for (int i = 0; i < n; i++) {
                        sqlCondition.append("o.id_c=").append(sharedOrganizations.get(i).getId());
                        if (i < n - 1) {
                            sqlCondition.append(" or ");
                        }
                    }
                    sqlCondition.append(" ) ");
                } else {
                    sqlCondition.append(" and t.user_id_c=").append(end.getId()).append(" ");
                }
            }
            // Lists every non-aggregate column selected above, partly by alias; a column added to
            // the SELECT must be added here too.
            String fields = "t.ID_C, t.USER_id_C, t.SUBJECT_C, t.PRIORITY_C, t.STATUS_C, t.MARK_C, t.TYPE_C, " +
                    "t.DUE_DATE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, t.LAST_MODIFIED_BY_C, t.LAST_COMMENT_BY_C, " +
                    "t.IS_NEW_C, t.assignees_c, t.sla_rule_executed_c, t.super_c, STATUS_ID, STATUS_NAME, STATUS_DEFAULT, STATUS_DELETED, CID, ca.CATEGORY_C, creator, lastModifiedBy," +
                    " lastCommentBy, email_c ";
            if (condition != null && condition.getConditions() != null && condition.getConditions().size() > 0) {
                Map<Integer, Object> map = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSearcher().adjustSearchSql(condition, sqlBuilder, sqlCondition, user);
                // GROUP BY goes after the search conditions and before the ORDER BY that
                // prepareSortSql appends last; only then is the finished text handed to
                // SQL.getPagingSQL with the offset and limit.
                sqlCondition.append(" group by ").append(fields);
                prepareSortSql(simplePagingConfig.getParameter("sortField"), simplePagingConfig.getParameter("sortDir"), sqlCondition);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit));
                for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                    statement.setObject(entry.getKey(), entry.getValue());
                }
            } else if (filter != null) {
                prepareFilterStatement(sqlCondition, filter);
                sqlCondition.append(" group by ").append(fields);
                prepareSortSql(simplePagingConfig.getParameter("sortField"), simplePagingConfig.getParameter("sortDir"), sqlCondition);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit));
            } else {
                String query = simplePagingConfig.getParameter("query");
                // the subject pattern takes the first parameter, filter parameters follow it
                int queryParams = 0;
                if (query != null) {
                    sqlCondition.append(" AND UPPER(t.SUBJECT_C) LIKE UPPER(?)");
                    queryParams = 1;
                }
                Map<Integer, Object> map = prepareSimpleFilterStatementCustomer(filterType, sqlBuilder, sqlCondition, simplePagingConfig.getParameters(), true);
                sqlCondition.append(" group by ").append(fields);
                prepareSortSql(simplePagingConfig.getParameter("sortField"), simplePagingConfig.getParameter("sortDir"), sqlCondition);
                sqlBuilder.append(sqlCondition);
                statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit));
                if (query != null) {
                    statement.setString(1, "%" + query + "%");
                }
                for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                    statement.setObject(entry.getKey() + queryParams, entry.getValue());
                }
            }
            // One Ticket is built per grouped row, with status name and flags taken from the
            // joined fm_status columns rather than from getTicketStatus.
            rst = statement.executeQuery();
            while (rst.next()) {
                Ticket ticket = new Ticket();
                ticket.setCustomerID(getCustomerID());
                ticket.setID(rst.getLong("ID_C"));
                ticket.setSubject(rst.getString("SUBJECT_C"));
                ticket.setPriority(rst.getShort("PRIORITY_C"));
                short statusID = rst.getShort("STATUS_C");
                TicketStatus status = new TicketStatus();
                status.setID(statusID);
                status.setName(rst.getString("STATUS_NAME"));
                status.setDefault(rst.getInt("STATUS_DEFAULT") == 1 ? true : false);
                status.setDeleted(rst.getInt("STATUS_DELETED") == 1 ? true : false);
                ticket.setStatus(status);
                ticket.setMarkAs(rst.getShort("MARK_C"));
                ticket.setIsNew(rst.getInt("IS_NEW_C") == 1 ? true : false);
                TicketType tp = new TicketType();
                tp.setID(rst.getLong("TYPE_C"));
                ticket.setType(tp);
                ticket.setDueDate(rst.getTimestamp("DUE_DATE_C"));
                ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
                ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
                // assignees_c is kept as the raw stored text; assignee users are not resolved in
                // the list view.
                ticket.setAssignees(rst.getString("assignees_c"));
                ticket.setSlaRuleExecuted(rst.getBoolean("sla_rule_executed_c"));
                ticket.setSuper(rst.getInt("super_c") == 1);
                ticket.setDescription(TicketFile.getDescription(ticket));
                //attaches
                int attachSize = rst.getInt("acnt");
                // The attachment list is fetched with a separate query only when the row counted
                // some, so tickets without attachments cost no extra query.
                ticket.setHasAttaches(attachSize);
                if (attachSize > 0) {
                    ArrayList<Attach> attachments = getTicketAttachments(ticket.getID(), conn);
                    if (attachments != null && attachments.size() > 0) {
                        ticket.setAttaches(attachments);
                    }
                }
                // The creator is a bare User with id and name, set for any user_id_c of 0 or more.
                if (rst.getLong("user_id_c") > -1) {
                    User u = new User();
                    u.setName(rst.getString("creator"));
                    u.setId(rst.getLong("user_id_c"));
                    ticket.setCreator(u);
                }
                ticket.setFrom(rst.getString("email_c"));
                long lastModifiedBy = rst.getLong("last_modified_by_c");
                // -100 becomes SYSTEM and -101 RULE; other ids of 0 or more become a bare User
                // only when the joined name is non-blank, so an id with no user_t row is dropped.
                if (lastModifiedBy == -100) {
                    ticket.setLastModifiedBy(User.SYSTEM);
                } else if (lastModifiedBy == -101) {
                    ticket.setLastModifiedBy(User.RULE);
                } else if (lastModifiedBy >= 0) {
                    String un = rst.getString("lastModifiedBy");
                    if (un != null && un.trim().length() > 0) {
                        User u = new User();
                        u.setId(lastModifiedBy);
                        u.setName(un);
                        ticket.setLastModifiedBy(u);
                    }
                }
                long lastCommentBy = rst.getLong("last_comment_by_c");
                // For the last commenter the -100 and -101 markers are also mapped to SYSTEM and
                // RULE, with the same non-blank name rule for other ids.
                if (lastCommentBy == -100) {
                    ticket.setLastCommentBy(User.SYSTEM);
                } else if (lastCommentBy == -101) {
                    ticket.setLastCommentBy(User.RULE);
                } else if (lastCommentBy >= 0) {
                    String un = rst.getString("lastCommentBy");
                    if (un != null && un.trim().length() > 0) {
                        User u = new User();
                        u.setId(lastCommentBy);
                        u.setName(un);
                        ticket.setLastCommentBy(u);
                    }
                }
                // A left join with no category reads CID as 0; both 0 and -1 leave the category
                // unset.
                long cID = rst.getLong("CID");
                if (cID != 0 && cID != -1) {
                    TicketCategory category = new TicketCategory();
                    category.setID(cID);
                    category.setCategory(rst.getString("CATEGORY_C"));
                    ticket.setCategory(category);
                }
                // A ticket without comments has a NULL time sum, which getInt reads as 0.
                ticket.setTimeSpent(rst.getInt("ts"));
                tickets.add(ticket);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return total;
    }

    /**
     * Returns true when any search term targets Ticket.Property.LABEL, and false for a null or
     * empty condition. Both queries use it to drop the MARK_C=0 rule so labelled tickets are found
     * whatever their mark.
     */
    private boolean getLabelTickets(TicketSearchCondition condition) {
        if (condition == null || condition.getConditions() == null || condition.getConditions().size() == 0) {
            return false;
        }
        for (Condition item : condition.getConditions()) {
            if (item.getProperty() == Ticket.Property.LABEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whitelist from client sort keys to SQL expressions of the page query; creator,
     * lastModifiedBy and lastCommentBy are select aliases and ca.CATEGORY_C needs the category
     * join, so the map fits only that query.
     */
    private static final HashMap<String, String> SORT_MAP = new HashMap<String, String>();

    static {
        SORT_MAP.put("creator", "creator");
        SORT_MAP.put("lastModifiedBy", "lastModifiedBy");
        SORT_MAP.put("lastCommentBy", "lastCommentBy");
        SORT_MAP.put("lastModifiedDate", "t.LAST_MODIFIED_DATE_C");
        SORT_MAP.put("subject", "t.SUBJECT_C");
        SORT_MAP.put("category", "ca.CATEGORY_C");
        SORT_MAP.put("status", "t.STATUS_C");
        SORT_MAP.put("priority", "t.PRIORITY_C");
        SORT_MAP.put("createDate", "t.CREATE_DATE_C");
        SORT_MAP.put("dueDate", "t.DUE_DATE_C");
    }

    /**
     * Unknown or null sort keys add nothing, and any direction except DESC in any letter case
     * sorts ascending. Example: subject with desc appends " ORDER BY t.SUBJECT_C DESC". Only map
     * values reach the SQL, so the raw sortField text is never written into the query.
     */
    private void prepareSortSql(String sortField, String sortDir, StringBuilder sqlCondition) {
        String fieldName = null;
        if (sortField != null) {
            fieldName = SORT_MAP.get(sortField);
        }
        if (fieldName != null) {
            String dir = "DESC".equalsIgnoreCase(sortDir) ? "DESC" : "ASC";
            sqlCondition.append(" ORDER BY ").append(fieldName).append(" ").append(dir);
        }
    }

    /**
     * Only the GROUP view adds SQL; any other view, a null permission or a null view adds nothing.
     * tech must be non-null for the GROUP view because its groups are read. Example: groups 2 and
     * 7 with non-group viewing allowed append " and ( t.group_id_c=2 or  t.group_id_c=7 or
     * t.group_id_c<0 ) ".
     */
    public void applyPermissionSQL(StringBuilder sqlCondition, PrefTechnician.PrefPermission permission, User tech) {
        if (permission != null && permission.getPermissionView() != null) {
            switch (permission.getPermissionView().getView()) {
                case GROUP:
                    List<Group> groups = tech.getGroups();
                    if (groups != null && groups.size() != 0) {
                        sqlCondition.append(" and (");
                        int n = groups.size();
                        for (int i = 0; i < n; i++) {
                            sqlCondition.append(" t.group_id_c=").append(groups.get(i).getID());
                            if (i < n - 1) {
                                sqlCondition.append(" or ");
                            }
                        }
                        if (permission.getPermissionView().canViewNonGroupTickets()) {
                            sqlCondition.append(" or t.group_id_c<0 ");
                        }
                        sqlCondition.append(") ");
                    } else if (permission.getPermissionView().canViewNonGroupTickets()) {
                        sqlCondition.append(" and t.group_id_c<0 ");
                    } else {
                        sqlCondition.append(" and t.group_id_c<-1 ");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each non-empty array becomes one AND clause of OR-ed equalities, so values within a field
     * widen the match and separate fields narrow it. Example: statuses {1, 2} and priorities {3}
     * append " AND (t.STATUS_C=1 OR t.STATUS_C=2) AND (t.PRIORITY_C=3)". Values are written into
     * the text, so no bind parameters are added and the numbering of others is not shifted.
     */
    private void prepareFilterStatement(StringBuilder sqlCondition, TicketFilter filter) throws SQLException {
        if (filter != null) {
            short[] statuses = filter.getStatuses();
            if (statuses != null && statuses.length > 0) {
                sqlCondition.append(" AND (");
                int n = statuses.length;
                for (int i = 0; i < n; i++) {
                    sqlCondition.append("t.STATUS_C=").append(statuses[i]);
                    if (i < statuses.length - 1) {
                        sqlCondition.append(" OR ");
                    }
                }
                sqlCondition.append(")");
            }
            short[] types = filter.getTypes();
            if (types != null && types.length > 0) {
                sqlCondition.append(" AND (");
                int n = types.length;
                for (int i = 0; i < n; i++) {
                    sqlCondition.append("t.TYPE_C=").append(types[i]);
                    if (i < types.length - 1) {
                        sqlCondition.append(" OR ");
                    }
                }
                sqlCondition.append(")");
            }
            short[] priorities = filter.getPriorities();
            if (priorities != null && priorities.length > 0) {
                sqlCondition.append(" AND (");
                int n = priorities.length;
                for (int i = 0; i < n; i++) {
                    sqlCondition.append("t.PRIORITY_C=").append(priorities[i]);
                    if (i < priorities.length - 1) {
                        sqlCondition.append(" OR ");
                    }
                }
                sqlCondition.append(")");
            }

            User[] assigns = filter.getAssigns();
            if (assigns != null && assigns.length > 0) {
                sqlCondition.append(" AND (");
                int n = assigns.length;
                for (int i = 0; i < n; i++) {
                    // A null entry stands for tickets whose assignees_c is null or empty; a user
                    // entry matches through fm_ticket_assignee. Example: [user 7, null] yields "
                    // AND (t.id_c IN (SELECT ticket_id_c from fm_ticket_assignee where
                    // user_id_c=7) OR t.assignees_c is null or t.assignees_c='')".
                    if (assigns[i] != null) {
                        sqlCondition.append("t.id_c IN (SELECT ticket_id_c from fm_ticket_assignee where user_id_c=").append(assigns[i].getId()).append(")");
                    } else {
                        sqlCondition.append("t.assignees_c is null or t.assignees_c=''");
                    }
                    if (i < assigns.length - 1) {
                        sqlCondition.append(" OR ");
                    }
                }
                sqlCondition.append(")");
            }

            short[] marks = filter.getMarks();
            if (marks != null && marks.length > 0) {
                sqlCondition.append(" AND (");
                int n = marks.length;
                for (int i = 0; i < n; i++) {
                    sqlCondition.append("t.MARK_C=").append(marks[i]);
                    if (i < marks.length - 1) {
                        sqlCondition.append(" OR ");
                    }
                }
                sqlCondition.append(")");
            }
            // The super flag only narrows; false adds no condition.
            if (filter.isSuper()) {
                sqlCondition.append(" and t.super_c=1 ");
            }
        }
    }

    /**
     * Returns at most one bind value, always at index 1, for the single condition it adds. all
     * adds nothing; label adds a join and writes its id into the SQL; types not recognized by any
     * branch may add an ORDER BY when order is true and the sort key resolves.
     */
    private Map<Integer, Object> prepareSimpleFilterStatement(String filterType, StringBuilder sqlBuilder, StringBuilder sqlCondition, Map<String, String> params, boolean order) throws SQLException {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        String fieldName = null;
        String sortField = params.get("sortField");
        // The sort key is resolved by position: its index in ServiceConstants.TICKET_FIELD_NAMES
        // picks the column at that index in TICKET_FIELDS.
        if (sortField != null) {
            int n = ServiceConstants.TICKET_FIELD_NAMES.length;
            for (int i = 0; i < n; i++) {
                if (ServiceConstants.TICKET_FIELD_NAMES[i].equals(sortField)) {
                    fieldName = TICKET_FIELDS[i];
                    break;
                }
            }
        }
        if (!"all".equals(filterType)) {
            if ("open".equals(filterType)) {
                sqlCondition.append(" AND t.STATUS_C=?");
                map.put(1, TicketStatus.STATUS_OPEN);
            } else if ("on_hold".equals(filterType)) {
                sqlCondition.append(" AND t.STATUS_C=?");
                map.put(1, TicketStatus.STATUS_ON_HOLD);
            } else if ("solved".equals(filterType)) {
                sqlCondition.append(" AND t.STATUS_C=?");
                map.put(1, TicketStatus.STATUS_SOLVED);
            } else if ("closed".equals(filterType)) {
                sqlCondition.append(" AND t.STATUS_C=?");
                map.put(1, TicketStatus.STATUS_CLOSED);
            } else if ("not_assigned".equals(filterType)) {

            } else if ("problem".equals(filterType)) {
                sqlCondition.append(" AND t.TYPE_C=?");
                map.put(1, TicketType.TYPE_PROBLEM);
            } else if ("request".equals(filterType)) {
                sqlCondition.append(" AND t.TYPE_C=?");
                map.put(1, TicketType.TYPE_REQUEST);
            } else if ("incident".equals(filterType)) {
                sqlCondition.append(" AND t.TYPE_C=?");
                map.put(1, "incident");
            } else if ("task".equals(filterType)) {
                sqlCondition.append(" AND t.TYPE_C=?");
                map.put(1, TicketType.TYPE_TASK);
            } else if ("non_ticket".equals(filterType)) {
                sqlCondition.append(" AND t.MARK_C=?");
                map.put(1, Ticket.MARK_AS_NON_TICKET);
            } else if ("spam".equals(filterType)) {
                sqlCondition.append(" AND t.MARK_C=?");
                map.put(1, Ticket.MARK_AS_SPAM);
            } else if ("trash".equals(filterType)) {
                sqlCondition.append(" AND t.MARK_C=?");
                map.put(1, Ticket.MARK_AS_TRASH);
            } else if ("last_week".equals(filterType) || "last_month".equals(filterType)) {
                // The cutoff is now minus 7 or 30 days of the year; Calendar is lenient by
                // default, so day 3 minus 7 rolls back into late December of the previous year.
                // Only tickets created strictly after the cutoff match.
                sqlCondition.append(" AND t.CREATE_DATE_C>?");
                Calendar c = Calendar.getInstance();
                int i = c.get(Calendar.DAY_OF_YEAR);
                if ("last_week".equals(filterType)) {
                    c.set(Calendar.DAY_OF_YEAR, i - 7);
                } else {
                    c.set(Calendar.DAY_OF_YEAR, i - 30);
                }
                Date d = c.getTime();
                map.put(1, new Timestamp(d.getTime()));
            } else if ("label".equals(filterType)) {
                // labelID must be present and numeric; otherwise Long.parseLong throws
                // NumberFormatException, which is not a SQLException and so is not caught by the
                // SQLException handlers of the callers.
                long labelID = Long.parseLong(params.get("labelID"));
                sqlBuilder.append(" INNER JOIN fm_ticket_label tl ON t.ID_C=tl.TICKET_ID_C ");
                sqlCondition.append("AND tl.LABEL_ID_C=").append(labelID);
            } else {
                // Reached only for filter types no branch above recognizes, and only when order is
                // true and the sort key resolved to a column.
                if (order && fieldName != null) {
                    String dir = "DESC".equalsIgnoreCase(params.get("sortDir")) ? "DESC" : "ASC";
                    sqlCondition.append(" ORDER BY t.").append(fieldName).append(" ").append(dir);
                }
            }
        }
        return map;
    }

    /**
     * created_by_myself binds the raw user parameter text at index 1 against USER_id_C; every type
     * other than the two user-relative ones is passed on to prepareSimpleFilterStatement with the
     * same builders.
     */
    private Map<Integer, Object> prepareSimpleFilterStatementCustomer(String filterType, StringBuilder sqlBuilder, StringBuilder sqlCondition, Map<String, String> params, boolean order) throws SQLException {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        if ("assigned_to_me".equals(filterType)) {

        } else if ("created_by_myself".equals(filterType)) {
            sqlCondition.append(" AND t.USER_id_C=?");
            map.put(1, params.get("user"));
        } else {
            return prepareSimpleFilterStatement(filterType, sqlBuilder, sqlCondition, params, order);
        }
        return map;
    }

    /**
     * Returns the summary of one ticket, or null when the summary query finds nothing or fails.
     */
    public Ticket getTicketSummary(long ticketID) {
        long[] ids = {ticketID};
        List<Ticket> tickets = getTicketsSummary(ids);
        if (tickets == null || tickets.size() == 0) {
            return null;
        }
        return tickets.get(0);
    }

    /**
     * Summaries for the given ids only; a null or empty array gives an empty list without opening
     * a connection.
     */
    public List<Ticket> getTicketsSummary(long[] ids) {
        return getTicketsSummary(ids, false, 0);
    }

    /**
     * Builds summaries in one query joining status, type, category, subcategory and creator,
     * either for the listed ids or, with isAllTickets, for every ticket of the customerID
     * argument. Inner joins leave out a ticket lacking its status, type or creator row. Each
     * ticket still gets this reader's own customer id, not the argument. Any exception is logged
     * and the tickets built so far are returned.
     */
    public List<Ticket> getTicketsSummary(long[] ids, boolean isAllTickets, long customerID) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        if (!isAllTickets && (ids == null || ids.length == 0)) {
            return tickets;
        }
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT t.ID_C, t.user_id_c, t.SUBJECT_C, t.PRIORITY_C, t.STATUS_C, " +
                    "t.CATEGORY_ID_C, t.SUB_CATEGORY_ID_C, t.DESCRIPTION_C, t.MARK_C, " +
                    "t.TYPE_C, t.DUE_DATE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, t.assignees_c, ");
            sqlBuilder.append("status.NAME_C AS STATUS_NAME, status.DEFAULT_C AS STATUS_DEFAULT, status.DELETED_C AS STATUS_DELETED, ");
            sqlBuilder.append("type.NAME_C AS  TYPE, type.DEFAULT_C AS TYPE_DEFAULT, ");
            sqlBuilder.append("category.CATEGORY_C AS CATEGORY, ");
            sqlBuilder.append("sub_category.CATEGORY_C AS SUB_CATEGORY, ");
            sqlBuilder.append("u.name_c as creator ");
            sqlBuilder.append("FROM fm_ticket t ");
            sqlBuilder.append("INNER JOIN fm_status status ON t.STATUS_C=status.ID_C ");
            sqlBuilder.append("INNER JOIN fm_ticket_type type ON type.ID_C=t.TYPE_C ");
            sqlBuilder.append("LEFT JOIN fm_category category ON category.ID_C=t.CATEGORY_ID_C ");
            sqlBuilder.append("LEFT JOIN fm_sub_category sub_category ON sub_category.ID_C=t.SUB_CATEGORY_ID_C ");
            sqlBuilder.append("inner join user_t u on u.id_c=t.user_id_c ");
            if (!isAllTickets) {
                sqlBuilder.append("WHERE ");
                // Ids are OR-ed into the text; for example ids {4, 9} give "WHERE t.ID_C=4 OR
                // t.ID_C=9".
                int n = ids.length;
                for (int i = 0; i < n; i++) {
                    sqlBuilder.append("t.ID_C=").append(ids[i]);
                    if (i < n - 1) {
                        sqlBuilder.append(" OR ");
                    }
                }
            } else {
                sqlBuilder.append("where t.customer_id_c=").append(customerID);
            }
            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            while (rst.next()) {
                Ticket ticket = new Ticket();
                ticket.setID(rst.getLong("ID_C"));
                ticket.setCustomerID(getCustomerID());
                ticket.setSubject(rst.getString("SUBJECT_C"));
                ticket.setPriority(rst.getShort("PRIORITY_C"));
                short statusID = rst.getShort("STATUS_C");
                TicketStatus status = new TicketStatus();
                status.setID(statusID);
                status.setName(rst.getString("STATUS_NAME"));
                status.setDefault(rst.getInt("STATUS_DEFAULT") == 1 ? true : false);
                status.setDeleted(rst.getInt("STATUS_DELETED") == 1 ? true : false);
                ticket.setStatus(status);
                User u = new User();
                u.setId(rst.getLong("user_id_c"));
                u.setName(rst.getString("creator"));
                ticket.setCreator(u);
                ticket.setAssignees(rst.getString("assignees_c"));
                long cID = rst.getLong("CATEGORY_ID_C");
                // Category and subcategory are set only for positive ids; the subcategory records
                // the ticket's category id as its parent.
                if (cID > 0) {
                    TicketCategory category = new TicketCategory();
                    category.setID(cID);
                    category.setCustomerID(getCustomerID());
                    category.setCategory(rst.getString("CATEGORY"));
                    ticket.setCategory(category);
                }
                long subCID = rst.getLong("SUB_CATEGORY_ID_C");
                if (subCID > 0) {
                    TicketSubCategory subCategory = new TicketSubCategory();
                    subCategory.setID(subCID);
                    subCategory.setCategoryID(cID);
                    subCategory.setCategory(rst.getString("SUB_CATEGORY"));
                    ticket.setSubCategory(subCategory);
                }
                // The description is requested only after the id and customer id are set on the
                // ticket.
                ticket.setDescription(TicketFile.getDescription(ticket));
                ticket.setMarkAs(rst.getShort("MARK_C"));
                TicketType ticketType = new TicketType();
                ticketType.setID(rst.getLong("TYPE_C"));
                ticketType.setName(rst.getString("TYPE"));
                ticketType.setDefault(rst.getShort("TYPE_DEFAULT") == 1 ? true : false);
                ticket.setType(ticketType);
                ticket.setDueDate(rst.getTimestamp("DUE_DATE_C"));
                ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
                ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
                tickets.add(ticket);
            }
        } catch (Exception e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return tickets;
    }

    /**
     * Finds the problem linked to ticket id and loads it in full through getTicket(long, User),
     * which opens a second connection while this one is still open. Returns null when no link
     * exists, the problem does not load, or a SQLException occurs.
     */
    public Ticket getProblem(long id, User user) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT PROBLEM_ID_C FROM fm_problem_ticket WHERE TICKET_ID_C=");
            sqlBuilder.append(id);
            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            if (!rst.next()) {
                return null;
            }
            long probID = rst.getLong("PROBLEM_ID_C");
            return getTicket(probID, user);
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return null;
    }

    /**
     * Lists tickets linked to problemID with status from fm_status and only the type id; unclosed
     * drops tickets whose status is TicketStatus.STATUS_CLOSED. Tickets without an fm_status row
     * are omitted by the inner join, and the built tickets carry no customer id.
     */
    public List<Ticket> getAllLinkedTickets(long problemID, boolean unclosed) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT t.ID_C, t.SUBJECT_C, t.PRIORITY_C, t.STATUS_C, t.MARK_C, t.TYPE_C, ");
            sqlBuilder.append("t.DUE_DATE_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C, ");
            sqlBuilder.append("status.NAME_C AS STATUS_NAME, status.DEFAULT_C AS STATUS_DEFAULT, status.DELETED_C AS STATUS_DELETED ");
            sqlBuilder.append("FROM fm_ticket t ");
            sqlBuilder.append("INNER JOIN fm_status status ON t.STATUS_C=status.ID_C ");
            sqlBuilder.append("INNER JOIN fm_problem_ticket pt ON t.ID_C=pt.TICKET_ID_C ");
            sqlBuilder.append("WHERE pt.PROBLEM_ID_C=?");
            if (unclosed) {
                sqlBuilder.append(" AND t.STATUS_C<>").append(TicketStatus.STATUS_CLOSED);
            }
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, problemID);
            rst = statement.executeQuery();
            while (rst.next()) {
                Ticket ticket = new Ticket();
                ticket.setID(rst.getLong("ID_C"));
                ticket.setSubject(rst.getString("SUBJECT_C"));
                ticket.setPriority(rst.getShort("PRIORITY_C"));
                short statusID = rst.getShort("STATUS_C");
                TicketStatus status = new TicketStatus();
                status.setID(statusID);
                status.setName(rst.getString("STATUS_NAME"));
                status.setDefault(rst.getInt("STATUS_DEFAULT") == 1 ? true : false);
                status.setDeleted(rst.getInt("STATUS_DELETED") == 1 ? true : false);
                ticket.setStatus(status);
                ticket.setMarkAs(rst.getShort("MARK_C"));
                TicketType ticketType = new TicketType();
                ticketType.setID(rst.getLong("TYPE_C"));
                ticket.setType(ticketType);
                ticket.setDueDate(rst.getTimestamp("DUE_DATE_C"));
                ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
                ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
                tickets.add(ticket);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return tickets;
    }

    /**
     * The ticketID parameter names the problem whose linked tickets are paged and must parse as a
     * long. Returns the link count and appends only id, subject, creation and modification dates
     * for the page's tickets; with a count of 0 the list is untouched.
     */
    public int getLinkedTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        int total = 0;
        try {
            conn = getConnection();
            int start = simplePagingConfig.getOffset();
            int limit = simplePagingConfig.getLimit();
            long ticketID = Long.parseLong(simplePagingConfig.getParameter("ticketID"));
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(TICKET_ID_C) AS CNT FROM fm_problem_ticket WHERE PROBLEM_ID_C=").append(ticketID);
            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            if (rst.next()) {
                total = rst.getInt("CNT");
            }
            if (total == 0) {
                return total;
            }
            statement.close();
            sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ");
            sqlBuilder.append("t.ID_C, t.SUBJECT_C, t.CREATE_DATE_C, t.LAST_MODIFIED_DATE_C FROM fm_ticket t ");
            sqlBuilder.append("INNER JOIN fm_problem_ticket pt ON t.ID_C=pt.TICKET_ID_C ");
            sqlBuilder.append("WHERE pt.PROBLEM_ID_C=").append(ticketID);

            statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), start, limit));
            rst = statement.executeQuery();
            while (rst.next()) {
                Ticket ticket = new Ticket();
                ticket.setID(rst.getLong("ID_C"));
                ticket.setSubject(rst.getString("SUBJECT_C"));
                ticket.setCreateDate(rst.getTimestamp("CREATE_DATE_C"));
                ticket.setLastModifiedDate(rst.getTimestamp("LAST_MODIFIED_DATE_C"));
                tickets.add(ticket);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return total;
    }

    /**
     * Returns only the CC addresses of the ticket in result order; after a SQLException the
     * addresses read so far are returned.
     */
    public ArrayList<String> getTicketCcs(long ticketID) {
        ArrayList<String> ccs = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            String sql = "SELECT EMAIL_C FROM fm_ticket_mail WHERE TICKET_ID_C=? AND TYPE_C=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, ticketID);
            statement.setInt(2, Ticket.MailType.CC.getID());
            rst = statement.executeQuery();
            while (rst.next()) {
                ccs.add(rst.getString("EMAIL_C"));
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return ccs;
    }

    /**
     * Returns statuses owned by this customer plus those with CUSTOMER_ID_C 0. The operator's edit
     * permission can remove closed and solved; separately, any non-null operator who is neither
     * admin nor root never gets closed. A null operator skips the role rule, though the permission
     * lookup still receives it.
     */
    public ArrayList<TicketStatus> getTicketStatuses(User operator) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        ArrayList<TicketStatus> statuses = new ArrayList<TicketStatus>();
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ID_C, NAME_C, DEFAULT_C, DELETED_C FROM fm_status WHERE (CUSTOMER_ID_C=").append(getCustomerID());
            sqlBuilder.append(" OR CUSTOMER_ID_C=0)");
            PrefTechnician.PrefPermission permission = DaoManager.getInstance().getPrefDao(getCustomerID()).getPrefPermission(operator);
            if (permission != null) {
                if (!permission.getPermissionEdit().canCloseTicket()) {
                    sqlBuilder.append(" and id_c<>").append(TicketStatus.STATUS_CLOSED);
                }
                if (!permission.getPermissionEdit().canResolveTicket()) {
                    sqlBuilder.append(" and id_c<>").append(TicketStatus.STATUS_SOLVED);
                }
            }
            if (operator != null && operator.getRole() != User.ROLE_ADMIN && operator.getRole() != User.ROLE_ROOT) {
                sqlBuilder.append(" AND ID_C<>").append(TicketStatus.STATUS_CLOSED);
            }
            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            while (rst.next()) {
                TicketStatus status = new TicketStatus();
                status.setID(rst.getShort("ID_C"));
                status.setName(rst.getString("NAME_C"));
                status.setDefault(rst.getInt("DEFAULT_C") == 1 ? true : false);
                status.setDeleted(rst.getInt("DELETED_C") == 1 ? true : false);
                status.setCustomerID(getCustomerID());
                statuses.add(status);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return statuses;
    }

    /**
     * Turns the appointment type into a chart scope and asks the dashboard DAO for ticket counts
     * per date over the absolute period from start to end, both epoch milliseconds. A type outside
     * the four mapped ones leaves the scope unset.
     */
    public Map<Date, Integer> getTicketAppointments(long start, long end, TicketAppointment.Type type, User user) {
        DataSeries ds = new DataSeries();
        Period.AbsolutePeriod period = new Period.AbsolutePeriod();
        period.setFrom(new Date(start));
        period.setTo(new Date(end));
        switch (type) {
            case CREATED:
                ds.setScope(DataSeries.Scope.CREATED);
                break;
            case CLOSED:
                ds.setScope(DataSeries.Scope.CLOSED);
                break;
            case RESOLVED:
                ds.setScope(DataSeries.Scope.RESOLVED);
                break;
            case OVERDUE:
                ds.setScope(DataSeries.Scope.OVER_DUE);
                break;
            default:
                break;
        }
        if (user != null && user.getRole() == User.ROLE_TECHNICIAN) {

        }
        Map<Date, Integer> map = DaoManager.getInstance().getDashboardDao(getCustomerID()).
                getTicketPeriodChartData(ds, period, user);
        return map;
    }

    /**
     * Same as searchTickets: a paged search with the given condition, returning the total and
     * filling the caller's list.
     */
    public int getAppointmentTickets(SimplePagingConfig simplePagingConfig, List<Ticket> tickets, TicketSearchCondition condition) {
        return searchTickets(simplePagingConfig, tickets, condition);
    }

    /**
     * True only when the ticket exists and its STATUS_C equals 3; a missing ticket or a
     * SQLException gives false.
     */
    public boolean ticketClosed(long ticketID) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT STATUS_C FROM fm_ticket WHERE ID_C=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, ticketID);
            rs = statement.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getLong("STATUS_C") == 3L;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rs);
        }
        return false;
    }

    /**
     * Returns a one-element count for -4 and -5, otherwise {unread, total}. Customer id, the
     * technician's group permission (technicians only) and the filter shape every query except -4,
     * which counts the user's fm_ticket_assignee rows directly. user must be non-null because its
     * role is read first.
     */
    public int[] getLabelNumTotal(User user, long labelId, TicketFilter filter) {
        int numUnread = 0;
        int numRead = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            StringBuilder sqlCondition = new StringBuilder();
            sqlCondition.append(" where t.customer_id_c=").append(getCustomerID());
            if (user.getRole() == User.ROLE_TECHNICIAN) {
                PrefTechnician.PrefPermission permission = DaoManager.getInstance().getPrefDao(getCustomerID()).getPrefPermission(user);
                applyPermissionSQL(sqlCondition, permission, user);
            }
            if (filter != null) {
                prepareFilterStatement(sqlCondition, filter);
            }
            if (labelId == -4L || labelId == -5L) {
                int num = 0;
                if (labelId == -4L) {
                    sqlBuilder.append("select count(user_id_c) as cnt from fm_ticket_assignee");
                    sqlBuilder.append(" where user_id_c =").append(user.getId());
                } else {
                    // -5 counts tickets with a normal mark and a null assignees_c under all the
                    // conditions built above.
                    sqlBuilder.append("select  count(id_c) as cnt from fm_ticket t ").append(sqlCondition).append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL).append(" and assignees_c is null");
                }
                statement = conn.prepareStatement(sqlBuilder.toString());
                rs = statement.executeQuery();
                if (rs.next()) {
                    num = rs.getInt("cnt");
                }
                return new int[]{num};
            }
            sqlBuilder.append("select count(t.id_c) as cnt, t.is_new_c from fm_ticket t ");
            // -1 to -3, -6 and -9 to -11 add mark and type or creator conditions, and positive ids
            // join fm_ticket_label. Any other id, such as 0 or -7, adds nothing, so every ticket
            // passing the customer, permission and filter conditions is counted.
            if (labelId == -1L) {
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL);
            } else if (labelId == -2L) {
                sqlCondition.append(" and t.type_c=").append(0);
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL);
            }
            if (labelId == -3L) {
                sqlCondition.append(" and t.type_c=").append(1);
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL);
            } else if (labelId == -6L) {
                sqlCondition.append(" and t.user_id_c=").append(user.getId());
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_NORMAL);
            } else if (labelId == -9L) {
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_NON_TICKET);
            } else if (labelId == -10L) {
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_SPAM);
            } else if (labelId == -11L) {
                sqlCondition.append(" and t.mark_c=").append(Ticket.MARK_AS_TRASH);
            } else if (labelId > 0) {
                sqlBuilder.append(" inner join fm_ticket_label tl on t.id_c=tl.ticket_id_c ");
                sqlCondition.append(" and tl.label_id_c=").append(labelId);
            }
            // Grouping by is_new_c gives one row per stored value; 1 adds to unread and every
            // other value to read. Example: rows (cnt 4, is_new 1) and (cnt 10, is_new 0) return
            // {4, 14}.
            sqlCondition.append(" group by t.is_new_c");
            statement = conn.prepareStatement(sqlBuilder.append(sqlCondition).toString());
            rs = statement.executeQuery();
            while (rs.next()) {
                if (rs.getInt("is_new_c") == 1) {
                    numUnread += rs.getInt("cnt");
                } else {
                    numRead += rs.getInt("cnt");
                }
            }
            return new int[]{numUnread, numUnread + numRead};
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rs);
        }
        // After a SQLException the counts gathered so far are returned in the two-element form,
        // even for -4 and -5.
        return new int[]{numUnread, numUnread + numRead};
    }

    /**
     * True when any ticket of any customer has the given message id; no match or a SQLException
     * gives false.
     */
    public boolean ticketExist(String msgId) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String sql = "select id_c from fm_ticket where msg_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, msgId);
            rs = statement.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rs);
        }
        return false;
    }

}
