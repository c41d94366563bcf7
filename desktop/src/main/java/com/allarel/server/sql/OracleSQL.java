/*
 * Oracle dialect of SQL; time-zone conversion returns the field expression unchanged, without
 * wrapping it.
 */
package com.allarel.server.sql;

import com.common.server.SQL;

public class OracleSQL extends SQL {
    public String getPagingSQL(String sql, int offset, int limit) {
        return null;
    }

    public String getConvertTzField(String field, String usrTz, String svrTz){
        return field;
    }
}
