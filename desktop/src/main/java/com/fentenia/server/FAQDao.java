/*
 * Stores, searches, pages and deletes FAQ rows in the fm_faq table, always scoped to the customer
 * ID given at construction. Writes go through addFAQ, which also passes each saved FAQ to
 * TicketFile. getFAQ reads the answer back from TicketFile rather than from the A_C column. The
 * two listing methods first count matching rows with the same filters and then fetch one page,
 * adding rows to the caller's list and returning the full match count. Any SQLException is logged
 * and turned into null, false or the count reached so far.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.utils.StringUtils;
import com.fentenia.data.FAQ;
import com.fentenia.data.FAQSearchCondition;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.vellelor.web.shared.PublicFAQ;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class FAQDao extends Dao4Customer {

    /**
     * Shared by all instances; every caught SQLException is logged here with an empty message and
     * the stack trace.
     */
    static Log _logger = LogFactory.getLog(FAQDao.class);

    /**
     * The customer ID becomes part of every WHERE clause below, so one instance never reads or
     * changes another customer's rows.
     */
    public FAQDao(long customerID) {
        super(customerID);
    }

    public FAQ addFAQ(FAQ faq) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            // Set first so that both the INSERT binding and TicketFile.createFAQFile see this
            // DAO's customer rather than whatever the caller put there.
            faq.setCustomerID(getCustomerID());
            conn = getConnection();
            // The A_C column gets only HTML-stripped text. If the trimmed text is longer than 64
            // characters, the untrimmed string is cut to its first 64 characters; for example, 70
            // visible characters become 64.
            String answer = StringUtils.stripHtmlTags(faq.getAnswer());
            if (answer.trim().length() > 64) {
                answer = answer.substring(0, 64);
            }
            // An ID of zero or below marks a new FAQ and gets a fresh ID from nextID(). Any
            // positive ID is treated as an update of an existing row.
            if (faq.getID() <= 0) {
                faq.setID(nextID());
                // new FAQ
                String sql = "INSERT INTO fm_faq (ID_C, CUSTOMER_ID_C, Q_C, A_C, VISIBLE_C, TICKET_ID_C) VALUES(?,?,?,?,?,?)";
                statement = conn.prepareStatement(sql);
                statement.setLong(1, faq.getID());
                statement.setLong(2, faq.getCustomerID());
                statement.setString(3, faq.getQuestion());
                TicketFile.createFAQFile(faq);
                statement.setString(4, answer);
                statement.setInt(5, faq.isVisible() ? 1 : 0);
                // A missing ticket is stored as 0, the same value resetFAQTicketIDs writes and the
                // value the readers treat as "no ticket" through their ticketID > 0 checks.
                if (faq.getTicket() != null) {
                    statement.setLong(6, faq.getTicket().getID());
                } else {
                    statement.setLong(6, 0);
                }
                statement.executeUpdate();
            } else {
                // update FAQ
                String sql = "UPDATE fm_faq SET Q_C=?, A_C=?, VISIBLE_C=? WHERE ID_C=? AND CUSTOMER_ID_C=?";
                statement = conn.prepareStatement(sql);
                statement.setString(1, faq.getQuestion());
                statement.setString(2, answer);
                TicketFile.createFAQFile(faq);
                statement.setInt(3, faq.isVisible() ? 1 : 0);
                statement.setLong(4, faq.getID());
                statement.setLong(5, getCustomerID());
                statement.executeUpdate();
            }
            return faq;
        } catch (final SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
        // Reached only after a logged SQLException.
        return null;
    }
    
    /**
     * Lists only visible FAQs for public display, and fills PublicFAQ objects instead of FAQ.
     */
    public int getPublicFAQs(SimplePagingConfig config, List<PublicFAQ> faqs, FAQSearchCondition condition) {
        int total = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(id_c) AS cnt FROM fm_faq WHERE customer_id_c=")
                    .append(getCustomerID());
            if (condition != null) {
                sqlBuilder = adjustSearchSql(condition, sqlBuilder);
            }
            // Appended after the search clause; because adjustSearchSql wraps its ORs in
            // parentheses, this AND applies to every match.
            sqlBuilder.append(" AND visible_c<>0");
            statement = conn.prepareStatement(sqlBuilder.toString());
            rst = statement.executeQuery();
            if (rst.next()) {
                total = rst.getInt("cnt");
            }
            // With no matches the second query is skipped, and faqs is left as the caller passed
            // it.
            if (total == 0) {
                return total;
            }
            // The first statement, and with it its result set, is closed before both variables are
            // reused for the page query. Only the second pair is closed in finally.
            statement.close();

            sqlBuilder = new StringBuilder();
            sqlBuilder.append("select ");
            sqlBuilder.append("f.id_c, f.q_c, f.a_c, f.visible_c, f.ticket_id_c ");
            sqlBuilder.append("FROM fm_faq f ");
            sqlBuilder.append("WHERE f.customer_id_c=").append(getCustomerID());
            if (condition != null) {
                sqlBuilder = adjustSearchSql(condition, sqlBuilder);
            }
            sqlBuilder.append(" AND visible_c<>0");
            // The count query above ignores paging, so the returned total is the number of all
            // matches, while faqs receives at most config's limit rows starting at its offset.
            statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(),
                    config.getOffset(), config.getLimit()));
            rst = statement.executeQuery();
            while (rst.next()) {
                PublicFAQ faq = new PublicFAQ();
                faq.setId(rst.getLong("id_c"));
                faq.setCustomerId(getCustomerID());
                faq.setQuestion(rst.getString("q_c"));
                String answer = rst.getString("a_c");
                // answers are all short now
                faq.setReadMore(true);
                faq.setAnswer(answer);
                faqs.add(faq);
            }
            // If the page query throws, the count already in total is still returned, with faqs
            // possibly empty.
            return total;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return total;
    }

    /**
     * Admin-side listing. The visibility filter is added only when the config parameter "enduser"
     * is exactly the string "true"; otherwise hidden FAQs are included too.
     */
    public int getFAQs(SimplePagingConfig config, List<FAQ> faqs, FAQSearchCondition condition) {
        int total = 0;
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT COUNT(ID_C) AS CNT FROM fm_faq WHERE CUSTOMER_ID_C=")
                    .append(getCustomerID());
            if (condition != null) {
                sqlBuilder = adjustSearchSql(condition, sqlBuilder);
            }
            if ("true".equals(config.getParameter("enduser"))) {
                sqlBuilder.append(" AND VISIBLE_C<>0");
            }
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
            sqlBuilder.append("f.ID_C, f.Q_C, f.a_c, f.VISIBLE_C, f.TICKET_ID_C, ");
            sqlBuilder.append("t.SUBJECT_C ");
            sqlBuilder.append("FROM fm_faq f ");
            // LEFT JOIN keeps FAQs that have no ticket. For those, SUBJECT_C is null and
            // TICKET_ID_C stays 0.
            sqlBuilder.append("LEFT JOIN fm_ticket t ON f.TICKET_ID_C=t.ID_C ");
            sqlBuilder.append("WHERE f.CUSTOMER_ID_C=").append(getCustomerID());
            if (condition != null) {
                sqlBuilder = adjustSearchSql(condition, sqlBuilder);
            }
            if ("true".equals(config.getParameter("enduser"))) {
                sqlBuilder.append(" AND VISIBLE_C<>0");
            }
            statement = conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(),
                    config.getOffset(), config.getLimit()));
            rst = statement.executeQuery();
            while (rst.next()) {
                FAQ faq = new FAQ();
                faq.setID(rst.getLong("ID_C"));
                faq.setCustomerID(getCustomerID());
                faq.setQuestion(rst.getString("Q_C"));
                faq.setAnswer(rst.getString("a_c"));
                // Only a stored 1 counts as visible here.
                faq.setVisible(rst.getInt("VISIBLE_C") == 1);
                long ticketID = rst.getLong("TICKET_ID_C");
                // Per JDBC, getLong returns 0 for SQL NULL, so both a stored 0 and a missing value
                // leave the ticket unset.
                if (ticketID > 0) {
                    Ticket t = new Ticket();
                    t.setID(ticketID);
                    t.setSubject(rst.getString("SUBJECT_C"));
                    faq.setTicket(t);
                }
                faqs.add(faq);
            }
            return total;
        } catch (SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return total;
    }

    // appends an OR-joined LIKE clause for each whitespace-separated keyword token
    private StringBuilder adjustSearchSql(FAQSearchCondition condition, StringBuilder sqlBuilder) {
        // Example: keyword "  reset   password " with BY_QUESTION is trimmed and collapsed to
        // "reset password", then split into two tokens, producing " AND (Q_C LIKE '%reset%' OR Q_C
        // LIKE '%password%')".
        if (condition != null && condition.getKeyword() != null) {
            String keyword = condition.getKeyword().trim();
            keyword = keyword.replaceAll("\\s+", " ");
            // An all-blank keyword trims to "", which split returns as one empty token. That
            // yields LIKE '%%', matching every non-null value.
            String[] tokens = keyword.split("\\s");
            if (tokens != null && tokens.length > 0) {
                String sqlExtra = null;
                for (int i = 0; i < tokens.length; i++) {
                    // escape literal quotes and backslashes in the token
                    String token = tokens[i].replace("\\", "\\\\").replace("'", "''");
                    // Each clause is built on the previous text, so sqlExtra grows into one
                    // OR-joined string. BY_ALL contributes two LIKEs per token.
                    String prefix = sqlExtra == null ? "" : sqlExtra;
                    switch (condition.getSearch()) {
                    case BY_ALL:
                        sqlExtra = prefix + "Q_C LIKE '%" + token + "%' OR A_C LIKE '%" + token + "%'";
                        break;
                    case BY_ANSWER:
                        sqlExtra = prefix + "A_C LIKE '%" + token + "%'";
                        break;
                    case BY_QUESTION:
                        sqlExtra = prefix + "Q_C LIKE '%" + token + "%'";
                        break;
                    }
                    // The separator is added after every token except the last, so the string
                    // never ends in a dangling OR.
                    if (i < tokens.length - 1) {
                        sqlExtra += " OR ";
                    }
                }
                if (sqlExtra != null) {
                    // The parentheses keep the ORs from binding looser than the customer and
                    // visibility conditions around them.
                    sqlBuilder.append(" AND (").append(sqlExtra).append(")");
                }
            }
        }
        return sqlBuilder;
    }

    public boolean deleteFAQ(long faqID) {
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();
            String sql = "DELETE FROM fm_faq WHERE ID_C=? AND CUSTOMER_ID_C=?";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, faqID);
            statement.setLong(2, getCustomerID());
            int i = statement.executeUpdate();
            // The TicketFile entry is removed only when exactly one row was deleted. An ID owned
            // by another customer deletes nothing and returns false.
            if (i == 1) {
                List<Long> faqIds = new ArrayList<Long>();
                faqIds.add(faqID);
                TicketFile.deleteFAQFile(getCustomerID(), faqIds, null);
            }
            return i == 1;
        } catch (final SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
        return false;
    }
    
    /**
     * Convenience wrapper that sends one ticket ID through the list version.
     */
    public void resetFAQTicketID(long id) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(id);
        resetFAQTicketIDs(ids);
    }

    /**
     * Unlinks every FAQ of this customer that points at any of the given ticket IDs by setting its
     * TICKET_ID_C to 0.
     */
    public void resetFAQTicketIDs(List<Long> ids) {
        // Returning early on null or empty avoids building "AND ()", which is not valid SQL.
        if (ids == null || ids.size() == 0) {
            return;
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            conn = getConnection();
            String sql = "UPDATE fm_faq SET TICKET_ID_C=0 WHERE CUSTOMER_ID_C=? AND (";
            int n = ids.size();
            // Example: ids [5, 9] produce "( TICKET_ID_C=5 OR  TICKET_ID_C=9)". The values are
            // concatenated into the SQL, and only the customer ID is bound.
            for (int i = 0; i < n; i++) {
                sql += " TICKET_ID_C=" + ids.get(i);
                if (i < n - 1) {
                    sql += " OR ";
                }
            }
            sql += ")";
            statement = conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.executeUpdate();
        } catch (final SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, null);
        }
    }

    /**
     * Returns null both when no row of this customer has the ID and after a logged SQLException.
     */
    public FAQ getFAQ(long id) {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rst = null;
        try {
            conn = getConnection();
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT f.q_c, f.a_c, ");
            // The ticket ID is aliased to tid so it does not clash with the FAQ's own id_c in the
            // joined row.
            sqlBuilder.append("t.id_c as tid, t.subject_c ");
            sqlBuilder.append("from fm_faq f ");
            sqlBuilder.append("left join fm_ticket t on f.ticket_id_c=t.id_c ");
            sqlBuilder.append("where f.id_c=? and f.customer_id_c=?");
            statement = conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1, id);
            statement.setLong(2, getCustomerID());
            rst = statement.executeQuery();
            if (!rst.next()) {
                return null;
            }
            FAQ faq = new FAQ();
            faq.setID(id);
            faq.setQuestion(rst.getString("q_c"));
            faq.setCustomerID(getCustomerID());
            // The answer comes from TicketFile, not from the shortened a_c column, which this
            // query selects but never reads. The faq passed in already carries its ID, customer ID
            // and question.
            faq.setAnswer(TicketFile.getFAQ(faq));
            {
                long ticketID = rst.getLong("tid");
                // Without a linked ticket, the LEFT JOIN gives a NULL tid, which getLong reads as
                // 0, so no Ticket is attached.
                if (ticketID > 0) {
                    Ticket t = new Ticket();
                    t.setID(ticketID);
                    t.setSubject(rst.getString("subject_c"));
                    faq.setTicket(t);
                }
            }
            return faq;
        } catch (final SQLException e) {
            _logger.error("", e);
        } finally {
            DBUtils.close(conn, statement, rst);
        }
        return null;
    }

}
