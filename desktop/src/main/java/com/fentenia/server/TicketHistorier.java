/*
 * Builds ticket history records and stores them for one customer. Each record is a header (ticket
 * ID, numeric status, action, operator, date) plus items that each carry a property and its old
 * and new value. The create methods only build objects in memory, sometimes reading current ticket
 * data through the ticket DAO from DaoManager. Callers then pass the results to
 * addTicketHistories, which gives each record an ID, batch-inserts the header rows into
 * fm_ticket_history and writes the whole list out through TicketFile. The two getTicketHistory
 * methods read records back from TicketFile, not from the database.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketsEditCondition;
import com.fentenia.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Creates and stores ticket histories.
 */
public class TicketHistorier extends Dao4Customer {

    /**
     * Failures caught in this class are logged here and not rethrown. Callers therefore see null,
     * a partial list or unchanged content rather than an exception.
     */
    static Log _logger = LogFactory.getLog(TicketHistorier.class);

    /**
     * getCustomerID supplies the customer scope that the inserts, queries, DAO lookups and
     * TicketFile calls below all use.
     */
    public TicketHistorier(long customerID) {
        super(customerID);
    }

    /**
     * Add ticket histories. ticket histories will be saved to a file.
     *
     * @param ticketHistories
     * @return
     */
    public List<TicketHistory> addTicketHistories(List<TicketHistory> ticketHistories) {
        // A null or empty list comes back as is, without opening a connection or touching the
        // history file.
        if (ticketHistories == null || ticketHistories.size() == 0) {
            return ticketHistories;
        }

        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();

            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("INSERT INTO fm_ticket_history (ID_C, TICKET_ID_C, customer_id_c, STATUS_C, ACT_C, WHO_C, property_c, DATE_C) ");
            sqlBuilder.append("VALUES(?,?,?,?,?,?,?,?)");

            statement = conn.prepareStatement(sqlBuilder.toString());

            for (TicketHistory ticketHistory : ticketHistories) {
                // The new ID is written back onto the history object before binding. Its items and
                // the history file then carry the same ID as the database row.
                long hID = nextID();
                ticketHistory.setId(hID);

                statement.setLong(1, ticketHistory.getId());
                statement.setLong(2, ticketHistory.getTicketId());
                statement.setLong(3, getCustomerID());

                statement.setLong(4, ticketHistory.getStatus());

                statement.setString(5, ticketHistory.getAction().getName());
                statement.setString(6, ticketHistory.getOperator().getName());

                // A missing date is filled with the current time on the object itself, so the
                // database row and the file record get the same timestamp.
                if (ticketHistory.getDate() == null) {
                    ticketHistory.setDate(Calendar.getInstance().getTime());
                }

                statement.setTimestamp(8, new Timestamp(ticketHistory.getDate().getTime()));

                List<TicketHistoryItem> items = ticketHistory.getHistoryItems();
                // Only histories with at least one item are added to the batch. A history with no
                // items still gets an ID and is still passed to the file writer, but it gets no
                // database row.
                if (items != null && items.size() > 0) {
                    for (TicketHistoryItem item : items) {
                        // Each item is stamped with the parent's ID and action name. The loop also
                        // keeps the property of the last ASSIGNED_TO or STATUS item as the
                        // header's summary property. For example, items [STATUS, PRIORITY,
                        // ASSIGNED_TO] leave ASSIGNED_TO.
                        item.setHistoryId(ticketHistory.getId());
                        item.setAct(ticketHistory.getAction().getName());
                        if (item.getProperty() == Ticket.Property.ASSIGNED_TO
                                || item.getProperty() == Ticket.Property.STATUS) {
                            ticketHistory.setProperty(item.getProperty());
                        }
                    }

                    // If no item matched and the header had no property set beforehand, -1 is
                    // stored. createAssignHistory sets ASSIGNED_TO in advance, so its value
                    // survives here.
                    statement.setShort(7, ticketHistory.getProperty() == null ? -1 : ticketHistory.getProperty().getID());
                    statement.addBatch();
                }
            }

            // All rows are sent in one batch. If it throws, the catch returns null and the file is
            // never written, even though IDs have already been assigned to the objects.
            statement.executeBatch();

            // The file is written only after the database insert succeeds. The same list instance,
            // now carrying IDs and dates, is returned.
            TicketFile.createHistoriesFile(this.getCustomerID(), ticketHistories);
            return ticketHistories;
        } catch (SQLException e) {
            _logger.error("SQL Error in addTicketHistories. " + e.getMessage());
        } catch (Exception e) {
            _logger.error("error in addTicketHistories", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }

        return null;
    }

