/*
 * SQL Server dialect of SQL; time-zone conversion returns the field expression unchanged.
 */
package com.allarel.server.sql;

import com.common.server.SQL;

public class SQLServerSQL extends SQL {
    public String getConvertTzField(String field, String usrTz, String svrTz) {
        return field;
    }

    public String getPagingSQL(String sql, int offset, int limit) {
        return null;
    }
}
