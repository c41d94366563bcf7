package com.allarel.inventory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One hardware component of a computer. Typed properties are filled by the inventory parsers and
 * the searches; a component read back for the details view carries its values in the property
 * map under upper-case keys (MANUFACTURER, STATUS, ...). User-added properties are kept apart as
 * additional properties.
 */
public class Component extends InventoryObject
{
	private String _hardwareType;

	private String _status;

	private String _description;

	private String _version;

	private LinkedHashMap<String, Serializable> _properties = new LinkedHashMap<String, Serializable>();

	private HashMap<String, Serializable> _additionalProperties = new HashMap<String, Serializable>();

	public Component()
	{
	}

	public String getHardwareType()
	{
		return _hardwareType;
	}

	public void setHardwareType(String hardwareType)
	{
		_hardwareType = hardwareType;
	}

	public String getStatus()
	{
		return _status;
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		_version = version;
	}

	/**
	 * Falls back to the MANUFACTURER property, where a component read back from the database
	 * keeps it.
	 */
	@Override
	public String getManufacturer()
	{
		String manufacturer = super.getManufacturer();
		if (manufacturer == null)
		{
			Serializable p = _properties.get("MANUFACTURER");
			if (p != null)
			{
				return p.toString();
			}
		}
		return manufacturer;
	}

	public Serializable getProperty(String key)
	{
		return _properties.get(key);
	}

	/**
	 * A null value removes the key, so the property map holds no null values.
	 */
	public void setProperty(String key, Serializable value)
	{
		if (value == null)
		{
			_properties.remove(key);
		}
		else
		{
			_properties.put(key, value);
		}
	}

	public Map<String, Serializable> getProperties()
	{
		return _properties;
	}

	public Map<String, Serializable> getAdditionalProperties()
	{
		return _additionalProperties;
	}

	public void setAdditionalProperty(String name, String value)
	{
		_additionalProperties.put(name, value);
	}

	/**
	 * Two components are the same hardware when they are of the same kind and have the same name
	 * and manufacturer; this is how a new scan is compared with the stored one.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || o.getClass() != getClass())
		{
			return false;
		}
		Component c = (Component) o;
		return same(getName(), c.getName()) && same(getManufacturer(), c.getManufacturer());
	}

	@Override
	public int hashCode()
	{
		return hash(getName()) * 31 + hash(getManufacturer());
	}

	@Override
	public String toString()
	{
		return getClass().getName() + "[" + getName() + "]";
	}
}