    /**
     * Wraps a single history in a one-element list. It returns that element on success and null
     * when addTicketHistories returned null.
     */
    public TicketHistory addTicketHistory(TicketHistory ticketHistory) {
        List<TicketHistory> histories = new ArrayList<TicketHistory>();
        histories.add(ticketHistory);

        List<TicketHistory> added = addTicketHistories(histories);
        if (added != null && added.size() == 1) {
            return added.get(0);
        }

        return null;
    }

    /**
     * Create a history for a newly created ticket
     *
     * @param ticket
     * @param operator
     * @return
     */
    public TicketHistory createTicketHistory(Ticket ticket, User operator) {
        // A creation history has no original ticket, so null is passed as the old ticket. The
        // CREATE branch never reads it.
        return createTicketHistory(null, ticket, operator, TicketHistory.Action.CREATE);
    }

    /**
     * Create a ticket history. This method does not create ticket history in
     * Database
     *
     * @param o original ticket
     * @param n new ticket
     * @param operator
     * @param action
     * @return a new ticket history
     */
    public TicketHistory createTicketHistory(Ticket o, Ticket n, User operator, TicketHistory.Action action) {
        // Builds the header and chooses items by action. A missing status on the new ticket is
        // stored as 0. CREATE takes the ticket's creation date and creator, replacing the operator
        // argument, and lists its initial values. SYSTEM, RULE and UPDATE diff the old ticket
        // against the new one, so the old ticket must be non-null for them. Any other action
        // yields a header without items. Items are attached only when the list is non-empty.
        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setTicketId(n.getID());
        ticketHistory.setStatus(n.getStatus() == null ? 0 : n.getStatus().getID());
        ticketHistory.setAction(action);
        ticketHistory.setOperator(operator);

        switch (action) {
            case CREATE:
                ticketHistory.setDate(n.getCreateDate());

                List<TicketHistoryItem> items = createNewTicketHistory(n);
                ticketHistory.setOperator(n.getCreator());
                if (items.size() > 0) {
                    ticketHistory.setHistoryItems(items);
                }
                break;
            case SYSTEM:
            case RULE:
            case UPDATE:
                items = createUpdateTicketHistory(o, n);
                if (items.size() > 0) {
                    ticketHistory.setHistoryItems(items);
                }
                break;
        }

        return ticketHistory;
    }

    /**
     * For ticket creation
     *
     * @param ticket
     * @return history items only if any.
     */
    private List<TicketHistoryItem> createNewTicketHistory(Ticket ticket) {
        // Lists the initial values of a new ticket. The ticket type is reloaded by ID, with 0 when
        // the ticket has none. If that lookup returns null, the result is an empty list, and the
        // creation history then gets no items and no database row.
        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();

        long typeID = ticket.getType() == null ? 0 : ticket.getType().getID();
        TicketType ticketType = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketTyper().getTicketType(typeID);
        if (ticketType == null) {
            return items;
        }

        // The caller's ticket is given the loaded type object. Later reads of getType in this
        // method, and by the caller, see the full type.
        ticket.setType(ticketType);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.STATUS);
        // The status item is always the literal "open"; the ticket's actual status object is not
        // read here.
        item.setNewValue("open");

        items.add(item);

