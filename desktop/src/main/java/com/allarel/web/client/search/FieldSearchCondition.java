/*
 * A serializable condition on one field, holding the field name, an operation string that these
 * COMPARE_* constants supply, and its values keyed by Integer in insertion order.
 */
package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class FieldSearchCondition implements Serializable
{
	public static final String COMPARE_IN = "compare_in";

	public static final String COMPARE_CONTAINS = "compare_contains";

	public static final String COMPARE_NOT_CONTAINS = "compare_not_contains";

	public static final String COMPARE_EQUALS = "compare_equals";

	/**
	 * A separate string from COMPARE_EQUALS; any code that compares operations by value treats the
	 * two as different operations. The same holds for COMPARE_NOT_EQUAL and COMPARE_NOT_EQUALS.
	 */
	public static final String COMPARE_EQUAL = "compare_equal";
	
	public static final String COMPARE_NOT_EQUAL = "compare_not_equal";
	
	public static final String COMPARE_NOT_EQUALS = "compare_not_equals";

	public static final String COMPARE_AFTER = "compare_after";

	public static final String COMPARE_BIG_THAN = "compare_big_than";
	
	public static final String COMPARE_BIG_OR_EQUAL = "compare_big_or_equal";

	public static final String COMPARE_BEFORE = "compare_before";

	public static final String COMPARE_SMALL_THAN = "compare_small_than";
	
	public static final String COMPARE_SMALL_OR_EQUAL = "compare_small_or_equal";

	public static final String COMPARE_BETWEEN = "compare_between";

	private String _fieldName;

	private String _operation;

	/**
	 * Starts as an empty map, not null, so getFieldValue returns null only after
	 * setFieldValue(null). LinkedHashMap keeps keys in the order they were first put.
	 */
	private LinkedHashMap<Integer, Serializable> _fieldValue = new LinkedHashMap<Integer, Serializable>();

	public String getFieldName()
	{
		return _fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this._fieldName = fieldName;
	}

	public String getOperation()
	{
		return _operation;
	}

	public void setOperation(String operation)
	{
		this._operation = operation;
	}

	public LinkedHashMap<Integer, Serializable> getFieldValue()
	{
		return _fieldValue;
	}

	/**
	 * Replaces the map reference outright; the old map is not merged into the new one.
	 */
	public void setFieldValue(LinkedHashMap<Integer, Serializable> fieldValue)
	{
		this._fieldValue = fieldValue;
	}
}
