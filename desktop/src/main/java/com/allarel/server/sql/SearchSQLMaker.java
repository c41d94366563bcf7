/*
 * Base for search query builders: it holds the optional paging values that subclasses' getSQL
 * reads, and binds one typed value into a prepared statement. Subclasses build the SQL text and
 * call fillQueryStatementByCompareValue for each placeholder in order.
 */
package com.allarel.server.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public abstract class SearchSQLMaker {
    static Log _logger = LogFactory.getLog(SearchSQLMaker.class);
    /**
     * Both stay null until their setters run; subclasses apply paging only when both are set.
     */
    Integer _offset = null;
    Integer _limit = null;

    public abstract String getSQL();

    public abstract PreparedStatement getQueryStatement(Connection conn) throws SQLException;

    public abstract PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException;

    public void setPageSize(int pageSize) {
        this._limit = pageSize;
    }

    public void setCurrentPageIndex(int currentPage) {
        this._offset = currentPage;
    }

    /**
     * Binds by the runtime type of compareValue; a value of any other type, including null, binds
     * nothing at that position. Dates are formatted as dd.MM.yyyy and parsed back, which drops the
     * time of day in the default time zone; a parse failure is logged and nothing is bound.
     * Strings are upper-cased first when isIgnoreCase, then wrapped in % when isAmbiguluous, so
     * "ab" with both becomes "%AB%".
     */
    void fillQueryStatementByCompareValue(PreparedStatement ps, int position,
                                          Serializable compareValue, boolean isIgnoreCase, boolean isAmbiguluous) throws SQLException {
        if (compareValue instanceof Date) {
            try {
                System.out.println("set Date!!!");
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                java.sql.Date date = new java.sql.Date(sdf.parse(sdf.format((Date) compareValue)).getTime());
                ps.setDate(position, date);
            } catch (ParseException pe) {
                _logger.error("", pe);
            }
            return;
        }
        if (compareValue instanceof Boolean) {
            ps.setBoolean(position, (Boolean) compareValue);
            return;
        }

        if (compareValue instanceof Long) {
            System.out.println("set long!!!");
            ps.setLong(position, (Long) compareValue);
            return;
        }

        if (compareValue instanceof Integer) {
            System.out.println("set integer!!!");
            ps.setInt(position, (Integer) compareValue);
        }

        if (compareValue instanceof Float) {
            System.out.println("set float!!!");
            ps.setFloat(position, (Float) compareValue);
        }

        if (compareValue instanceof String) {
            String value = (String) compareValue;
            System.out.println("set String!!!" + value);
            if (isIgnoreCase) {
                value = value.toUpperCase();
            }

            if (isAmbiguluous) {
                value = "%" + value + "%";
            }
            ps.setString(position, value);
        }
    }
}
