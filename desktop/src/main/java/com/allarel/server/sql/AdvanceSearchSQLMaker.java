/*
 * Builds the SQL for an advanced device search and prepares it with its parameters bound. The main
 * query selects distinct devices of one customer together with their type name, then narrows them
 * with one restriction per module condition and per property condition taken from the
 * AdvanceSearchCondition. getQueryStatement and getRecordsTotalStatement both go through
 * createSQL2 for the text and fillQueryStatement for the values. The binding walks the conditions
 * in the same order the text builder emitted its "?" marks. Any change to where a placeholder is
 * written must therefore be matched in the fill methods. getQueryStatement additionally pages the
 * text when the inherited offset and limit are both set.
 */
package com.allarel.server.sql;

import com.common.server.SQL;
import com.allarel.server.DBConstruction;
import com.allarel.server.TableObject;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AdvanceSearchSQLMaker extends SearchSQLMaker {
    /**
     * Used only to debug-print the generated query text before it is prepared.
     */
    static Log _logger = LogFactory.getLog(AdvanceSearchSQLMaker.class);
    /**
     * Alias for device_t used by the lowercase builders and the correlated property subqueries
     * ("d.device_id_c"); createSQL2 uses the alias "device" instead.
     */
    private final static String DEVICE_ALIAS = "d";
    /**
     * Fallback whitelist for operations that are not one of the compare_ codes; the value is
     * trimmed and lowercased with Locale.ROOT before the lookup.
     */
    private final static Set<String> SQL_OPERATORS = new HashSet<String>(Arrays.asList(
            "=", "!=", ">", ">=", "<", "<=", "like", "not like", "between"));
    private AdvanceSearchCondition _advanceSearchCondition;
    /**
     * The customer id is bound to the outer placeholder at position 1 and is also written as
     * literal text into every subquery createSQL2 builds.
     */
    private long _customID;

    public AdvanceSearchSQLMaker(AdvanceSearchCondition all, long customID) {
        this._advanceSearchCondition = all;
        this._customID = customID;
    }

    /**
     * 生成从device，types中获取资源数据的SQL
     */
    private String makeSelectFieldSQL() {

        // Produces "select distinct d.*, dt.type_c typename from device_t as d, device_type_t dt
        // where d.customer_id_c=? and d.type_c = dt.code_c ", with a single placeholder for the
        // customer.
        StringBuffer sb = new StringBuffer();
        sb.append("select ").append(" distinct ");
        sb.append(DEVICE_ALIAS).append(".*, dt.type_c typename ").append(" from ");
        sb.append("device_t as ").append(DEVICE_ALIAS).append(", device_type_t dt");
        sb.append(" where ").append(DEVICE_ALIAS).append(".").append("customer_id_c").append("=?").append(" and ").append(DEVICE_ALIAS).append(".type_c = ").append("dt").append(".code_c ");

        return sb.toString();
    }

    /**
     * Joins one compare sentence per field condition with " and " inside one pair of parentheses;
     * with fields a and b of module T this gives "((T.a =?) and (T.b =?) and
     * component_t.component_id_c =T.component_id_c )".
     */
    private String makeSmallSelect(String moduleName, LinkedHashSet<FieldSearchCondition> fieldSearchConditions) {
        String detailCondition = "(";
        for (Iterator iterator = fieldSearchConditions.iterator(); iterator.hasNext();) {
            FieldSearchCondition fsc = (FieldSearchCondition) iterator.next();
            String field = fsc.getFieldName();
            String operation = fsc.getOperation();
            detailCondition += makeCompareSentence(moduleName, field, operation);

            if (iterator.hasNext())
                detailCondition += " and ";
        }
        // Only non-computer modules get a link predicate: software links installed_software_t by
        // software_id_c, every other module links component_t by component_id_c.
        if (!"computer".equals(moduleName)) {
            // The module name must be registered in the table construction map, otherwise
            // getTableName is called on a missing entry and throws.
            String tbName = DBConstruction.getInstance().getTableConstruction().get(moduleName).getTableName();
            if ("software".equals(moduleName))
                detailCondition += " and installed_software_t.software_id_c=" + tbName + ".software_id_c";
            else
                detailCondition += " and component_t.component_id_c =" + tbName + ".component_id_c ";
        }
        detailCondition += ")";
        return detailCondition;
    }

    /**
     * 生成条件in (subsql)，比如查询in(select...)
     */
    private String makeConditionRestrictionSQL() {
        StringBuffer sb = new StringBuffer();
        List<ModuleSearchCondition> conditions = this._advanceSearchCondition.getModuleSearchConditions();

        // With no module conditions nothing is emitted, not even the leading " and ".
        if (conditions == null || conditions.isEmpty())
            return sb.toString();

        sb.append(" and ");

        // Each module contributes one "d.device_id_c IN (...)" clause, and the clauses are chained
        // with " and ".
        for (Iterator iterator = conditions.iterator(); iterator.hasNext();) {
            ModuleSearchCondition msc = (ModuleSearchCondition) iterator.next();
            String detailCondition = this.makeDetailSelectSentenceByOperation(msc);
            sb.append(detailCondition);
            if (iterator.hasNext()) {
                sb.append(" and ");
            }
        }
        return sb.toString();
    }

    /**
     * 判断模块所包含的字段是否在一个表中
     *
     * @param msc
     */
    private boolean isAllColumnsInTable(ModuleSearchCondition msc) {
        // Returns true only if every field of the module is a column of the module's own table; an
        // empty field set returns true.
        LinkedHashSet<FieldSearchCondition> fieldSearchConditions = msc.getFieldSearchConditions();
        for (FieldSearchCondition condition : fieldSearchConditions) {
            if (!DBConstruction.getInstance().getTableConstruction().get(msc.getModuleName()).hasColumn(condition.getFieldName()))
                return false;
        }

        return true;

    }

    /**
     * 生成每个模块中查询设备id的SQL,如：d.device_id_c IN (select ... from tb_name where detail_condition)
     *
     * @param msc
     */
    private String makeDetailSelectSentenceByOperation(ModuleSearchCondition msc) {

        LinkedHashSet<FieldSearchCondition> fieldSearchConditions = msc.getFieldSearchConditions();

        // A module without field conditions yields an empty string, so the caller adds no IN
        // clause text for it.
        if (fieldSearchConditions.isEmpty())
            return "";

        StringBuffer sb = new StringBuffer();
        sb.append("d.device_id_c IN ");

        String tbName = DBConstruction.getInstance().getTableConstruction().get(msc.getModuleName()).getTableName();
        String detailCondition = makeSmallSelect(msc.getModuleName(), fieldSearchConditions);

        // There are three shapes: the module named by the search style (case-insensitive) selects
        // device ids from its own table joined to device_t; software selects software_id_c joined
        // to installed_software_t; every other module selects component_id_c joined to component_t
        // and correlated with the outer d.device_id_c.
        if (_advanceSearchCondition.getSearchStyle().equalsIgnoreCase(msc.getModuleName())) {
            sb.append(" (select ").append(tbName).append(".device_id_c").append(" from ").append(tbName).append(", device_t where device_t.device_id_c =").append(tbName).append(".device_id_c and ");
            sb.append(detailCondition).append(")");
        } else if ("software".equals(msc.getModuleName())) { // Software特殊处理
            sb.append(" (select ").append(tbName).append(".software_id_c").append(" from ").append(tbName);
            sb.append(",installed_software_t where ").append(detailCondition).append(" and ").append(tbName).append(".device_id_c = installed_software_t.device_id_c ").append(")");
        }
        else {
            sb.append(" (select ").append(tbName).append(".component_id_c").append(" from ").append(tbName).append(",component_t where ");
            sb.append(detailCondition).append(" and ").append("d.device_id_c = component_t.device_id_c ").append(")");
        }

        return sb.toString();
    }

    /**
     * 判断操作符是否是模糊查询
     *
     * @param searchOperation
     */
    private boolean isAmbiguousOperation(String searchOperation) {
        // This is a plain substring test, so both " like" and " not like " count as fuzzy; the
        // flag is handed to the value binder.
        return searchOperation.indexOf("like") > -1;
    }

    private boolean isNeedIgnoreCase(String operation) {
        // Only the contains and not-contains codes wrap the column in UPPER; the binder receives
        // the same flag for the value side.
        return operation.equals("compare_not_contains") || operation.equals("compare_contains");
    }

    /**
     * Every returned operator starts with a space, so callers can append it right after a column
     * name. For example, compare_big_than gives " >", and compare_between gives " between", which
     * later expands to two placeholders.
     */
    private String convertToSQLOperationByFieldSearchConditionOperation(String operation) {
        if ("compare_in".equals(operation) || "compare_equals".equals(operation) || "compare_equal".equals(operation))
            return " =";
        if ("compare_contains".equals(operation))
            return " like";
        if ("compare_not_contains".equals(operation))
            return " not like ";
        if ("compare_not_equals".equals(operation) || "compare_not_equal".equals(operation))
            return " !=";
        if ("compare_after".equals(operation) || "compare_big_than".equals(operation))
            return " >";
        if ("compare_big_or_equal".equals(operation))
            return " >=";

        // These two codes and the ones below are matched case-insensitively, while the codes above
        // must match exactly.
        if ("compare_before".equals(operation) || "compare_small_than".equalsIgnoreCase(operation))
            return " <";
        if ("compare_small_or_equal".equalsIgnoreCase(operation))
            return " <=";

        if ("compare_between".equalsIgnoreCase(operation))
            return " between";

        // A null operation passes every equals check above, because the literal is always the
        // receiver, and ends up here, where it throws. A raw "LIKE" passes as " LIKE", while an
        // unknown word such as "drop" throws IllegalArgumentException.
        if (operation == null || !SQL_OPERATORS.contains(operation.trim().toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("Unsupported search operation: " + operation);

        return " " + operation;
    }

    /**
     * Returns the placeholder part of a comparison. "between" yields "? and ?", which consumes two
     * bound values. Any other operator yields one "?".
     */
    private String makeSQLSearchFieldDetail(String fullTableField, String sqlOperation) {

        StringBuffer sb = new StringBuffer();

        if ("between".equalsIgnoreCase(sqlOperation.trim())) {
            sb.append("? and ?");
        } else {
            sb.append("?");
            // Negated operators also accept NULL columns, because a NULL compared with != or not
            // like is never true in SQL. For example, " !=" on device.name_c gives "? or
            // device.name_c is null ", and callers wrap the whole comparison in parentheses.
            if ((sqlOperation.indexOf("not") > -1) || sqlOperation.indexOf("!=") > -1)
                sb.append(" or ").append(fullTableField).append(" is null ");
        }

        return sb.toString();
    }

    /**
     * 查询字段与相应的表关联
     *
     * @param moduleName 模块
     * @param field      字段
     * @return String
     */
    private String bindTableFieldToTable(String moduleName, String field) {

        // Resolves a search field to "table.column" in this order: the module's own table, then
        // the device table for computer, then installed_software for software, then the component
        // table. If none has the column, the raw "module.field" is used.
        TableObject tableObject = DBConstruction.getInstance().getTableConstruction().get(moduleName);
        if (tableObject != null && tableObject.hasColumn(field)) {
            return tableObject.getTableName() + "." + tableObject.getColumns().get(field).getColumnName();
        }
        if ("computer".equals(moduleName)) {
            tableObject = DBConstruction.getInstance().getTableConstruction().get("device");
            if (tableObject != null && tableObject.hasColumn(field)) {
                return tableObject.getTableName() + "." + tableObject.getColumns().get(field).getColumnName();
            }
        }
        if ("software".equals(moduleName)) {
            tableObject = DBConstruction.getInstance().getTableConstruction().get("installed_software");
            if (tableObject != null && tableObject.hasColumn(field)) {
                return tableObject.getTableName() + "." + tableObject.getColumns().get(field).getColumnName();
            }
        }

        tableObject = DBConstruction.getInstance().getTableConstruction().get("component");
        if (tableObject != null && tableObject.hasColumn(field)) {
            return tableObject.getTableName() + "." + tableObject.getColumns().get(field).getColumnName();
        }

        return moduleName + "." + field;
    }


    /**
     * 生成compare语句: (field op ?)
     *
     * @param field
     * @param moduleName
     */
    private String makeCompareSentence(String moduleName, String field, String operation) {
        // Assembles "(column op placeholders)". For compare_not_contains on column T.x it gives
        // "((upper(T.x)) not like  ? or (upper(T.x)) is null )".
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        String fullTableField = bindTableFieldToTable(moduleName, field);

        if (this.isNeedIgnoreCase(operation)) {
            fullTableField = "(upper(" + fullTableField + "))";
        }
        sb.append(fullTableField);
        String sqlOperation = convertToSQLOperationByFieldSearchConditionOperation(operation);
        sb.append(sqlOperation).append(" ");

        sb.append(makeSQLSearchFieldDetail(fullTableField, sqlOperation));
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getSQL() {
        // Paging is applied only when both the inherited _offset and _limit are non-null;
        // otherwise the full result query is returned.
        String returnSQL = this.createSQL();
        if (this._offset != null && this._limit != null)
            returnSQL = SQL.getInstance().getPagingSQL(returnSQL, this._offset, this._limit);

        return returnSQL;
    }

    private String createSQL() {
        return createSQL2();
    }

    /**
     * Builds the outer device/type join and collects one restriction per module and per property
     * in sqlWhereBuilder, each followed by " AND ". The final " AND " is trimmed before the
     * restrictions are appended after the customer placeholder.
     */
    private String createSQL2() {
        StringBuilder sqlBuilder = new StringBuilder();
        StringBuilder sqlWhereBuilder = new StringBuilder();
        //Init MainQuery.
        sqlBuilder.append("SELECT DISTINCT device.*, dt.TYPE_C AS typename FROM device_t device ");
        sqlBuilder.append("INNER JOIN device_type_t dt ON device.TYPE_C=dt.CODE_C ");
        //Model Condition
        List<ModuleSearchCondition> conditions = this._advanceSearchCondition.getModuleSearchConditions();
        if (conditions != null && !conditions.isEmpty()) {
            boolean isBasicCondition = false;
            // Set to true only by the search-style module when it needs the computer table, and
            // reset to false by every other module.
            boolean computerTableRequired = false;
            TableObject tableObjectDevice = DBConstruction.getInstance().getTableConstruction().get("device");
            TableObject tableObjectComponent = DBConstruction.getInstance().getTableConstruction().get("component");
            for (ModuleSearchCondition condition : conditions) {
                TableObject tableObject = DBConstruction.getInstance().getTableConstruction().get(condition.getModuleName());
                // The lowercased table name serves both as the joined table and as its alias in
                // the column references below.
                String tableName = tableObject.getTableName().toLowerCase();
                StringBuilder sqlConditionBuilder = new StringBuilder();
                LinkedHashSet<FieldSearchCondition> fieldSearchConditions = condition.getFieldSearchConditions();
                //If is basic condition
                if (this._advanceSearchCondition.getSearchStyle().equalsIgnoreCase(condition.getModuleName())) {
                    isBasicCondition = true;
                    // If any field of the search-style module lives in its own table, the
                    // conditions go into a device_t/computer_t subquery. Otherwise they are placed
                    // directly in the outer WHERE against the outer "device" alias.
                    if (computerTableRequired(condition)) {
                        computerTableRequired = true;
                        sqlConditionBuilder.append("SELECT device.device_id_c FROM device_t device ");
                        sqlConditionBuilder.append("INNER JOIN computer_t computer ON device.device_id_c=computer.device_id_c ");
                        sqlConditionBuilder.append("WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND ");
                    }
                } else {
                    isBasicCondition = false;
                    computerTableRequired = false;
                    // Other modules reach their table through component_t by component id, so a
                    // device matches when any of its components satisfies all of the module's
                    // fields.
                    sqlConditionBuilder.append("SELECT device.device_id_c FROM device_t device ");
                    sqlConditionBuilder.append("INNER JOIN component_t component ON device.device_id_c=component.device_id_c ");
                    sqlConditionBuilder.append("INNER JOIN ").append(tableName).append(" ON component.COMPONENT_ID_C=").append(tableName).append(". COMPONENT_ID_C ");
                    sqlConditionBuilder.append("WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND ");
                }
                //Field Condition
                if (fieldSearchConditions != null && !fieldSearchConditions.isEmpty()) {
                    for (FieldSearchCondition fieldCondition : fieldSearchConditions) {
                        String formName = tableName;
                        String fieldName = fieldCondition.getFieldName();
                        String columnName = null;
                        String fieldOperation = fieldCondition.getOperation();
                        // For the search-style module, a device-table column wins and gets the
                        // alias "device"; any other field defaults to the alias "computer".
                        if (isBasicCondition) {
                            formName = "computer";
                            if (tableObjectDevice.hasColumn(fieldName)) {
                                formName = "device";
                                columnName = tableObjectDevice.getColumns().get(fieldName).getColumnName();
                            }
                        }

                        // Otherwise the module's own table is tried, keeping the alias chosen
                        // above (the table name for non-basic modules).
                        if (columnName == null && tableObject.hasColumn(fieldName)) {
                            columnName = tableObject.getColumns().get(fieldName).getColumnName();
                        }

                        // As a last resort the field is looked up in the component table under the
                        // alias "component".
                        if (columnName == null) {
                            formName = "component";
                            columnName = tableObjectComponent.getColumns().get(fieldName).getColumnName();
                        }

                        if (columnName == null) {
                            continue;
                        }
                        String sqlFieldName = formName + "." + columnName;
                        if (this.isNeedIgnoreCase(fieldOperation)) {
                            sqlFieldName = "UPPER(" + sqlFieldName + ")";
                        }
                        String sqlFieldOperation = convertToSQLOperationByFieldSearchConditionOperation(fieldOperation);
                        // The operator's leading space separates it from the column, giving, for
                        // example, "(device.name_c =?)".
                        sqlConditionBuilder.append("(").append(sqlFieldName).append(sqlFieldOperation);
                        sqlConditionBuilder.append(makeSQLSearchFieldDetail(sqlFieldName, sqlFieldOperation)).append(")");

                        sqlConditionBuilder.append(" AND ");
                    }
                    //Remove last AND
                    sqlConditionBuilder.replace(sqlConditionBuilder.length() - 4, sqlConditionBuilder.length(), "");

                    // Inline conditions restrict the outer device rows directly; all other
                    // conditions are wrapped as "device.device_id_c IN (subquery)".
                    if (isBasicCondition && !computerTableRequired) {
                        sqlWhereBuilder.append(sqlConditionBuilder);
                    } else {
                        sqlWhereBuilder.append("device.device_id_c IN (");
                        sqlWhereBuilder.append(sqlConditionBuilder);
                        sqlWhereBuilder.append(")");
                    }
                    sqlWhereBuilder.append(" AND ");
                }
            }
        }
        //Property Condition
        List<PropertySearchCondition> propConditions = this._advanceSearchCondition.getPropertyConditonList();
        // Each property becomes an IN subquery over device_property_t with two placeholders, the
        // property name and then the value. This is the order
        // fillStatementByPropertySearchCondition binds them in.
        if (propConditions != null && !propConditions.isEmpty()) {
            for (PropertySearchCondition propCondition : propConditions) {
                StringBuilder sqlConditionBuilder = new StringBuilder();
                sqlConditionBuilder.append("SELECT dp.device_id_c FROM device_property_t dp ");
                sqlConditionBuilder.append("INNER JOIN device_t device ON dp.device_id_c=device.device_id_c ");
                sqlConditionBuilder.append(" WHERE device.CUSTOMER_ID_C=").append(_customID).append(" AND ");
                sqlConditionBuilder.append("(dp.NAME_C=? ");
                String sqlOperator = convertToSQLOperationByFieldSearchConditionOperation(propCondition.getOperation());
                if (this.isNeedIgnoreCase(propCondition.getOperation())) {
                    sqlConditionBuilder.append("AND (UPPER(dp.VALUE_C) ").append(sqlOperator).append(" ? ");
                } else {
                    sqlConditionBuilder.append(" AND (dp.VALUE_C ").append(sqlOperator).append(" ? ");
                }
                // The trimmed operator must equal "not" or "!=" exactly, so among the mapped codes
                // only compare_not_equals and compare_not_equal add the IS NULL alternative here;
                // " not like " trims to "not like".
                if(sqlOperator.trim().equals("not") || sqlOperator.trim().equals("!=")){
                    sqlConditionBuilder.append(" OR dp.VALUE_C IS NULL ");
                }
                // The first parenthesis closes the value group, and the second closes the group
                // opened before dp.NAME_C.
                sqlConditionBuilder.append("))");
                sqlWhereBuilder.append("device.device_id_c IN (");
                sqlWhereBuilder.append(sqlConditionBuilder);
                sqlWhereBuilder.append(")");
                sqlWhereBuilder.append(" AND ");
            }
        }
        // This customer placeholder is the first "?" in the text, because the collected
        // restrictions are appended after it, so it is bound at position 1.
        sqlBuilder.append("WHERE device.CUSTOMER_ID_C=? ");
        if (sqlWhereBuilder.length() > 0) {
            sqlBuilder.append("AND ");
            //Remove last AND
            sqlWhereBuilder.replace(sqlWhereBuilder.length() - 4, sqlWhereBuilder.length(), "");
        }
        sqlBuilder.append(sqlWhereBuilder);
        return sqlBuilder.toString();

    }

    /**
     * Returns true as soon as one field is a column of the module's own table; an empty field set
     * returns false.
     */
    private boolean computerTableRequired(ModuleSearchCondition condition) {
        LinkedHashSet<FieldSearchCondition> fieldConditions = condition.getFieldSearchConditions();
        TableObject tableObject = DBConstruction.getInstance().getTableConstruction().get(condition.getModuleName());
        for (FieldSearchCondition fieldCondition : fieldConditions) {
            if (tableObject.hasColumn(fieldCondition.getFieldName())) {
                return true;
            }
        }
        return false;
    }

    private String createPropertyConditionsSQL() {
        // Concatenates one makePropertyDetailSQL fragment per property condition; with no property
        // conditions the result is empty.
        StringBuffer sql = new StringBuffer();
        List<PropertySearchCondition> conditions = this._advanceSearchCondition.getPropertyConditonList();
        if (conditions == null || conditions.isEmpty())
            return sql.toString();

        for (PropertySearchCondition condition : conditions) {
            sql.append(makePropertyDetailSQL(condition));
        }

        return sql.toString();
    }

    /**
     * 设备属性包括设备属性、该设备部件属性
     */
    private String makePropertyDetailSQL(PropertySearchCondition condition) {
        // Produces " and ( exists(device property match) or exists(component property match) )".
        // Both halves are correlated with d.device_id_c, so the fragment holds four placeholders:
        // name, value, name, value.
        StringBuffer sb = new StringBuffer();
        sb.append(" and ( exists( ");
        sb.append(" select dp2.device_id_c from device_property_t dp2 where dp2.device_id_c = d.device_id_c and dp2.name_c = ? and ");

        String sqlOperation = this.convertToSQLOperationByFieldSearchConditionOperation(condition.getOperation());
        String fieldName = " dp2.value_c ";

        if (this.isNeedIgnoreCase(condition.getOperation())) {
            sb.append(" UPPER( ").append(fieldName).append(" )").append(sqlOperation).append(" ? ");
        } else
            sb.append(fieldName).append(sqlOperation).append(" ? ");

        // For != and not like, a NULL value also satisfies the negated comparison, mirroring
        // makeSQLSearchFieldDetail.
        if (sqlOperation.indexOf("not") > -1 || sqlOperation.indexOf("!=") > -1) {
            sb.append(" or ").append(fieldName).append(" is null ");
        }

        sb.append(" ) ");

        //part 2: component properties
        sb.append(" or exists ( ");
        sb.append(" select cp.component_id_c from component_property_t cp, component_t c where cp.component_id_c = c.component_id_c and c.device_id_c = d.device_id_c ").append(" and cp.name_c = ? and ");
        fieldName = "cp.value_c";

        if (this.isNeedIgnoreCase(condition.getOperation())) {
            sb.append(" UPPER( ").append(fieldName).append(" )").append(sqlOperation).append(" ? ");
        } else
            sb.append(fieldName).append(sqlOperation).append(" ? ");

        if (sqlOperation.indexOf("not") > -1 || sqlOperation.indexOf("!=") > -1) {
            sb.append(" or ").append(fieldName).append(" is null ");
        }

        sb.append(" ) ");

        sb.append(" )");
        return sb.toString();
    }

    private void fillQueryStatement(PreparedStatement ps) throws SQLException {

        // position always holds the last index bound; each later bind pre-increments it.
        int position = 1;
        // A null statement returns before anything is bound.
        if (ps == null)
            return;

        // Binds the customer id to the outer "?" without case folding or fuzzy handling.
        this.fillQueryStatementByCompareValue(ps, position, this._customID, false, false);


        List<ModuleSearchCondition> moduleConditions = this._advanceSearchCondition.getModuleSearchConditions();
        if (moduleConditions != null) {

            for (ModuleSearchCondition moduleSearchCondition : moduleConditions) {
                for (FieldSearchCondition fieldSearchCondition : moduleSearchCondition.getFieldSearchConditions()) {
                    boolean isIgnoreCase = this.isNeedIgnoreCase(fieldSearchCondition.getOperation());
                    // The flags are derived once per field: ignore-case from the compare code,
                    // fuzzy from the mapped SQL operator.
                    boolean isAmbiguous = this.isAmbiguousOperation(this.convertToSQLOperationByFieldSearchConditionOperation(fieldSearchCondition.getOperation()));
                    // Values are bound in the field-value map's iteration order, one placeholder
                    // each; null entries are skipped and do not advance the position, and a
                    // between condition needs two entries for its two placeholders.
                    for (Map.Entry<Integer, Serializable> integerSerializableEntry : fieldSearchCondition.getFieldValue().entrySet()) {
                        if(integerSerializableEntry.getValue() != null){
                            position++;
                            this.fillQueryStatementByCompareValue(ps, position, integerSerializableEntry.getValue(), isIgnoreCase, isAmbiguous);
                        }
                    }
                }
            }

        }

        List<PropertySearchCondition> conditions = this._advanceSearchCondition.getPropertyConditonList();
        if (conditions != null && !conditions.isEmpty()) {
            // The last used index is passed on, so the property values continue right after the
            // field values.
            fillPropertiesQueryStatement(ps, position);
        }
    }

    private void fillPropertiesQueryStatement(PreparedStatement ps, int position) throws SQLException {

        if (ps == null)
            return;

        for (PropertySearchCondition psc : this._advanceSearchCondition.getPropertyConditonList()) {
            // Adding the returned count keeps positions contiguous across conditions even when a
            // name or value is null.
            int count = this.fillStatementByPropertySearchCondition(ps, position, psc);
            //if have set name and value then increase the postion.
            position += count;
        }
    }

    /**
     * Binds the property name and then the search value, each only if non-null, and returns how
     * many were bound (0 to 2). Entering with position 3 and both present binds 4 and 5 and
     * returns 2.
     */
    private int fillStatementByPropertySearchCondition(PreparedStatement ps, int position, PropertySearchCondition psc) throws SQLException {
        int count = 0;
        if (psc.getPropertyName() != null) {
            position++;
            this.fillQueryStatementByCompareValue(ps, position, psc.getPropertyName(), false, false);
            count++;
        }

        boolean isIgnoreCase = this.isNeedIgnoreCase(psc.getOperation());

        // The operation is mapped here too, so an unsupported property operation throws before any
        // value of this condition is bound.
        boolean isAmbiguous = this.isAmbiguousOperation(this.convertToSQLOperationByFieldSearchConditionOperation(psc.getOperation()));

        if (psc.getSearchValue() != null) {
            position++;
            this.fillQueryStatementByCompareValue(ps, position, psc.getSearchValue(), isIgnoreCase, isAmbiguous);
            count++;
        }

        return count;
    }

    @Override
    public PreparedStatement getQueryStatement(Connection conn) throws SQLException {
        String sql = this.getSQL();
        _logger.debug("sql: " + sql);
        // The text is prepared first and filled afterwards; the fill order must follow the
        // placeholder order of the possibly paged text.
        PreparedStatement ps = conn.prepareStatement(sql);
        this.fillQueryStatement(ps);

        return ps;
    }

    @Override
    public PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException {
        // Counts over the unpaged query, so the total covers all matches regardless of offset and
        // limit, while reusing the same parameter binding.
        String totalSQL = "select count(*) from ( " + this.createSQL() + ") t";
        _logger.debug("total sql: " + totalSQL);
        PreparedStatement ps = conn.prepareStatement(totalSQL);

        this.fillQueryStatement(ps);
        return ps;
    }

}
