/*
 * Builds a paged, grouped search query over one metadata-described table and binds its parameters.
 * The query keeps rows whose property equals a given value for one customer. Column lists come
 * from the shared DBConstruction table map, keyed by alias. The query joins that table to
 * component_t (alias b), computer_t and device_t, counts components per group, and filters on the
 * property and on device_t.customer_id_c. getSQL adds paging only after both setCurrentPageIndex
 * and setPageSize were called, while getRecordsTotalStatement counts over the unpaged query with
 * the same two parameters.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.server.DBConstruction;
import com.allarel.server.TableObject;
import com.allarel.web.client.search.TableColumnObject;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class NormalSearchSQLMaker extends SearchSQLMaker {
    /**
     * Table metadata keyed by alias; every query part looks up _tableAlias here, and makeCondition
     * also reads the entry under "component".
     */
    private HashMap<String, TableObject> _table = DBConstruction
            .getInstance()
            .getTableConstruction();
    private String _tableAlias;
    private String _propertyField;
    private long _customID;
    private Serializable _propertyValue;

    public NormalSearchSQLMaker(String tableAlias, String propertyField,
                                Serializable propertyValue, long customID) {
        _tableAlias = tableAlias;
        _propertyField = propertyField;
        _propertyValue = propertyValue;
        _customID = customID;
    }

    /**
     * Must list exactly the non-aggregate columns of makeSelectField, in the same order: the four
     * fixed columns, then every mapped column except component_id_c, qualified by the real table
     * name, so a column added to only one method breaks the group by.
     */
    private String makeGroupByString(String tableAlias) {
        StringBuffer buffer = new StringBuffer(" group by");
        buffer.append("  b.name_c,b.manufacturer_c,computer_t.display_name_c, device_t.device_id_c");
        TableObject tableObject = _table.get(tableAlias);
        for (Map.Entry<String, TableColumnObject> entry : tableObject.getColumns().entrySet()) {
            String columnName = entry.getValue().getColumnName();
            if ("component_id_c".equalsIgnoreCase(columnName)) continue;
            buffer.append(",").append(tableObject.getTableName())
                    .append(".").append(columnName);
        }
        return buffer.toString();
    }

    private String makeSelectField(String tableAlias) {
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        sb.append(" b.name_c,b.manufacturer_c,computer_t.display_name_c, device_t.device_id_c");
        TableObject tableObject = _table.get(tableAlias);
        for (Map.Entry<String, TableColumnObject> entry : tableObject.getColumns().entrySet()) {
            String columnName = entry.getValue().getColumnName();
            if ("component_id_c".equalsIgnoreCase(columnName)) continue;
            sb.append(",").append(tableObject.getTableName())
                    .append(".").append(columnName);
        }
        return sb.toString();
    }

    /**
     * Returns a condition with two placeholders, value then customer id, which fillQueryStatement
     * binds at 1 and 2. The property key is searched first among the result table's own columns,
     * then among the component table's columns under alias b, and translated to its real column
     * name; if neither has it, null is returned.
     */
    private String makeCondition(TableObject tableObject, String tableName, String columnName) {
        StringBuffer sb = new StringBuffer();
        if (tableObject.hasColumn(columnName)) {
            sb.append(tableName).append(".").
                    append(tableObject.getColumns().get(columnName).
                            getColumnName()).append("=?");
            sb.append(" AND device_t.customer_id_c=?");
            return sb.toString();
        }
        if (_table.get("component").getColumns().keySet().
                contains(columnName)) {
            sb.append("b.").
                    append(_table.get("component").getColumns().
                            get(columnName).getColumnName()).append("=?");
            sb.append(" AND device_t.customer_id_c=?");
            return sb.toString();
        }
        return null;
    }

    /**
     * Example: for a table named x_t with columns a_c and component_id_c, this selects the four
     * fixed columns, x_t.a_c and count(b.name_c) cmpCount, joins through component_id_c to b, and
     * groups by those five columns; an alias missing from the map returns null.
     */
    private String makeQueryString(String resultTableName, String propertyField) {
        if (!_table.containsKey(resultTableName)) return null;
        TableObject tableObject = _table.get(resultTableName);
        StringBuffer sb = new StringBuffer();
        String tableName = tableObject.getTableName();
        sb.append(makeSelectField(_tableAlias));
        sb.append(", count(b.name_c) cmpCount");
        sb.append(" FROM ").append(tableName);
        sb.append(" INNER JOIN component_t b ON ")
                .append(tableName).append(".component_id_c=b.component_id_c");
        sb.append(" INNER JOIN computer_t ON b.device_id_c=computer_t.device_id_c");
        sb.append(" INNER JOIN device_t ON computer_t.device_id_c=device_t.device_id_c");
        sb.append(" WHERE ").append(makeCondition(tableObject, tableName, propertyField));
        sb.append(makeGroupByString(_tableAlias));

        return sb.toString();
    }

    public String getSQL() {
        String returnValue = createSQL();
        if (_offset != null && _limit != null)
            returnValue = SQL.getInstance().getPagingSQL(returnValue, _offset, _limit);
        return returnValue;
    }

    private String createSQL() {
        return makeQueryString(_tableAlias, _propertyField);
    }

    public PreparedStatement getQueryStatement(Connection conn) throws SQLException {
        String sql = getSQL();
        System.out.println("sqllllllllll: "+sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        fillQueryStatement(ps);
        return ps;
    }

    public PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException {
        // Counts the grouped rows of the unpaged query, so the total covers all pages; it uses the
        // same two placeholders as the paged query.
        String totalSQL = "select count(*) from ( " + createSQL() + ") t";
        PreparedStatement ps = conn.prepareStatement(totalSQL);
        fillQueryStatement(ps);
        return ps;
    }

    private void fillQueryStatement(PreparedStatement ps) throws SQLException {
        fillQueryStatementByCompareValue(ps, 1, _propertyValue, false, false);
        fillQueryStatementByCompareValue(ps, 2, _customID, false, false);
    }
}
