/*
 * Firebird dialect: paging puts FIRST and SKIP right after the first "select", and no time-zone
 * conversion is done.
 */
package com.common.server;

public class FirebirdSQL extends SQL {
	private static final String SELECT = "select";
	
	@Override
	public String getPagingSQL(String sql, int offset, int limit)
	{
		StringBuffer returnSQL = new StringBuffer();
		// The match ignores case, but the original casing is kept. For example, "SELECT a FROM t"
		// with offset 20 and limit 10 becomes "SELECT  first 10 skip 20  a FROM t".
		int index = sql.toLowerCase().indexOf(SELECT);
		String head = sql.substring(index, index+SELECT.length());
		String tail = sql.substring(index+SELECT.length(), sql.length());
		returnSQL.append(head).append(" ");
		returnSQL.append(" first ").append(limit).append(" skip ").append(offset).append(" ");
		returnSQL.append(tail);
		
		return returnSQL.toString();
	}

	@Override
	public String getConvertTzField(String field, String usrTz, String svrTz)
	{
		return field;	
	}
}
