/*
 * Stores each customer's ticket rules in the fm_ticket_rule table and evaluates them against
 * tickets. The full rule object is kept as XML in RULE_C, and the enabled, trigger, type and
 * priority columns are what the queries filter and sort on. Evaluation runs applyRules, applyRule
 * or applyMailParser into execute, which calls parseRule to fill in the REQUESTER and ASSIGNEE
 * placeholders, then match to test the conditions, then perform for each action. SLA rules take
 * their own path: checkSLA gets overdue tickets from getSLATickets, and applySLARule runs the
 * timeout actions. Nine notification rules live at the fixed IDs 0 to 8, and any loader that
 * cannot deserialize a row deletes it.
 */
package com.fentenia.server;

import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.MailSender;
import com.common.server.SQL;
import com.fentenia.data.Condition;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Holiday;
import com.fentenia.data.NotificationRules;
import com.fentenia.data.RuleBase;
import com.fentenia.data.SLARule;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketHistory;
import com.fentenia.data.TicketHistoryItem;
import com.fentenia.data.TicketRule;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.User;
import com.fentenia.data.WorkTime;
import com.fentenia.server.mail.EmailEngine;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * An instance is bound to the customer ID given to its constructor. Every statement here that
 * reads or writes fm_ticket_rule also filters on, or inserts, customer_id_c with getCustomerID(),
 * so one instance only sees and changes its own customer's rules.
 */
public class TicketRuler extends Dao4Customer {

    /**
     * Every SQLException caught in this class is logged here. The method then returns its fallback
     * value (null, false, -1, zero or a partly filled list) instead of rethrowing, so callers
     * cannot tell an error from an empty result.
     */
    static Log _logger = LogFactory.getLog(TicketRuler.class);

    /**
     * These are the fixed ID_C values of the four end-user notification rules. storeTicketRule
     * writes them and getNotificationRules reads them by these IDs. Changing a value would leave
     * rows stored under the old ID unreachable from getNotificationRules.
     */
    private static final long ID_RECEIVED4END = 0;
    private static final long ID_REPLIED4END = 1;
    private static final long ID_RESOLVED4END = 2;
    private static final long ID_CLOSED4END = 3;

    /**
     * These are the fixed ID_C values of the five tech-facing notification rules, continuing from
     * the end-user ones, so together they take IDs 0 to 8 of the same ID space that addTicketRule
     * draws from.
     */
    private static final long ID_ASSIGNED4TECH = 4;
    private static final long ID_REPLIED4TECH = 5;
    private static final long ID_CLOSED4TECH = 6;
    private static final long ID_REOPENED4TECH = 7;
    private static final long ID_CREATED4TECH = 8;

    public TicketRuler(long customerID) {
        super(customerID);
    }

