package com.allarel.web.common;

import java.io.Serializable;

/**
 * A registry change to make on the agent: hive, subkey, action and value.
 */
@SuppressWarnings("serial")
public class Reg implements Serializable
{
	private String hkey;
	private String subkey;
	private int action;
	private RegValue value;

	public Reg()
	{
	}

	public String getHkey()
	{
		return hkey;
	}

	public void setHKey(String hkey)
	{
		this.hkey = hkey;
	}

	public String getSubkey()
	{
		return subkey;
	}

	public void setSubkey(String subkey)
	{
		this.subkey = subkey;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public RegValue getValue()
	{
		return value;
	}

	public void setValue(RegValue value)
	{
		this.value = value;
	}

	/**
	 * A registry value: name, data type (REG_SZ, ...) and data.
	 */
	public static class RegValue implements Serializable
	{
		private String name;
		private String type;
		private String data;

		public RegValue()
		{
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getType()
		{
			return type;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public String getData()
		{
			return data;
		}

		public void setData(String data)
		{
			this.data = data;
		}
	}
}
