/*
 * Builds a device search for one customer where every property condition must match, either on a
 * device property or on a property of any of the device's components. createSQL starts from
 * device_t joined to device_type_t and filtered by customer id, then appends one and-clause per
 * condition from makeDetailSQL. Operation names are translated to SQL operators, and the same
 * translation decides whether the bound value is upper-cased or wrapped in wildcards.
 * fillQueryStatement binds values in the exact order the placeholders appear, so the text builder
 * and the binder must change together.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.web.client.search.PropertySearchCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropertySearchSQLMaker extends SearchSQLMaker {
    /**
     * Raw operators accepted as they are when no named operation matches; the check uses the
     * trimmed, lower-cased text.
     */
    private static final Set<String> SQL_COMPARISON_OPERATORS = new HashSet<String>(Arrays.asList(
            "=", "<", ">", "<=", ">=", "<>", "!=", "like", "not like"));
    private List<PropertySearchCondition> _conditionList = new ArrayList<PropertySearchCondition>();
    private long _customerID;

    public PropertySearchSQLMaker(List<PropertySearchCondition> conditionList, long customerID) {
        _conditionList = conditionList;
        _customerID = customerID;
    }

    private String createSQL() {
        StringBuffer sql = new StringBuffer();
        sql.append("select d.device_id_c, d.name_c, d.manufacturer_c,d.type_c AS dType, dt.type_c, d.manual_c ")
                .append(" from device_t d, device_type_t dt where d.type_c = dt.code_c  AND ")
                .append(" d.customer_id_c = ? ");
        for (PropertySearchCondition condition : _conditionList) {
            sql.append(makeDetailSQL(condition));
        }
        return sql.toString();
    }

    public String getSQL() {
        String returnSQL = createSQL();
        if (_offset != null && _limit != null)
            returnSQL = SQL.getInstance().getPagingSQL(returnSQL, _offset, _limit);
        return returnSQL;
    }

    /**
     * Takes the translated SQL operator, so both contains operations and a raw like or not like
     * trigger wildcard wrapping of the bound value.
     */
    private boolean isAmbiguousOperation(String searchOperation) {
        return searchOperation.indexOf("like") > -1 ? true : false;
    }

    /**
     * Only the two named contains operations compare case-insensitively: the column is wrapped in
     * UPPER here and the value is upper-cased when bound.
     */
    private boolean isNeedIgnoreCase(String operation) {
        return operation.equals("compare_not_contains") ||
                operation.equals("compare_contains") ? true : false;
    }

    /**
     * Each condition adds four placeholders in this order: device property name, device value,
     * component property name, component value. Example: compare_not_equals gives dp2.value_c != ?
     * or dp2.value_c is null, so a device whose property value is null still matches the negative
     * test.
     */
    private String makeDetailSQL(PropertySearchCondition condition) {
        StringBuffer sb = new StringBuffer();
        sb.append(" and ( exists( ");
        sb.append(" select dp2.device_id_c from device_property_t dp2 where dp2.device_id_c = d.device_id_c and dp2.name_c = ? and ");
        String sqlOperation = convertToSQLOperationByFieldSearchConditionOperation(condition.getOperation());
        String fieldName = " dp2.value_c ";
        // group the value check with its null check so the "or" stays inside this property's condition
        sb.append(" ( ");
        if (isNeedIgnoreCase(condition.getOperation())) {
            sb.append(" UPPER( ").append(fieldName).append(" )").append(sqlOperation).append(" ? ");
        } else {
            sb.append(fieldName).append(sqlOperation).append(" ? ");
        }
        //add null value check to "not" check
        if (sqlOperation.indexOf("not") > -1 || sqlOperation.indexOf("!=") > -1) {
            sb.append(" or ").append(fieldName).append(" is null ");
        }
        sb.append(" ) ");
        sb.append(" ) ");

        // Second alternative: the same test against the properties of any component belonging to
        // the device.
        sb.append(" or exists ( ");
        sb.append(" select cp.component_id_c from component_property_t cp, component_t c where cp.component_id_c = c.component_id_c and c.device_id_c = d.device_id_c ")
                .append(" and cp.name_c = ? and ");
        //Add UPPER to support ignore case and add null to support "not"
        fieldName = "cp.value_c";
        sb.append(" ( ");
        if (isNeedIgnoreCase(condition.getOperation())) {
            sb.append(" UPPER( ").append(fieldName).append(" )").append(sqlOperation).append(" ? ");
        } else {
            sb.append(fieldName).append(sqlOperation).append(" ? ");
        }
        //add null value check to "not" check
        if (sqlOperation.indexOf("not") > -1 || sqlOperation.indexOf("!=") > -1) {
            sb.append(" or ").append(fieldName).append(" is null ");
        }
        sb.append(" ) ");
        sb.append(" ) ");
        sb.append(" )");
        return sb.toString();
    }

    /**
     * An unknown or null operation throws IllegalArgumentException while the SQL text is built,
     * before any statement is prepared.
     */
    private String convertToSQLOperationByFieldSearchConditionOperation(String operation) {
        if ("compare_in".equals(operation) ||
                "compare_equals".equals(operation) ||
                "compare_equal".equals(operation))
            return " =";
        else if ("compare_contains".equals(operation))
            return " like";
        else if ("compare_not_contains".equals(operation))
            return " not like ";
        else if ("compare_not_equals".equals(operation) ||
                "compare_not_equal".equals(operation))
            return " !=";
        else if (operation != null &&
                SQL_COMPARISON_OPERATORS.contains(operation.trim().toLowerCase()))
            return " " + operation.trim();
        else
            throw new IllegalArgumentException("Unsupported search operation: " + operation);
    }

    /**
     * Parameter 1 is the customer id; each condition then takes four slots, filled by two calls of
     * two each. Example with two conditions: position moves to 3 and 5 for the first (slots 2 to
     * 5), then to 7 and 9 for the second (slots 6 to 9), nine parameters in all.
     */
    private void fillQueryStatement(PreparedStatement ps) throws SQLException {
        int position = 1;
        if (ps == null) return;
        fillQueryStatementByCompareValue(ps, position, _customerID, false, false);
        int count = 0;
        for (PropertySearchCondition psc : _conditionList) {
            count = fillStatementByPropertySearchCondition(ps, position, psc);
            position = position + count;
            count = fillStatementByPropertySearchCondition(ps, position, psc);
            position = position + count;
        }
    }

    /**
     * Binds at position+1 and position+2, leaving "position" as the last slot already filled.
     * Returns how many were bound. A null name or value is bound as SQL NULL, so the later
     * parameters keep their positions.
     */
    private int fillStatementByPropertySearchCondition(PreparedStatement ps, int position, PropertySearchCondition psc) throws SQLException {
        int count = 0;
        position++;
        count++;
        if (psc.getPropertyName() != null) {
            fillQueryStatementByCompareValue(ps, position, psc.getPropertyName(), false, false);
        } else {
            ps.setNull(position, Types.VARCHAR);
        }

        boolean isIgnoreCase = isNeedIgnoreCase(psc.getOperation());
        // The value is upper-cased for the contains operations and wrapped in % for any like
        // operator, matching the UPPER and like text that makeDetailSQL wrote.
        boolean isAmbiguous = isAmbiguousOperation(convertToSQLOperationByFieldSearchConditionOperation(psc.getOperation()));
        position++;
        count++;
        if (psc.getSearchValue() != null) {
            fillQueryStatementByCompareValue(ps, position, psc.getSearchValue(), isIgnoreCase, isAmbiguous);
        } else {
            ps.setNull(position, Types.VARCHAR);
        }
        return count;
    }

    public PreparedStatement getQueryStatement(Connection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(getSQL());
        fillQueryStatement(ps);
        return ps;
    }

    public PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException {
        // Counts matching devices over the unpaged query, with the same parameter order.
        String totalSQL = "select count(*) from ( " + createSQL() + ") t";
        PreparedStatement ps = conn.prepareStatement(totalSQL);
        fillQueryStatement(ps);
        return ps;
    }
}
