/*
 * Paging request made of an offset and a limit plus a map of string parameters; offset 0 and limit
 * 30 by default.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SimplePagingConfig implements Serializable
{
	private int _offset = 0;
	private int _limit = 30;
	private Map<String, String> _parameters = new HashMap<String, String>();
  
	public void setOffset(int offset)
	{
		_offset = offset;
	}

	public int getOffset()
	{
		return _offset;
	}

	public void setLimit(int limit)
	{
		_limit = limit;
	}

	public int getLimit()
	{
		return _limit;
	}

	/**
	 * Null is ignored, so _parameters is never null and getParameter and addParameter can always
	 * use it.
	 */
	public void setParameters(Map<String, String> parameters)
	{
		if (parameters != null)
			_parameters = parameters;
	}

	/**
	 * Returns the map itself, so a caller's changes show up in this object.
	 */
	public Map<String, String> getParameters()
	{
		return _parameters;
	}

	/**
	 * Returns null for keys that are not present.
	 */
	public String getParameter(String key)
	{
		return _parameters.get(key);
	}

	/**
	 * Replaces any existing value under the same key.
	 */
	public void addParameter(String key, String value)
	{
		_parameters.put(key, value);
	}
}
