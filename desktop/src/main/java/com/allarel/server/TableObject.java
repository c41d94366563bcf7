/*
 * Describes one searchable table: an alias, its real table name, its columns keyed by display-name
 * sign, and optional referenced tables. addColumn builds the column entries, and hasColumn looks
 * one up by that same sign.
 */
package com.allarel.server;

import com.allarel.web.client.search.TableColumnObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class TableObject {
  private String _aliasName;
  private String _tableName;
  /**
   * A LinkedHashMap keeps columns in the order they were first added. Re-adding a sign replaces
   * that column's entry but keeps its original position.
   */
  private LinkedHashMap<String, TableColumnObject> _columns = new LinkedHashMap<String, TableColumnObject>();

  /**
   * Null until set; hasReferenceTables treats null and empty alike.
   */
  private HashMap<String, String[]> _referenceTables = null;

  public String getAliasName() {
    return _aliasName;
  }

  public TableObject(String aliasName, String tableName) {
    _aliasName = aliasName;
    _tableName = tableName;
  }

  /**
   * Matches against the display-name sign keys, not against column names.
   */
  public boolean hasColumn(String columnAlias) {
    for (String columnField : getColumns().keySet()) {
      if (columnField.equals(columnAlias)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasReferenceTables() {
    return _referenceTables != null && _referenceTables.size() > 0;
  }

  public void addColumn(String displayNameSign, String columnName, Integer columnType, Boolean isNullable) {
    TableColumnObject tableColumnObject = new TableColumnObject();
    tableColumnObject.setDisplayNameSign(displayNameSign);
    tableColumnObject.setColumnName(columnName);
    // A null type or nullability leaves the TableColumnObject's own default unchanged.
    if (columnType != null) tableColumnObject.setColumnType(columnType);
    if (isNullable != null) tableColumnObject.setIsNullable(isNullable);
    _columns.put(displayNameSign, tableColumnObject);
  }

  public HashMap<String, String[]> getReferenceTables() {
    return _referenceTables;
  }

  public void setReferenceTables(HashMap<String, String[]> referenceTables) {
    this._referenceTables = referenceTables;
  }

  /**
   * Returns the live map, so a caller's changes alter this table's columns.
   */
  public LinkedHashMap<String, TableColumnObject> getColumns() {
    return _columns;
  }

  public void setColumns(LinkedHashMap<String, TableColumnObject> columns) {
    this._columns = columns;
  }

  public String getTableName() {
    return _tableName;
  }

  public void setTableName(String tableName) {
    this._tableName = tableName;
  }

}
