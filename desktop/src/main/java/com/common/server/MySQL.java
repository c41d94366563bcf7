/*
 * MySQL dialect: paging appends LIMIT and OFFSET, and CONVERT_TZ converts times from the default
 * zone to the given one.
 */
package com.common.server;

public class MySQL extends SQL {
	
	@Override
	public String getPagingSQL(String sql, int offset, int limit)
	{
		return sql+" LIMIT "+limit+" OFFSET "+offset;
	}
	
	@Override
	public String getConvertTzField(String field, String tz, String tzDefault)
	{
		// If either zone is missing, the column is returned unconverted.
		if (tz != null && tzDefault != null) 
		{
			return "CONVERT_TZ("+field+", '"+tzDefault+"', '"+tz+"')";
		}
		
		return field;
	}	

}
