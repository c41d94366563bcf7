/*
 * Integer type codes for columns, used by ComboBoxFactory and TableColumnObject; -1 marks an
 * unknown type.
 */
package com.allarel.web.client.search;

public interface ColumnTypes {
	final static int UN_KNOWEN_TYPE = -1;
	
	final static int STRING_TYPE = 2;
	
	final static int DATE_TYPE = 3;
	
	final static int BOOLEAN_TYPE = 4;
	
	final static int INTEGER_TYPE = 5;
	
	final static int LONG_TYPE = 6;
	
	final static int FLOAT_TYPE = 7;

}