    /**
     * Returns null in three cases: no row exists for this ID and customer, a SQLException occurs,
     * or the XML cannot be deserialized. The returned object's concrete class comes from the XML,
     * so callers cast it themselves. Enabled, trigger and priority are taken from the columns and
     * override whatever the XML held, while name, description, conditions and actions come only
     * from the XML.
     */
    public RuleBase getTicketRule(long ticketRuleID) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            String sql = "SELECT NAME_C, DESCRIPTION_C, RULE_C, ENABLED_C, trigger_c, priority_c FROM fm_ticket_rule WHERE ID_C=? and customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, ticketRuleID);
            statement.setLong(2, getCustomerID());
            rst = statement.executeQuery();
            if(!rst.next()) {
                return null;
            }
            String xml = rst.getString("RULE_C");
            try {
                RuleBase ticketRule = (RuleBase) ObjectXMLConvertor.getInstance().fromXML(xml);
                ticketRule.setEnabled(rst.getBoolean("ENABLED_C"));
                // Trigger.valueOf(short) maps the stored numeric code back to the enum. It is the
                // counterpart of getTrigger().getValue(), which addTicketRule and storeTicketRule
                // write into this column.
                ticketRule.setTrigger(TicketRule.Trigger.valueOf(rst.getShort("trigger_c")));
                ticketRule.setPriority(rst.getShort("priority_c"));
                ticketRule.setID(ticketRuleID);
                ticketRule.setCustomerID(getCustomerID());
                return ticketRule;
            } catch (XStreamException e) {
                // A row whose XML no longer deserializes is removed for good rather than returned.
                // Any later lookup of this ID therefore finds no row and returns null.
                deleteTicketRule(ticketRuleID);
                return null;
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            // The finally block also runs on the early returns above, so the connection, statement
            // and result set are closed on every path.
            DBUtils.close(conn, statement, rst);
        }
        return null;
    }

    /**
     * @param ticketRules
     * @return the number of all rules
     */
    public int getTicketRules(SimplePagingConfig simplePagingConfig, List<RuleBase> ticketRules, short type) {
        // Both queries use the same customer and type filter. The returned total therefore counts
        // every rule of this type, while ticketRules receives at most one page of them; a UI can
        // use the two to size its pager.
        int total = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(ID_C) AS CNT FROM fm_ticket_rule WHERE CUSTOMER_ID_C=? and type_c=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, getCustomerID());
            statement.setShort(2, type);
            rst = statement.executeQuery();
            if (rst.next()) {
                total = rst.getInt("CNT");
            }
            // When there are no rules, the method returns before the paging query. The caller's
            // list is left exactly as passed in, since this method only appends and never clears
            // it.
            if (total == 0) {
                return total;
            }
            // The first statement is closed before the variable is reused for the paged query. The
            // finally block only sees the last statement and result set assigned.
            statement.close();
            int offset = simplePagingConfig.getOffset();
            int limit = simplePagingConfig.getLimit();

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT ID_C, NAME_C, DESCRIPTION_C, ENABLED_C, trigger_c, priority_c FROM fm_ticket_rule WHERE CUSTOMER_ID_C=? and type_c=?");
            // getPagingSQL rewrites the plain select for the given offset and limit. For example,
            // offset 20 with limit 10 asks for the third page of ten rows.
            statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(), offset, limit));
            statement.setLong(1, getCustomerID());
            statement.setShort(2, type);
            rst = statement.executeQuery();
            while (rst.next()) {
                RuleBase ticketRule;
                // Rows here are summaries: RULE_C is not selected, so the objects are built empty
                // and filled from columns only, with no conditions or actions. Type 3 builds an
                // SLARule, any other type a TicketRule.
                if (type == 3) {
                    ticketRule = new SLARule();
                } else {
                    ticketRule = new TicketRule();
                }

                ticketRule.setName(rst.getString("NAME_C"));
                ticketRule.setEnabled(rst.getBoolean("ENABLED_C"));
                ticketRule.setID(rst.getLong("ID_C"));
                ticketRule.setCustomerID(getCustomerID());
                ticketRule.setDescription(rst.getString("DESCRIPTION_C"));
                ticketRule.setTrigger(TicketRule.Trigger.valueOf(rst.getShort("trigger_c")));
                ticketRule.setPriority(rst.getShort("priority_c"));
                ticketRules.add(ticketRule);
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return total;
    }

    /**
     * Matches on the enabled flag and trigger code only, not on type_c, and orders by priority_c
     * descending so higher-priority rules come first. Only the ID, customer and priority are
     * copied from columns; enabled and trigger stay as they were in the XML. A row that fails to
     * deserialize is deleted and skipped, and the rest of the rows are still returned.
     */
    public List<TicketRule> getTicketRulesByStatus(boolean ruleEnabled, TicketRule.Trigger trigger) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        String sql;
        List<TicketRule> ticketRules = new ArrayList<TicketRule>();
        try {
            conn = getConnection();
            sql = "SELECT ID_C, NAME_C, DESCRIPTION_C, RULE_C, priority_c FROM fm_ticket_rule WHERE CUSTOMER_ID_C=? AND ENABLED_C=? AND trigger_c=? order by priority_c desc";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setBoolean(2, ruleEnabled);
            statement.setShort(3, trigger.getValue());
            rst = statement.executeQuery();
            while (rst.next()) {
                // The ID is read before the XML is parsed so that the failing row can still be
                // deleted in the catch block.
                long id = rst.getLong("id_c");
                try {
                    String xml = rst.getString("RULE_C");
                    TicketRule ticketRule = (TicketRule) ObjectXMLConvertor.getInstance().fromXML(xml);
                    ticketRule.setID(rst.getLong("ID_C"));
                    ticketRule.setCustomerID(getCustomerID());
                    ticketRule.setPriority(rst.getShort("priority_c"));
                    ticketRules.add(ticketRule);
                } catch (XStreamException e) {
                    deleteTicketRule(id);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return ticketRules;
    }

    /**
     * Selects enabled or disabled mail parser rules by type_c rather than by trigger, highest
     * priority_c first, and gives them the same handling of bad XML as the trigger query above.
     */
    public List<TicketRule> getMailParserRules(boolean ruleEnabled) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        String sql;
        List<TicketRule> ticketRules = new ArrayList<TicketRule>();
        try {
            conn = getConnection();
            sql = "SELECT ID_C, NAME_C, DESCRIPTION_C, RULE_C, priority_c FROM fm_ticket_rule WHERE CUSTOMER_ID_C=? and type_c=? AND ENABLED_C=? order by priority_c desc";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setShort(2, RuleBase.TYPE_EMAIL_PARSER);
            statement.setBoolean(3, ruleEnabled);
            rst = statement.executeQuery();
            while (rst.next()) {
                long id = rst.getLong("id_c");
                try {
                    String xml = rst.getString("RULE_C");
                    TicketRule ticketRule = (TicketRule) ObjectXMLConvertor.getInstance().fromXML(xml);
                    ticketRule.setID(rst.getLong("ID_C"));
                    ticketRule.setCustomerID(getCustomerID());
                    ticketRule.setPriority(rst.getShort("priority_c"));
                    ticketRules.add(ticketRule);
                } catch (XStreamException e) {
                    deleteTicketRule(id);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return ticketRules;
    }

    /**
     * Filters on type_c equal to TYPE_SLA and the enabled flag. Unlike the other list queries,
     * this one has no ORDER BY, so priority_c is copied onto each rule but does not set the order
     * of the list.
     */
    public List<SLARule> getSLARulesByStatus(boolean ruleEnabled) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        String sql;
        List<SLARule> SLARules = new ArrayList<SLARule>();
        try {
            conn = getConnection();
            sql = "SELECT ID_C, NAME_C, DESCRIPTION_C, RULE_C, priority_c FROM fm_ticket_rule WHERE CUSTOMER_ID_C=? AND ENABLED_C=? AND type_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setBoolean(2, ruleEnabled);
            statement.setShort(3, RuleBase.TYPE_SLA);
            rst = statement.executeQuery();
            while (rst.next()) {
                long id = rst.getLong("id_c");
                try {
                    String xml = rst.getString("RULE_C");
                    SLARule ticketRule = (SLARule) ObjectXMLConvertor.getInstance().fromXML(xml);
                    ticketRule.setID(rst.getLong("ID_C"));
                    ticketRule.setCustomerID(getCustomerID());
                    ticketRule.setPriority(rst.getShort("priority_c"));
                    SLARules.add(ticketRule);
                } catch (XStreamException e) {
                    deleteTicketRule(id);
                }
            }
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return SLARules;
    }

    /**
     * Inserts the rule when its ID is zero or negative and otherwise updates the row with that ID
     * for this customer. An update whose ID matches no row changes nothing and still returns the
     * rule. The same object is returned on success, with its new ID set after an insert, and null
     * is returned on a SQLException.
     */
    public RuleBase addTicketRule(final RuleBase ticketRule) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();
            if (ticketRule.getID() <= 0) {
                StringBuilder sqlBuilder = new StringBuilder();
                // The new ID is set before toXML runs, so the serialized XML already carries it.
                // Without this, the stored body would hold the unsaved ID while ID_C held the new
                // one.
                ticketRule.setID(nextID());
                sqlBuilder.append("INSERT INTO fm_ticket_rule (ID_C, CUSTOMER_ID_C, NAME_C, DESCRIPTION_C, RULE_C, ENABLED_C, trigger_c, type_c, priority_c) VALUES(?,?,?,?,?,?,?,?,?)");
                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setLong(1, ticketRule.getID());
                statement.setLong(2, getCustomerID());
                statement.setString(3, ticketRule.getName());
                statement.setString(4, ticketRule.getDescription());
                // The whole object is serialized, so name, description, enabled, trigger and
                // priority end up both in the XML and in their own columns. Both copies must be
                // written on every save.
                statement.setString(5, ObjectXMLConvertor.getInstance().toXML(ticketRule));
                statement.setBoolean(6, ticketRule.isEnabled());
                statement.setShort(7, ticketRule.getTrigger().getValue());
                statement.setShort(8, ticketRule.getType());
                statement.setShort(9, ticketRule.getPriority());
                statement.executeUpdate();
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("UPDATE fm_ticket_rule SET NAME_C=?, DESCRIPTION_C=?, RULE_C=?, ENABLED_C=?, trigger_c=?, type_c=?, priority_c=? WHERE ID_C=? and customer_id_c=?");
                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setString(1, ticketRule.getName());
                statement.setString(2, ticketRule.getDescription());
                statement.setString(3, ObjectXMLConvertor.getInstance().toXML(ticketRule));
                statement.setBoolean(4, ticketRule.isEnabled());
                statement.setShort(5, ticketRule.getTrigger().getValue());
                statement.setShort(6, ticketRule.getType());
                statement.setShort(7, ticketRule.getPriority());
                statement.setLong(8, ticketRule.getID());
                statement.setLong(9, getCustomerID());
                statement.executeUpdate();
            }

            // An enabled SLA rule is checked against existing tickets at once, on the TicketWorker
            // pool, after its row has been written. checkSLA reloads the rule by ID for each
            // ticket, so it works from the stored copy rather than this object.
            if (ticketRule instanceof SLARule && ticketRule.isEnabled()) {
                TicketWorker.getInstance().executeInPool(new Runnable() {
                    @Override
                    public void run() {
                        checkSLA((SLARule) ticketRule);
                    }
                });
            }
            return ticketRule;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
        return null;
    }


    /**
     * Returns true only when exactly one row was deleted. An ID that does not exist, an ID that
     * belongs to another customer, and a SQLException all return false.
     */
    public boolean deleteTicketRule(long id) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();

            String sql = "DELETE FROM fm_ticket_rule WHERE ID_C=? and customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, id);
            statement.setLong(2, getCustomerID());
            int i = statement.executeUpdate();
            return i == 1;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
        return false;
    }

    /**
     * For the IDs {5, 9} this builds "DELETE FROM fm_ticket_rule WHERE ( ID_C=5 OR  ID_C=9) and
     * customer_id_c=?". An empty array leaves "()" in the statement, which is not valid SQL, so
     * the call ends in the SQLException branch and returns false.
     */
    public boolean deleteTicketRules(long[] ids) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();

            // the OR list is grouped so the customer filter applies to every id
            String sql = "DELETE FROM fm_ticket_rule WHERE (";
            int i = 0;
            for (long id : ids) {
                sql = sql + " ID_C=" + id;
                // The OR separator is added only between IDs, not after the last one, which keeps
                // the grouped list well formed.
                if (i < ids.length - 1) {
                    sql = sql + " OR ";
                }
                i++;
            }
            sql = sql + ") and customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            int n = statement.executeUpdate();
            // The result is true only when every listed ID removed one row. If the array repeats
            // an ID, that row is deleted only once, so the count falls short and the method
            // returns false even though all the rows are gone.
            return n == ids.length;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
        return false;
    }

    /**
     * True when the history holds any item for the condition's property, whatever its old and new
     * values. Like the other history comparators, this needs a non-null ticketHistory.
     */
    private boolean changed(TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        return item != null;
    }

    /**
     * Compares the item's new value with the condition's value using equals, and a null on both
     * sides also counts as a match. For example, a status change from Open to Closed matches the
     * value Closed and not the value Open. An absent item is always false.
     */
    private boolean changedTo(TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        if (item != null) {
            if (item.getNewValue() != null) {
                if (item.getNewValue().equals(condition.getValue())) {
                    return true;
                }
            } else {
                if (condition.getValue() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The mirror of changedTo, but it compares the item's old value. For the change from Open to
     * Closed, the value Open matches here and Closed does not.
     */
    private boolean changedFrom(TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        if (item != null) {
            if (item.getOldValue() != null) {
                if (item.getOldValue().equals(condition.getValue())) {
                    return true;
                }
            } else {
                if (condition.getValue() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the kind of history action. The condition's property and value are ignored, so
     * any comment added or deleted satisfies it.
     */
    private boolean comment(boolean added, TicketHistory ticketHistory) {
        return ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT);
    }

    /**
     * The added flag chooses between ADD_COMMENT and DEL_COMMENT, and the same flag drives every
     * comment helper below.
     */
    private boolean commentBy(boolean added, TicketRuleCondition condition, TicketHistory ticketHistory) {
        // The operator must equal the condition's user, or be one of the assigned techs that
        // parseRule puts for ASSIGNEE, so the history must carry an operator for comment actions.
        return ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT) && (condition.getValue() instanceof HashSet ? ((HashSet<?>) condition.getValue()).contains(ticketHistory.getOperator()) : ticketHistory.getOperator().equals(condition.getValue()));
    }

    /**
     * Still requires the comment action, and negates only the operator test. A history with no
     * comment action therefore gives false here, not true, so this is not simply the negation of
     * commentBy.
     */
    private boolean commentNotBy(boolean added, TicketRuleCondition condition, TicketHistory ticketHistory) {
        return ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT) && !(condition.getValue() instanceof HashSet ? ((HashSet<?>) condition.getValue()).contains(ticketHistory.getOperator()) : ticketHistory.getOperator().equals(condition.getValue()));
    }

    /**
     * The comment text is the item's new value for an addition and its old value for a deletion.
     * String.valueOf turns a null text into "null", and appending "" does the same to a null
     * condition value. For example, the text "please reboot" with the value "reboot" gives true.
     * The property must name the history item that holds the comment text.
     */
    private boolean commentContains(boolean added, TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        if (item != null && ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT)) {
            String comment = String.valueOf(added ? item.getNewValue() : item.getOldValue());
            if (comment.contains(condition.getValue() + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like commentContains but tests a prefix. The text "urgent: disk full" matches the
     * value "urgent" but not the value "disk".
     */
    private boolean commentBeginWith(boolean added, TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        if (item != null && ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT)) {
            String comment = String.valueOf(added ? item.getNewValue() : item.getOldValue());
            if (comment.startsWith(condition.getValue() + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like commentContains but tests a suffix. The text "closing, thanks" matches the value
     * "thanks". The same conversion of null to "null" applies on both sides.
     */
    private boolean commentEndWith(boolean added, TicketRuleCondition condition, TicketHistory ticketHistory) {
        TicketHistoryItem item = ticketHistory.getHistoryItem(condition.getProperty());
        if (item != null && ticketHistory.getAction() == (added ? TicketHistory.Action.ADD_COMMENT : TicketHistory.Action.DEL_COMMENT)) {
            String comment = String.valueOf(added ? item.getNewValue() : item.getOldValue());
            if (comment.endsWith(condition.getValue() + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the REQUESTER and ASSIGNEE placeholder users in condition values with this ticket's
     * creator and its set of assigned techs. The change is made in place on the rule's own
     * conditions, so after one call the rule no longer holds the placeholders. Each ticket must
     * therefore get a freshly loaded rule, which run and checkSLA do by reloading it.
     */
    private void parseRule(TicketRule rule, Ticket ticket) {
        TicketRuleCondition[] conditions = rule.getTicketRuleConditions();
        if (conditions != null) {
            for (TicketRuleCondition condition : conditions) {
                Serializable value = condition.getValue();
                if (value instanceof User) {
                    User u = (User) value;
                    if (User.REQUESTER.equals(u)) {
                        condition.setValue(ticket.getCreator());
                    } else if (User.ASSIGNEE.equals(u)) {
                        // ASSIGNEE becomes the HashSet from getAssignTechs. commentBy and
                        // commentNotBy test a HashSet value by membership, so any one assigned
                        // tech satisfies them.
                        condition.setValue(ticket.getAssignTechs());
                    }
                }
            }
        }
    }

    /**
     * Every condition must hold: the loop returns false at the first one that fails. A rule whose
     * conditions are null or empty returns true and so matches every ticket. The NOT_ and
     * DOES_NOT_ cases invert the same helpers used by the positive cases.
     */
    private boolean and(RuleBase rule, Ticket ticket, TicketHistory ticketHistory) {
        TicketRuleCondition[] conditions = rule.getTicketRuleConditions();
        if (conditions != null) {
            for (TicketRuleCondition condition : conditions) {
                switch (condition.getComparator()) {
                    case CHANGED:
                        if(!changed(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case NOT_CHANGED:
                        if(changed(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case CHANGED_TO:
                        if(!changedTo(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case NOT_CHANGED_TO:
                        if(changedTo(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case CHANGED_FROM:
                        if(!changedFrom(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case NOT_CHANGED_FROM:
                        if(changedFrom(condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_ADDED:
                        if(!comment(true, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED:
                        if(!comment(false, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_ADDED_BY:
                        if(!commentBy(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED_BY:
                        if(!commentBy(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_NOT_ADDED_BY:
                        if(!commentNotBy(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_NOT_DELETED_BY:
                        if(!commentNotBy(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_ADDED_AND_CONTAINS:
                        if(!commentContains(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED_AND_CONTAINS:
                        if(!commentContains(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    // Inverting commentContains means this also passes when no comment was added
                    // at all, because commentContains returns false whenever the history is not an
                    // ADD_COMMENT action.
                    case COMMENT_ADDED_AND_DOES_NOT_CONTAIN:
                        if(commentContains(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED_AND_DOES_NOT_CONTAIN:
                        if(commentContains(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_ADDED_AND_BEGINS_WITH:
                        if(!commentBeginWith(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED_AND_BEGINS_WITH:
                        if(!commentBeginWith(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_ADDED_AND_ENDS_WITH:
                        if(!commentEndWith(true, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    case COMMENT_DELETED_AND_ENDS_WITH:
                        if(!commentEndWith(false, condition, ticketHistory)) {
                            return false;
                        }
                        break;
                    // Every comparator not listed above is tested against the ticket's current
                    // fields through condition.isTrue, without looking at the history.
                    default:
                        if(!condition.isTrue(ticket)) {
                            return false;
                        }
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first condition that holds. Unlike and, a rule whose conditions are null
     * or empty returns false here and never matches.
     */
    private boolean or(RuleBase rule, Ticket ticket, TicketHistory ticketHistory) {
        TicketRuleCondition[] conditions = rule.getTicketRuleConditions();
        if (conditions != null) {
            for (TicketRuleCondition condition : conditions) {
                switch (condition.getComparator()) {
                    case CHANGED:
                        if(changed(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case NOT_CHANGED:
                        if(!changed(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case CHANGED_TO:
                        if(changedTo(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case NOT_CHANGED_TO:
                        if(!changedTo(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case CHANGED_FROM:
                        if(changedFrom(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case NOT_CHANGED_FROM:
                        if(!changedFrom(condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED:
                        if(comment(true, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED:
                        if(comment(false, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED_BY:
                        if(commentBy(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED_BY:
                        if(commentBy(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_NOT_ADDED_BY:
                        if(commentNotBy(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_NOT_DELETED_BY:
                        if(commentNotBy(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED_AND_CONTAINS:
                        if(commentContains(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED_AND_CONTAINS:
                        if(commentContains(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED_AND_DOES_NOT_CONTAIN:
                        if(!commentContains(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED_AND_DOES_NOT_CONTAIN:
                        if(!commentContains(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED_AND_BEGINS_WITH:
                        if(commentBeginWith(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED_AND_BEGINS_WITH:
                        if(commentBeginWith(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_ADDED_AND_ENDS_WITH:
                        if(commentEndWith(true, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    case COMMENT_DELETED_AND_ENDS_WITH:
                        if(commentEndWith(false, condition, ticketHistory)) {
                            return true;
                        }
                        break;
                    default:
                        if(condition.isTrue(ticket)) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches on the rule's criteria. Any value other than AND or OR falls through to false, so
     * the rule does not match.
     */
    private boolean match(RuleBase rule, Ticket ticket, TicketHistory ticketHistory) {
        switch (rule.getCriteria()) {
            case AND:
                return and(rule, ticket, ticketHistory);
            case OR:
                return or(rule, ticket, ticketHistory);
        }
        return false;
    }

    /**
     * Holidays are checked first, so a date inside any holiday is not work time even when it falls
     * within the weekly working hours. Only dates outside every holiday reach the customer's
     * work-time schedule.
     */
    public boolean isWorkTime(Date date) {
        List<Holiday> holidays = DaoManager.getInstance().getCustomerDao().getHolidays(getCustomerID());
        for (Holiday h : holidays) {
            if (CustomerDao.inHoliday(h, date)) {
                return false;
            }
        }

        WorkTime workTime = DaoManager.getInstance().getCustomerDao().getWorkTime(getCustomerID());
        return CustomerDao.inWorkTime(workTime, date);
    }

    /**
     * Returns true when the action changes the ticket in place and false for e-mail, which is only
     * queued on the TicketWorker pool and does not change the ticket. A failure to read the SMTP
     * list is ignored, and the first configured SMTP is used if there is one; otherwise the
     * runnable falls back to the primary SMTP.
     */
    private boolean perform(TicketRuleAction action, final Ticket ticket) {
        final long customerID = getCustomerID();
        List<SMTPSettings> smtps = null;
        try {
            smtps = DaoManager.getInstance().getEmailDao(customerID).getSMTPs(!CommonServlet.getConfig().isHostedEdition());
        } catch (SQLException e) {
            // ignore it
        }
        final SMTPSettings setting = (smtps == null || smtps.size() < 1) ? null : smtps.get(0);
        switch (action.getAction()) {
            case SEND_EMAIL:
                final EmailNotification notification = (EmailNotification) action.getValue();
                // The work-time test uses the time of evaluation, not the time of sending. A
                // notification outside work time is dropped, not postponed.
                if (notification.isCheckInWorkTime() && !isWorkTime(new Date())) {
                    _logger.info("Not in work time, do not send mail");
                    return false;
                }
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on a pool thread. A null SMTP from the customer list is
                        // replaced here by the primary SMTP, and if that is also missing the
                        // notification ends with only a log line.
                        SMTPSettings smtp = (setting == null) ? DaoManager.getInstance().getCustomerDao().getPrimarySMTP() : setting;
                        if (smtp == null) {
                            _logger.info("no smtp found.");
                            return;
                        }

                        MailSender sender = new MailSender(smtp);
                        String mailto = null;
                        String[] mailtoArr = null;
                        User u;
                        UserEmail mail;
                        User to = notification.getTo();
                        // REQUESTER sends to the creator's primary address. ASSIGNEE sends to
                        // every assigned tech that has a primary address. Any other user is
                        // addressed directly, and when the stored copy has no primary address the
                        // user is reloaded by name from the user DAO.
                        if (User.REQUESTER.equals(to)) {
                            if (ticket != null && ticket.getCreator() != null) {
                                mail = ticket.getCreator().getPrimaryEmail();
                                if (mail != null) {
                                    mailto = mail.getEmail();
                                    _logger.info("requester email: " + mailto);
                                }
                            }
                        } else if (User.ASSIGNEE.equals(to)) {
                            HashSet<User> techs = ticket.getAssignTechs();
                            if (techs != null && techs.size() > 0) {
                                List<String> ms = new ArrayList<String>();
                                for (User tech : techs) {
                                    mail = tech.getPrimaryEmail();
                                    if (mail != null) {
                                        ms.add(mail.getEmail());
                                    }
                                }
                                mailtoArr = ms.toArray(new String[ms.size()]);
                            }
                        } else {
                            u = notification.getTo();
                            mail = null;
                            if (u != null) {
                                mail = u.getPrimaryEmail();
                            }
                            if (mail != null) {
                                mailto = mail.getEmail();
                            } else {
                                u = DaoManager.getInstance().getUserDao(getCustomerID()).getUser(u.getName());
                                if (u != null) {
                                    mail = u.getPrimaryEmail();
                                    if (mail != null) {
                                        mailto = mail.getEmail();
                                    }
                                }
                            }
                        }
                        _logger.info("mailto: " + mailto);

                        // A single resolved address is wrapped into an array. If no address was
                        // found, or the tech list produced an empty array, nothing is sent.
                        if (mailtoArr == null && mailto != null) {
                            mailtoArr = new String[]{mailto};
                        }

                        if (mailtoArr != null && mailtoArr.length > 0) {
                            try {
                                // In the hosted edition, duplicates are detected by the sender,
                                // the first recipient, and the raw subject and content before
                                // token replacement. A match skips the whole send, including any
                                // other recipients. Otherwise the e-mail is recorded first and
                                // then sent.
                                if (CommonServlet.getConfig().isHostedEdition()) {
                                    EmailObject eo = new EmailObject(smtp.getFrom(), mailtoArr[0], notification.getSubject(), notification.getContent());
                                    if (EmailDedupManager.emailExists(eo)) {
                                        _logger.info("Flooding prevention. Email not sent. To:" + mailtoArr[0] + "; Subject: " + notification.getSubject());
                                        return;
                                    }
                                    EmailDedupManager.addEmailObject(eo);
                                }
                                // Tokens are replaced with this ticket's values, with User.RULE as
                                // the acting user. The ticket is the one captured when the action
                                // was queued, so changes made to it before this thread runs are
                                // reflected.
                                String subject = TicketDao.replaceTokens(notification.getSubject(), ticket, User.RULE);
                                String content = TicketDao.replaceTokens(notification.getContent(), ticket, User.RULE);
                                // Appends a validation link for a creator who is not yet
                                // validated. This assumes the ticket has a creator.
                                if (notification.isAppendValidationUrlIfNoValidated() && !ticket.getCreator().isValidated()) {
                                    content = content + "<br>" + EmailEngine.createValidateEmailContent(null, ticket.getCreator(), false, true, true);
                                }
                                // Sends one HTML UTF-8 message to all recipients together. An
                                // IOException is only logged, and nothing retries the send.
                                sender.sendMail(mailtoArr, null, subject, content, "text/html;charset=UTF-8", null, true, ticket);
                            } catch (IOException e) {
                                _logger.error("error", e);
                            }

                        }
                    }
                };
                TicketWorker.getInstance().executeInPool(runnable);
                break;
            default:
                action.perform(ticket);
                return true;
        }
        return false;
    }

    /**
     * Placeholders are resolved before matching, so conditions compare against this ticket's
     * creator and assignees. When the rule matches, every action runs in order, and the result is
     * true if any of them reported a change.
     */
    public boolean execute(TicketRule rule, Ticket ticket, TicketHistory ticketHistory) {
        parseRule(rule, ticket);
        boolean changed = false;
        if (match(rule, ticket, ticketHistory)) {
            TicketRuleAction[] actions = rule.getTicketRuleActions();
            for (TicketRuleAction action : actions) {
                boolean change = perform(action, ticket);
                // perform is called on its own line before the OR. Writing changed || perform(...)
                // would short-circuit and skip the remaining actions once one had changed the
                // ticket.
                changed = changed || change;
            }
        }
        return changed;
    }

    /**
     * Tickets marked as non-tickets are skipped. Enabled rules for the given trigger run first, in
     * descending priority, followed by the enabled CREATED_OR_UPDATED rules in their own priority
     * order. All of them act on the same ticket object, so later rules see fields changed by
     * earlier ones. The rules are loaded fresh on every call, so parseRule's in-place edits do not
     * carry over between calls.
     */
    public boolean applyRules(Ticket ticket, TicketHistory ticketHistory, TicketRule.Trigger trigger) {
        if (ticket.getMarkAs() == Ticket.MARK_AS_NON_TICKET) {
            return false;
        }
        boolean changed = false;
        List<TicketRule> ticketRules = getTicketRulesByStatus(true, trigger);
        ticketRules.addAll(getTicketRulesByStatus(true, TicketRule.Trigger.CREATED_OR_UPDATED));
        for (TicketRule ticketRule : ticketRules) {
            boolean change = execute(ticketRule, ticket, ticketHistory);
            changed = changed || change;
        }
        return changed;
    }

    /**
     * Runs one rule with no history, so only conditions decided by condition.isTrue can match.
     * parseRule edits the given rule in place, so pass a rule loaded for this ticket alone.
     */
    public boolean applyRule(Ticket ticket, TicketRule rule) {
        if (ticket.getMarkAs() == Ticket.MARK_AS_NON_TICKET) {
            return false;
        }
        boolean changed = false;
        boolean change = execute(rule, ticket, null);
        changed = changed || change;
        return changed;
    }

    /**
     * apply mail parser rules
     */
    public boolean applyMailParser(Ticket ticket) {
        // Unlike applyRules, there is no check for tickets marked as non-tickets here. The rules
        // are evaluated without a history, highest priority first.
        boolean changed = false;
        List<TicketRule> ticketRules = getMailParserRules(true);
        for (TicketRule ticketRule : ticketRules) {
            boolean change = execute(ticketRule, ticket, null);
            changed = changed || change;
        }
        return changed;
    }

    /**
     * Upserts the rule under a caller-given ID: it looks for an existing row for this customer,
     * then updates it or inserts a new one. type_c is always stored as TYPE_NOTIFICATION, whatever
     * the rule's own type. The object's ID is not changed, so the XML keeps whatever ID the rule
     * had, and getTicketRule later replaces it with the column value.
     */
    public TicketRule storeTicketRule(TicketRule ticketRule, long id) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = getConnection();

            statement  = conn.prepareStatement("select * from fm_ticket_rule where id_c=? and customer_id_c=?");
            statement.setLong(1, id);
            statement.setLong(2, getCustomerID());
            rs = statement.executeQuery();
            if (rs.next()) {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("UPDATE fm_ticket_rule SET NAME_C=?, DESCRIPTION_C=?, RULE_C=?, ENABLED_C=?, trigger_c=?, type_c=?, priority_c=? WHERE ID_C=? and customer_id_c=?");
                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setString(1, ticketRule.getName());
                statement.setString(2, ticketRule.getDescription());
                statement.setString(3, ObjectXMLConvertor.getInstance().toXML(ticketRule));
                statement.setBoolean(4, ticketRule.isEnabled());
                statement.setShort(5, ticketRule.getTrigger().getValue());
                statement.setShort(6, RuleBase.TYPE_NOTIFICATION);
                statement.setShort(7, ticketRule.getPriority());
                statement.setLong(8, id);
                statement.setLong(9, getCustomerID());
                statement.executeUpdate();
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("INSERT INTO fm_ticket_rule (ID_C, CUSTOMER_ID_C, NAME_C, DESCRIPTION_C, RULE_C, ENABLED_C, trigger_c, type_c, priority_c) VALUES(?,?,?,?,?,?,?,?,?)");
                statement = conn.prepareStatement(sqlBuilder.toString());
                statement.setLong(1, id);
                statement.setLong(2, getCustomerID());
                statement.setString(3, ticketRule.getName());
                statement.setString(4, ticketRule.getDescription());
                statement.setString(5, ObjectXMLConvertor.getInstance().toXML(ticketRule));
                statement.setBoolean(6, ticketRule.isEnabled());
                statement.setShort(7, ticketRule.getTrigger().getValue());
                statement.setShort(8, RuleBase.TYPE_NOTIFICATION);
                statement.setShort(9, ticketRule.getPriority());
                statement.executeUpdate();
            }
            return ticketRule;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rs);
        }
        return null;
    }

    /**
     * Each non-null slot gets its fixed name and AND criteria and is stored under its reserved ID.
     * Null slots leave any existing row untouched rather than deleting it. The results of
     * storeTicketRule are ignored, and the method always returns null.
     */
    public String storeNotificationRules(NotificationRules rules) {
        TicketRule rule;
        rule = rules.getReceived4EndUser();
        if (rule != null) {
            rule.setName("notification_received4end");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_RECEIVED4END);
        }
        rule = rules.getReplied4EndUser();
        if (rule != null) {
            rule.setName("notification_replied4end");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_REPLIED4END);
        }
        rule = rules.getResolved4EndUser();
        if (rule != null) {
            rule.setName("notification_resolved4end");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_RESOLVED4END);
        }
        rule = rules.getClosed4EndUser();
        if (rule != null) {
            rule.setName("notification_closed4end");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_CLOSED4END);
        }

        rule = rules.getAssigned4Tech();
        if (rule != null) {
            rule.setName("notification_assigned4tech");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_ASSIGNED4TECH);
        }
        rule = rules.getReplied4Tech();
        if (rule != null) {
            rule.setName("notification_replied4tech");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_REPLIED4TECH);
        }
        rule = rules.getClosed4Tech();
        if (rule != null) {
            rule.setName("notification_closed4tech");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_CLOSED4TECH);
        }
        rule = rules.getReopened4Tech();
        if (rule != null) {
            rule.setName("notification_reopened4tech");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_REOPENED4TECH);
        }
        rule = rules.getCreated4Tech();
        if (rule != null) {
            rule.setName("notification_created4tech");
            rule.setCriteria(RuleBase.Criteria.AND);
            storeTicketRule(rule, ID_CREATED4TECH);
        }

        return null;
    }

    /**
     * Reads each of the nine reserved IDs through getTicketRule. A slot whose row is missing,
     * unreadable or failed to load is left null in the returned object.
     */
    public NotificationRules getNotificationRules() {
        NotificationRules rules = new NotificationRules();

        TicketRule r = (TicketRule) getTicketRule(ID_RECEIVED4END);
        rules.setReceived4EndUser(r);

        rules.setReplied4EndUser((TicketRule) getTicketRule(ID_REPLIED4END));

        rules.setResolved4EndUser((TicketRule) getTicketRule(ID_RESOLVED4END));
        rules.setClosed4EndUser((TicketRule) getTicketRule(ID_CLOSED4END));

        rules.setAssigned4Tech((TicketRule) getTicketRule(ID_ASSIGNED4TECH));
        rules.setReplied4Tech((TicketRule) getTicketRule(ID_REPLIED4TECH));

        rules.setClosed4Tech((TicketRule) getTicketRule(ID_CLOSED4TECH));
        rules.setReopened4Tech((TicketRule) getTicketRule(ID_REOPENED4TECH));

        rules.setCreated4Tech((TicketRule) getTicketRule(ID_CREATED4TECH));
        return rules;
    }

    /**
     * Checks only the first page returned by getSLATickets (up to 100 tickets). Each ticket is
     * processed at most once: it is marked executed even when no action changed it, and already
     * marked tickets are skipped. Each ticket is matched against the rule freshly loaded, as
     * parseSLARule replaces its placeholders in place.
     */
    public void checkSLA(SLARule rule) {
        List<Ticket> tickets = getSLATickets(rule);
        for (Ticket ticket : tickets) {
            if (!ticket.isSlaRuleExecuted()) {
                // Actions run on the ticket loaded again by ID, not on the search result.
                // editTicket saves it as User.RULE only when at least one action reported a
                // change.
                Ticket t = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicket(ticket.getID(), null);
                if (applySLARule(t, (SLARule) getTicketRule(rule.getID()))) {
                    DaoManager.getInstance().getTicketDao(getCustomerID()).editTicket(t, User.RULE, false);
                }
                // The ticket is marked even when nothing changed, so a later checkSLA skips it.
                DaoManager.getInstance().getTicketDao(getCustomerID()).getTicketWriter().markSLARuleExecuted(t.getID(), true);
            }
        }
    }

    /**
     * apply this rule to all tickets, each against the rule freshly loaded, as parseRule replaces
     * its placeholders in place
     */
    public void run(TicketRule rule) {
        rule = (TicketRule) getTicketRule(rule.getID());
        List<Ticket> tickets = new ArrayList<Ticket>();
        SimplePagingConfig config = new SimplePagingConfig();
        config.setOffset(0);
        // A limit of Integer.MAX_VALUE with a null filter asks filterTickets for every ticket of
        // the customer in a single page.
        config.setLimit(Integer.MAX_VALUE);
        DaoManager.getInstance().getTicketDao(getCustomerID()).filterTickets(config, tickets, null);
        for (Ticket ticket : tickets) {
            Ticket t = DaoManager.getInstance().getTicketDao(getCustomerID()).getTicket(ticket.getID(), null);
            // The rule is reloaded for each ticket because applyRule's call to parseRule replaces
            // placeholders in place. applyRule also skips tickets marked as non-tickets.
            if (applyRule(t, (TicketRule) getTicketRule(rule.getID()))) {
                DaoManager.getInstance().getTicketDao(getCustomerID()).editTicket(t, User.RULE, false);
            }
        }
    }

    /**
     * Placeholders are resolved, then the rule's conditions are matched without a history. The two
     * timeouts are checked independently: a ticket past both runs the assign-timeout actions and
     * then the resolve-timeout actions, and null action arrays are skipped.
     */
    private boolean applySLARule(Ticket ticket, SLARule rule) {
        parseSLARule(rule, ticket);
        boolean changed = false;
        if (match(rule, ticket, null)) {
            if (exceedAssignTimeLimit(ticket, rule)) {
                TicketRuleAction[] actions = rule.getAssignTimeoutActions();
                if (actions != null) {
                    for (TicketRuleAction action : actions) {
                        boolean actionChanged = perform(action, ticket);
                        changed = changed || actionChanged;
                    }
                }
            }

            if (exceedResolveTimeLimit(ticket, rule)) {
                TicketRuleAction[] actions = rule.getResolveTimeoutActions();
                if (actions != null) {
                    for (TicketRuleAction action : actions) {
                        boolean actionChanged = perform(action, ticket);
                        changed = changed || actionChanged;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * True only for a ticket that is neither solved nor closed, has no assignees, and whose
     * elapsed minutes since creation exceed the assign timeout. With isDuringWorkHour, only work
     * minutes between creation and now count; otherwise wall-clock time is used, truncated to
     * whole minutes. With a 60-minute timeout, 90 minutes gives true, while exactly 60, or 60
     * minutes 59 seconds, gives false because the test is strict.
     */
    private boolean exceedAssignTimeLimit(Ticket ticket, SLARule rule) {
        return ticket.getStatus().getID() != TicketStatus.STATUS_SOLVED && ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED
                && ticket.getAssignees() == null
                && (rule.isDuringWorkHour() ? DaoManager.getInstance().getCustomerDao().getTotalWorkMinutes(getCustomerID(), ticket.getCreateDate(), new Date()) > rule.getAssignTimeout().asMinutes()
                : (new Date().getTime() - ticket.getCreateDate().getTime()) / 1000 / 60 > rule.getAssignTimeout().asMinutes());
    }

    /**
     * Uses the same elapsed-time test against the resolve timeout but does not look at assignees,
     * so assigned tickets that are still open count as overdue as well.
     */
    private boolean exceedResolveTimeLimit(Ticket ticket, SLARule rule) {
        return ticket.getStatus().getID() != TicketStatus.STATUS_SOLVED && ticket.getStatus().getID() != TicketStatus.STATUS_CLOSED
                && (rule.isDuringWorkHour() ? DaoManager.getInstance().getCustomerDao().getTotalWorkMinutes(getCustomerID(), ticket.getCreateDate(), new Date()) > rule.getResolveTimeout().asMinutes()
                : (new Date().getTime() - ticket.getCreateDate().getTime()) / 1000 / 60 > rule.getResolveTimeout().asMinutes());
    }

    /**
     * Works like parseRule, except that ASSIGNEE is replaced with getAssignees() instead of
     * getAssignTechs().
     */
    private void parseSLARule(SLARule rule, Ticket ticket) {
        TicketRuleCondition[] conditions = rule.getTicketRuleConditions();
        if (conditions != null) {
            for (TicketRuleCondition condition : conditions) {
                Serializable value = condition.getValue();
                if (value instanceof User) {
                    User u = (User) value;
                    if (User.REQUESTER.equals(u)) {
                        condition.setValue(ticket.getCreator());
                    } else if (User.ASSIGNEE.equals(u)) {
                        condition.setValue(ticket.getAssignees());
                    }
                }
            }
        }
    }

    public List<Ticket> getSLATickets(SLARule rule) {
        // A null paging config makes the overload below use its default first page of 100.
        return getSLATickets(rule, null);
    }

    /**
     * Runs the rule's conditions as a ticket search and keeps only the tickets past either limit.
     * Filtering happens after paging, so a page can return fewer tickets than its limit even when
     * more overdue tickets exist. parseSLARule fills the given rule's placeholders in place with the
     * first ticket's values; the time limits read no conditions, and checkSLA matches each ticket
     * against the rule loaded again.
     */
    public List<Ticket> getSLATickets(SLARule rule, SimplePagingConfig simplePagingConfig) {
        List<Ticket> tickets = new ArrayList<Ticket>();
        if (rule == null) {
            return tickets;
        }

        TicketRuleCondition[] conditions = rule.getTicketRuleConditions();
        List<Condition> cs = new ArrayList<Condition>();
        if (conditions != null) {
            // The rule's conditions and its AND or OR criteria are handed to searchTickets
            // unchanged, so the database search selects candidates and the time limits are then
            // applied in memory.
            cs.addAll(Arrays.asList(conditions));
        }

        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setCriteria(rule.getCriteria());
        condition.setConditions(cs);

        if (simplePagingConfig == null) {
            simplePagingConfig = new SimplePagingConfig();
            // The default page is offset 0 with limit 100. Callers that need further pages must
            // pass their own config.
            simplePagingConfig.setLimit(100);
            simplePagingConfig.setOffset(0);
        }
        DaoManager.getInstance().getTicketDao(getCustomerID()).searchTickets(simplePagingConfig, tickets, condition);

        Iterator<Ticket> it = tickets.iterator();
        while (it.hasNext()) {
            Ticket ticket = it.next();
            parseSLARule(rule, ticket);
            boolean exceedAssignTimeLimit = exceedAssignTimeLimit(ticket, rule);
            boolean exceedResolveTimeLimit = exceedResolveTimeLimit(ticket, rule);
            // A ticket stays in the list when it exceeds either limit and is dropped only when it
            // is within both.
            if (!exceedAssignTimeLimit && !exceedResolveTimeLimit) {
                it.remove();
            }
        }

        return tickets;
    }

    /**
     * Counts this customer's rules of the given type. COUNT(*) always returns one row, so -1 in
     * practice signals a SQLException.
     */
    public int getTicketRuleCount(short type) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        String sql;
        try {
            conn = getConnection();
            sql = "SELECT count(*) c FROM fm_ticket_rule WHERE type_c=? and customer_id_c=?";
            statement = conn.prepareStatement(sql);
            statement.setShort(1, type);
            statement.setLong(2, getCustomerID());
            rst = statement.executeQuery();
            if (!rst.next()) {
                return -1;
            }
            return rst.getInt("c");
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return -1;
    }

}