        item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.PRIORITY);
        item.setNewValue(ticket.getPriority() + "");

        items.add(item);

        item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.REQUEST_TYPE);
        // Default request types are recorded by their ID as text, other types by their name.
        item.setNewValue(ticket.getType().isDefault() ? (ticket.getType().getID() + "") : ticket.getType().getName());

        items.add(item); //request type

        item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.SUBJECT);
        item.setNewValue(ticket.getSubject());

        items.add(item); //subject

        item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.DESCRIPTION);
        item.setNewValue(ticket.getDescription());

        items.add(item); //description

        // The optional fields below produce an item only when they are present. A sub-category is
        // listed only when a category is also set.
        if (ticket.getDueDate() != null) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.DUE_DATE);
            item.setNewValue(ticket.getDueDate() + "");

            items.add(item); //due date
        }

        if (ticket.getCategory() != null) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.CATEGORY);
            item.setNewValue(ticket.getCategory().getCategory());

            items.add(item); //category

            if (ticket.getSubCategory() != null) {
                item = new TicketHistoryItem();
                item.setProperty(Ticket.Property.SUB_CATEGORY);
                item.setNewValue(ticket.getSubCategory().getCategory());

                items.add(item); //sub-category
            }
        }

        // A linked problem is recorded by the subject of its summary. If the summary cannot be
        // loaded, the item is left out.
        if (ticket.getLinkedProblemID() > 0) {
            Ticket problem = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSummary(ticket.getLinkedProblemID());

            if (problem != null) {
                item = new TicketHistoryItem();
                item.setProperty(Ticket.Property.LINKED_PROBLEM);
                item.setNewValue(problem.getSubject());

                items.add(item);
            }
        }

        if (ticket.getGroup() != null) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.GROUP);
            item.setNewValue(ticket.getGroup().getName());

            items.add(item); //group
        }

        // The super flag is appended to the assignee text without a separator. For example,
        // assignees "Ann" give "Annsuper", and no assignees give "super".
        if (ticket.getAssignees() != null || ticket.isSuper()) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.ASSIGNED_TO);
            String v = ticket.getAssignees();
            if (ticket.isSuper()) {
                v = v == null ? "super" : v + "super";
            }

            item.setNewValue(v);

            items.add(item); //tech
        }

        // CC addresses and recipients are stored as one comma-joined string, for example
        // "a@x,b@y".
        if (ticket.getCcs() != null && ticket.getCcs().size() > 0) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.CC);
            item.setNewValue(StringUtils.join(ticket.getCcs(), ","));

            items.add(item); //ccs
        }

        if (ticket.getRecipients() != null && ticket.getRecipients().size() > 0) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.TO);

            if (ticket.getRecipients() != null) {
                item.setNewValue(StringUtils.join(ticket.getRecipients(), ","));
            }

            items.add(item); //tos
        }

        if (ticket.getFrom() != null) {
            item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.FROM);
            item.setNewValue(ticket.getFrom());

            items.add(item); //from
        }

        return items;
    }

    /**
     * Find out which info is updated from orignal ticket
     *
     * @param o original ticket
     * @param n updated ticket
     * @return ticket history items if any.
     */
    private List<TicketHistoryItem> createUpdateTicketHistory(Ticket o, Ticket n) {
        // Compares the original ticket field by field and adds one item per change, always in the
        // same property order. Both tickets must have a non-null subject, status and description,
        // because these are dereferenced on the old ticket without checks.
        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();

        if (!o.getSubject().equals(n.getSubject())) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.SUBJECT);
            item.setOldValue(o.getSubject());
            item.setNewValue(n.getSubject());

            items.add(item);
        }

        // A type change is recorded only when both tickets have a type. The old value is the
        // type's ID for a default type and the type object otherwise, while the new value is
        // always the name.
        if (o.getType() != null && n.getType() != null) {
            if (o.getType().getID() != n.getType().getID()) {
                TicketHistoryItem item = new TicketHistoryItem();
                item.setProperty(Ticket.Property.REQUEST_TYPE);
                item.setOldValue(o.getType().isDefault() ? o.getType().getID() : o.getType());
                item.setNewValue(n.getType().getName());

                items.add(item);
            }
        }

        // Whether a status counts as changed depends on how TicketStatus.equals compares the two
        // objects.
        if (!o.getStatus().equals(n.getStatus())) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.STATUS);
            item.setOldValue(o.getStatus());
            item.setNewValue(n.getStatus());

            items.add(item);
        }

        if (o.getPriority() != n.getPriority()) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.PRIORITY);
            item.setOldValue(o.getPriority());
            item.setNewValue(n.getPriority());

            items.add(item);
        }

        // Descriptions are compared after stripping HTML tags and trimming, so "<p>Hi</p>" and "Hi
        // " count as equal and produce no item. When they differ, the raw HTML values are
        // recorded.
        if (!com.common.utils.StringUtils.stripHtmlTags(o.getDescription()).trim().equals(
                com.common.utils.StringUtils.stripHtmlTags(n.getDescription()).trim())) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.DESCRIPTION);
            item.setOldValue(o.getDescription());
            item.setNewValue(n.getDescription());

            items.add(item);
        }

        // -1 stands for "no category", so adding or removing a category still counts as a change.
        // The item then has only a new value or only an old value.
        long oCategoryID = o.getCategory() == null ? -1 : o.getCategory().getID();
        long nCategoryID = n.getCategory() == null ? -1 : n.getCategory().getID();
        if (oCategoryID != nCategoryID) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.CATEGORY);

            if (o.getCategory() != null) {
                item.setOldValue(o.getCategory());
            }

            if (n.getCategory() != null) {
                item.setNewValue(n.getCategory());
            }

            items.add(item);
        }

        long oSubCategoryID = o.getSubCategory() == null ? -1 : o.getSubCategory().getID();
        long nSubCategoryID = n.getSubCategory() == null ? -1 : n.getSubCategory().getID();
        if (oSubCategoryID != nSubCategoryID) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.SUB_CATEGORY);

            if (o.getSubCategory() != null) {
                item.setOldValue(o.getSubCategory());
            }

            if (n.getSubCategory() != null) {
                item.setNewValue(n.getSubCategory());
            }

            items.add(item);
        }

        // Problem links are compared by ID but recorded by subject. A side with ID 0 or less, or
        // whose summary cannot be loaded, stays null.
        long oLinkedProblemId = o.getLinkedProblemID();
        long nLinkedProblemId = n.getLinkedProblemID();
        if (oLinkedProblemId != nLinkedProblemId) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.LINKED_PROBLEM);

            String oValue = null;
            String nValue = null;
            if (oLinkedProblemId > 0) {
                Ticket problem = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSummary(oLinkedProblemId);
                if (problem != null) {
                    oValue = problem.getSubject();
                }
            }

            if (nLinkedProblemId > 0) {
                Ticket problem = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSummary(nLinkedProblemId);
                if (problem != null) {
                    nValue = problem.getSubject();
                }
            }

            item.setOldValue(oValue);
            item.setNewValue(nValue);

            items.add(item);
        }

        long oGroupId = o.getGroup() == null ? -1 : o.getGroup().getID();
        long nGroupId = n.getGroup() == null ? -1 : n.getGroup().getID();
        if (oGroupId != nGroupId) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.GROUP);

            if (o.getGroup() != null) {
                item.setOldValue(o.getGroup());
            }

            if (n.getGroup() != null) {
                item.setNewValue(n.getGroup());
            }

            items.add(item);
        }

        // "-" stands for no assignees, so going from none to some is a change. The item still
        // stores null, not "-", for the missing side.
        String oAssignTech = o.getAssignees() == null ? "-" : o.getAssignees();
        String nAssignTech = n.getAssignees() == null ? "-" : n.getAssignees();

        if (!oAssignTech.equals(nAssignTech)) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.ASSIGNED_TO);

            if (o.getAssignees() != null) {
                item.setOldValue(o.getAssignees());
            }

            if (n.getAssignees() != null) {
                item.setNewValue(n.getAssignees());
            }
            items.add(item);
        }


        // Due dates are compared by epoch milliseconds, with -1 for a missing date, so any
        // difference down to the millisecond produces an item.
        long oDueTime = o.getDueDate() == null ? -1 : o.getDueDate().getTime();
        long nDueTime = n.getDueDate() == null ? -1 : n.getDueDate().getTime();
        if (oDueTime != nDueTime) {
            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.DUE_DATE);

            if (o.getDueDate() != null) {
                item.setOldValue(o.getDueDate());
            }

            if (n.getDueDate() != null) {
                item.setNewValue(n.getDueDate());
            }

            items.add(item);
        }

        return items;
    }

    /**
     * Create record for ticket comment
     *
     * @param ticketComment
     * @return
     */
    public TicketHistory createAddCommentHistory(TicketComment ticketComment, User operator) {
        // Builds an ADD_COMMENT history. The status comes from the ticket as loaded for this
        // operator, and the date is taken from the comment.
        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setAction(TicketHistory.Action.ADD_COMMENT);

        Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicket(ticketComment.getTicketID(), operator);

        ticketHistory.setStatus(ticket.getStatus().getID());
        ticketHistory.setTicketId(ticketComment.getTicketID());
        ticketHistory.setOperator(operator);
        ticketHistory.setDate(ticketComment.getDate());

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        ticketHistory.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.COMMENT);

        try {
            // Token replacement rewrites the caller's comment content, so the stored comment and
            // the history show the same text. If replacement throws, the original content is kept
            // and recorded.
            String v = TicketDao.replaceTokens(ticketComment.getContent(), ticket, operator);

            ticketComment.setContent(v);
        } catch (Exception e) {
            _logger.error("", e);
        }

        item.setNewValue(ticketComment.getContent());

        items.add(item);

        return ticketHistory;
    }

    /**
     * Builds assignment histories only for tickets whose assignee list actually changes. The
     * current assignees and the status of every listed ticket are read in one query. Results are
     * returned without being saved, and a failed query returns whatever was built before the
     * failure.
     */
    public List<TicketHistory> createAssignHistory(long[] ticketIds, List<User> assignees, User operator) {

        Map<Long, List<User>> map = new HashMap<Long, List<User>>();
        Map<Long, Long> statusMap = new HashMap<Long, Long>();

        List<TicketHistory> ticketHistories = new ArrayList<TicketHistory>();

        long customerId = this.getCustomerID();

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            conn = DBUtils.getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select u.id_c, u.name_c, tas.ticket_id_c, t.id_c as tid, t.status_c from user_t u ");
            sqlBuilder.append("inner join fm_ticket_assignee tas on tas.user_id_c=u.id_c ");
            // The right join keeps tickets that have no assignees. Their assignee columns come
            // back null, so getLong returns 0 and the row records only the status.
            sqlBuilder.append("right join fm_ticket t on t.id_c=tas.ticket_id_c ");
            sqlBuilder.append("where t.customer_id_c=").append(customerId).append(" and (");

            boolean first = true;
            // Ticket IDs are appended as long values into an OR chain, for example "t.id_c=5 or
            // t.id_c=9".
            for (long ticketId : ticketIds) {
                if (first) {
                    sqlBuilder.append("t.id_c=").append(ticketId);
                    first = false;
                } else {
                    sqlBuilder.append(" or t.id_c=").append(ticketId);
                }
            }

            sqlBuilder.append(")");

            statement = conn.prepareStatement(sqlBuilder.toString());
            rs = statement.executeQuery();
            while (rs.next()) {
                long ticketId = rs.getLong("tid");
                statusMap.put(ticketId, rs.getLong("status_c"));

                // Assignees are collected in the order the database returns the rows; the query
                // has no ORDER BY.
                if (rs.getLong("ticket_id_c") > 0) {
                    List<User> agents = map.get(ticketId);
                    if (agents == null) {
                        agents = new ArrayList<User>();
                        map.put(ticketId, agents);
                    }

                    User agent = new User();
                    agent.setId(rs.getLong("id_c"));
                    agent.setName(rs.getString("name_c"));

                    agents.add(agent);
                }
            }

            // One timestamp is shared by every history built in this call.
            Date d = Calendar.getInstance().getTime();

            int assigneeNumber = 0;
            if (assignees != null) {
                assigneeNumber = assignees.size();
            }

            // A ticket counts as changed when it has no current assignees, when the counts differ,
            // or when any position differs by User.equals. For example, current [A,B] and new
            // [B,A] is a change. A ticket with no assignees that is assigned nobody also gets a
            // history, from "-" to "-".
            for (long ticketId : ticketIds) {
                List<User> agents = map.get(ticketId);
                boolean changed = false;
                if (agents != null) {
                    if (agents.size() == assigneeNumber) {
                        for (int i = 0, n = agents.size(); i < n; i++) {
                            if (!agents.get(i).equals(assignees.get(i))) {
                                changed = true;
                                break;
                            }
                        }
                    } else {
                        changed = true;
                    }
                } else {
                    changed = true;
                }

                if (changed) {
                    TicketHistory ticketHistory = new TicketHistory();
                    ticketHistory.setAction(TicketHistory.Action.UPDATE);
                    ticketHistory.setProperty(Ticket.Property.ASSIGNED_TO);
                    ticketHistory.setStatus(statusMap.get(ticketId));
                    ticketHistory.setTicketId(ticketId);
                    ticketHistory.setOperator(operator);
                    ticketHistory.setDate(d);

                    List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();

                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.ASSIGNED_TO);
                    item.setOldValue(getAssigneesName(agents));
                    item.setNewValue(getAssigneesName(assignees));

                    items.add(item);

                    ticketHistory.setHistoryItems(items);

                    ticketHistories.add(ticketHistory);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (NamingException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rs);
        }

        return ticketHistories;
    }

    /**
     * Returns "-" for a null or empty list, otherwise the names joined by commas without spaces.
     * For example, [Ann, Bob] gives "Ann,Bob".
     */
    private String getAssigneesName(List<User> users) {
        if (users == null || users.size() == 0) {
            return "-";
        }

        boolean first = true;
        String s = "";

        for (User user : users) {
            if (first) {
                first = false;
            } else {
                s += ",";
            }

            s += user.getName();
        }

        return s;
    }

    /**
     * Ticket Comment is updated. Create a history for this change
     *
     * @param ticketComment
     * @param operator
     * @return
     */
    public TicketHistory createUpdateCommentHistory(TicketComment ticketComment, User operator) {
        // Builds the same kind of record as createAddCommentHistory, but with UPDATE_COMMENT and
        // no date. addTicketHistories therefore stamps it with the time of saving.
        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setAction(TicketHistory.Action.UPDATE_COMMENT);

        Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCustomerID()).getTicket(ticketComment.getTicketID(), operator);

        ticketHistory.setStatus(ticket.getStatus().getID());
        ticketHistory.setTicketId(ticketComment.getTicketID());
        ticketHistory.setOperator(operator);

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        ticketHistory.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.COMMENT);

        try {
            String v = TicketDao.replaceTokens(ticketComment.getContent(), ticket, operator);

            ticketComment.setContent(v);
        } catch (Exception e) {
            _logger.error("", e);
        }


        item.setNewValue(ticketComment.getContent());

        items.add(item);

        return ticketHistory;
    }

    /**
     * Ticket Comment is deleted. Create a history for this change
     *
     * @param ticketComment
     * @param operator
     * @return
     */
    public TicketHistory createDeleteCommentHistory(TicketComment ticketComment, User operator) {
        // The comment is reloaded by ID, so the stored content and ticket ID are used; the
        // caller's object supplies only the ID. No date is set, so saving stamps the current time.
        long cid = getCustomerID();

        ticketComment = DaoManager.getInstance().getTicketDao(cid).getTicketComment(ticketComment.getID());
        Ticket ticket = DaoManager.getInstance().getTicketDao(cid).getTicketSummary(ticketComment.getTicketID());

        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setTicketId(ticketComment.getTicketID());
        ticketHistory.setOperator(operator);
        ticketHistory.setStatus(ticket.getStatus().getID());
        ticketHistory.setAction(TicketHistory.Action.DEL_COMMENT);

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        ticketHistory.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.COMMENT);

        // Only an excerpt is kept as the old value. The content is trimmed, stripped of HTML, and
        // cut to 100 characters plus "...". For example, 150 characters of text become 103.
        String v = com.common.utils.StringUtils.stripHtmlTags(ticketComment.getContent().trim());
        if (v.length() > 100) {
            v = v.substring(0, 100) + "...";
        }

        item.setOldValue(v);

        items.add(item);

        return ticketHistory;
    }

    /**
     * Create histories for tickets closed by the system, from 'solved' to 'closed'
     *
     * @param ids
     * @return
     */
    public List<TicketHistory> createAutoCloseHistory(long[] ids) {
        // Builds one SYSTEM history per ID, with the operator User.SYSTEM and the status closed.
        // Each history has a single status item from solved to closed. An empty array gives an
        // empty list.
        List<TicketHistory> histories = new ArrayList<TicketHistory>();

        for (long id : ids) {
            TicketHistory ticketHistory = new TicketHistory();
            ticketHistory.setStatus(TicketStatus.STATUS_CLOSED);
            ticketHistory.setOperator(User.SYSTEM);
            ticketHistory.setAction(TicketHistory.Action.SYSTEM);
            ticketHistory.setTicketId(id);

            histories.add(ticketHistory);

            List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
            ticketHistory.setHistoryItems(items);

            TicketHistoryItem item = new TicketHistoryItem();
            item.setProperty(Ticket.Property.STATUS);

            // The old and new statuses are built locally with fixed IDs and names rather than
            // loaded, so every item records solved to closed regardless of the ticket's real prior
            // status.
            TicketStatus os = new TicketStatus();
            os.setID(TicketStatus.STATUS_SOLVED);
            os.setName("solved");
            os.setCustomerID(getCustomerID());

            TicketStatus ns = new TicketStatus();
            ns.setID(TicketStatus.STATUS_CLOSED);
            ns.setName("closed");
            ns.setCustomerID(getCustomerID());

            item.setOldValue(os);
            item.setNewValue(ns);

            items.add(item);
        }

        return histories;
    }

    /**
     * Ticket status is updated. Create a history for this change
     *
     * @param old
     * @param status
     * @param operator
     * @return
     */
    public TicketHistory createStatusHistory(Ticket old, TicketStatus status, User operator) {
        // The header takes the new status, while the item pairs the ticket's current status with
        // the new one. The ticket passed in must still hold its pre-change status.
        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setTicketId(old.getID());
        ticketHistory.setStatus(status.getID());
        ticketHistory.setAction(TicketHistory.Action.UPDATE);
        ticketHistory.setOperator(operator);

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        ticketHistory.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.STATUS);
        item.setOldValue(old.getStatus());
        item.setNewValue(status);


        items.add(item);

        return ticketHistory;
    }

    /**
     * Create a ticket history to resolve ticket. This will not update db
     *
     * @param ticket
     * @return
     */
    public TicketHistory createResolveTicketHistory(Ticket ticket, User user) {
        // Builds a solved status locally, with a fixed ID and name and no customer ID, and records
        // the change through createStatusHistory.
        TicketStatus status = new TicketStatus();
        status.setID(TicketStatus.STATUS_SOLVED);
        status.setName("solved");

        return createStatusHistory(ticket, status, user);
    }

    /**
     * Create a history for linking or unlinking a problem. This will not update db
     *
     * @param ticket
     * @param operator
     * @param linking
     * @return
     */
    public TicketHistory createLinkToProblemHistory(Ticket ticket, User operator, boolean linking) {
        // The problem comes from the ticket's current linked ID, so when unlinking the ticket must
        // still carry the old ID. If the summary cannot be loaded, null is returned.
        long linkedProblemId = ticket.getLinkedProblemID();
        Ticket problem = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketSummary(linkedProblemId);
        if (problem == null) {
            return null;
        }

        TicketHistory history = new TicketHistory();
        history.setTicketId(ticket.getID());
        history.setStatus(ticket.getStatus().getID());
        history.setAction(TicketHistory.Action.UPDATE);
        history.setOperator(operator);

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        history.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.LINKED_PROBLEM);

        // Linking fills only the new value and unlinking only the old one, both with the problem's
        // subject.
        if (linking) {
            item.setNewValue(problem.getSubject());
        } else {
            item.setOldValue(problem.getSubject());
        }

        items.add(item);

        return history;
    }

    /**
     * Create histories for editing multiple tickets
     *
     * @param tickets
     * @param condition
     * @param operator
     * @return
     */
    public Map<Long, TicketHistory> createEditTicketsHistory(List<Ticket> tickets, TicketsEditCondition condition, User operator) {
        // Builds one history per ticket for a bulk edit, keyed by ticket ID; a repeated ticket
        // replaces the earlier entry. Each ticket is handled inside its own try, so a failure logs
        // and leaves only that ticket out of the map. A ticket with no changed fields still gets a
        // history, with an empty item list.
        Map<Long, TicketHistory> histories = new HashMap<Long, TicketHistory>();
        for (Ticket ticket : tickets) {
            try {
                List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();

                String oldAssignTo = ticket.getAssignees() == null ? "-" : ticket.getAssignees();
                // A group item is added whenever the condition sets a group, without comparing it
                // to the ticket's current group.
                if (condition.getAction(TicketRuleAction.Action.SET_GROUP) != null) {
                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.GROUP);

                    if (ticket.getGroup() != null) {
                        item.setOldValue(ticket.getGroup());
                    }

                    item.setNewValue(condition.getAction(TicketRuleAction.Action.SET_GROUP).getValue());

                    items.add(item);
                }

                if (condition.getAction(TicketRuleAction.Action.ASSIGN_TO) != null) {
                    User tech = (User) condition.getAction(TicketRuleAction.Action.ASSIGN_TO).getValue();
                    // The assignment is compared as text: the ticket's assignee string, or "-"
                    // when none, against the new technician's name.
                    if (!oldAssignTo.equals(tech.getName())) {
                        TicketHistoryItem item = new TicketHistoryItem();
                        item.setProperty(Ticket.Property.ASSIGNED_TO);

                        if (ticket.getAssignees() != null) {
                            item.setOldValue(ticket.getAssignees());
                        }

                        item.setNewValue(tech);

                        items.add(item);
                    }
                }

                // A condition priority of -1 means priority is not being edited.
                if (condition.getPriority() != -1 && condition.getPriority() != ticket.getPriority()) {
                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.PRIORITY);
                    item.setOldValue(Short.valueOf(ticket.getPriority()));
                    item.setNewValue(Short.valueOf(condition.getPriority()));

                    items.add(item);
                }

                if (condition.getStatus() != null && condition.getStatus().getID() != ticket.getStatus().getID()) {
                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.STATUS);
                    item.setOldValue(ticket.getStatus());
                    item.setNewValue(condition.getStatus());

                    items.add(item);
                }

                // Request types are compared by ID. Recorded values follow the same pattern as in
                // createUpdateTicketHistory: the ID for a default old type, otherwise the type
                // object, and the new type's name.
                if (condition.getType() != null && condition.getType().getID() != ticket.getType().getID()) {

                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.REQUEST_TYPE);
                    item.setOldValue(ticket.getType().isDefault() ? ticket.getType().getID() : ticket.getType());
                    item.setNewValue(condition.getType().getName());

                    items.add(item);
                }

                // Category and sub-category are compared by their category text rather than by ID,
                // with "-" standing for none on the ticket side.
                String oldCategory = ticket.getCategory() == null ? "-" : ticket.getCategory().getCategory();
                if (condition.getCategorySet() != null) {
                    TicketCategorySet set = condition.getCategorySet();
                    TicketCategory category = set.getTicketCategory();
                    if (category != null && !oldCategory.equals(category.getCategory())) {
                        TicketHistoryItem item = new TicketHistoryItem();
                        item.setProperty(Ticket.Property.CATEGORY);

                        if (ticket.getCategory() != null) {
                            item.setOldValue(ticket.getCategory());
                        }

                        item.setNewValue(category);

                        items.add(item);
                    }
                }

                String oldSubCategory = ticket.getSubCategory() == null ? "-" : ticket.getSubCategory().getCategory();
                if (condition.getCategorySet() != null) {
                    TicketCategorySet set = condition.getCategorySet();

                    TicketSubCategory subCategory = set.getTicketSubCategory();
                    if (subCategory != null && !oldSubCategory.equals(subCategory.getCategory())) {
                        TicketHistoryItem item = new TicketHistoryItem();
                        item.setProperty(Ticket.Property.SUB_CATEGORY);

                        if (ticket.getSubCategory() != null) {
                            item.setOldValue(ticket.getSubCategory());
                        }

                        item.setNewValue(subCategory);

                        items.add(item);
                    }
                }

                // Due dates are compared as text: the ticket's date through its own toString, and
                // the condition's through Timestamp.toString. An item is skipped only when both
                // render identically.
                String oldDueDate = ticket.getDueDate() == null ? "-" : ticket.getDueDate() + "";
                if (condition.getDueDate() != null && !oldDueDate.equals(new Timestamp(condition.getDueDate().getTime()) + "")) {
                    TicketHistoryItem item = new TicketHistoryItem();
                    item.setProperty(Ticket.Property.DUE_DATE);

                    if (ticket.getDueDate() != null) {
                        item.setOldValue(ticket.getDueDate());
                    }

                    item.setNewValue(condition.getDueDate());

                    items.add(item);
                }

                TicketHistory ticketHistory = new TicketHistory();
                ticketHistory.setHistoryItems(items);
                ticketHistory.setTicketId(ticket.getID());
                // The header status is the condition's status when the edit sets one, otherwise
                // the ticket's current status.
                ticketHistory.setStatus(condition.getStatus() == null ? ticket.getStatus().getID() : condition.getStatus().getID());
                ticketHistory.setAction(TicketHistory.Action.UPDATE);
                ticketHistory.setOperator(operator);

                histories.put(ticket.getID(), ticketHistory);
            } catch (Exception e) {
                _logger.error("", e);
            }
        }

        return histories;
    }

    /**
     * Get all ticket histories of specified ticket
     *
     * @param ticket
     * @return ticket histories
     */
    public ArrayList<TicketHistory> getTicketHistory(Ticket ticket) {
        // Histories are read from TicketFile, not from fm_ticket_history.
        return TicketFile.getTicketHistories(this.getCustomerID(), ticket.getID());
    }

    /**
     * Get all ticket histories of specified ticket
     *
     * @param id ticket id
     * @return ticket histories
     */
    public List<TicketHistory> getTicketHistory(long id) {
        return TicketFile.getTicketHistories(this.getCustomerID(), id);
    }

    /**
     * Maps a stored numeric property ID back to its Ticket.Property by checking each property in
     * turn. The first match wins, and an unknown ID returns null.
     */
    public static Ticket.Property getTicketProperty(int propertyID) {
        if (Ticket.Property.SUBJECT.getID() == propertyID) {
            return Ticket.Property.SUBJECT;
        }

        if (Ticket.Property.DESCRIPTION.getID() == propertyID) {
            return Ticket.Property.DESCRIPTION;
        }

        if (Ticket.Property.STATUS.getID() == propertyID) {
            return Ticket.Property.STATUS;
        }

        if (Ticket.Property.PRIORITY.getID() == propertyID) {
            return Ticket.Property.PRIORITY;
        }

        if (Ticket.Property.DUE_DATE.getID() == propertyID) {
            return Ticket.Property.DUE_DATE;
        }

        if (Ticket.Property.CREATOR.getID() == propertyID) {
            return Ticket.Property.CREATOR;
        }

        if (Ticket.Property.CATEGORY.getID() == propertyID) {
            return Ticket.Property.CATEGORY;
        }

        if (Ticket.Property.SUB_CATEGORY.getID() == propertyID) {
            return Ticket.Property.SUB_CATEGORY;
        }

        if (Ticket.Property.REQUEST_TYPE.getID() == propertyID) {
            return Ticket.Property.REQUEST_TYPE;
        }

        if (Ticket.Property.GROUP.getID() == propertyID) {
            return Ticket.Property.GROUP;
        }

        if (Ticket.Property.ASSIGNED_TO.getID() == propertyID) {
            return Ticket.Property.ASSIGNED_TO;
        }

        if (Ticket.Property.CC.getID() == propertyID) {
            return Ticket.Property.CC;
        }

        if (Ticket.Property.FROM.getID() == propertyID) {
            return Ticket.Property.FROM;
        }

        if (Ticket.Property.TO.getID() == propertyID) {
            return Ticket.Property.TO;
        }

        if (Ticket.Property.COMMENT.getID() == propertyID) {
            return Ticket.Property.COMMENT;
        }

        if (Ticket.Property.LINKED_PROBLEM.getID() == propertyID) {
            return Ticket.Property.LINKED_PROBLEM;
        }

        return null;
    }

    /**
     * Create a history record when ticket's owner is updated
     *
     * @param ticket
     * @param newCreator
     * @param operator
     * @return
     */
    public TicketHistory createCreatorHistory(Ticket ticket, User newCreator, User operator) {
        // The creator change is recorded by names only, so both the ticket's current creator and
        // the new creator must be non-null.
        TicketHistory ticketHistory = new TicketHistory();
        ticketHistory.setTicketId(ticket.getID());
        ticketHistory.setStatus(ticket.getStatus().getID());
        ticketHistory.setAction(TicketHistory.Action.UPDATE);
        ticketHistory.setOperator(operator);

        List<TicketHistoryItem> items = new ArrayList<TicketHistoryItem>();
        ticketHistory.setHistoryItems(items);

        TicketHistoryItem item = new TicketHistoryItem();
        item.setProperty(Ticket.Property.CREATOR);
        item.setOldValue(ticket.getCreator().getName());
        item.setNewValue(newCreator.getName());

        items.add(item);

        return ticketHistory;
    }
}
