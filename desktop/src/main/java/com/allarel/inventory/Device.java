package com.allarel.inventory;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device of a customer (device_t): a scanned computer or one added by hand, with its type, last
 * scan time, addresses and user-defined properties.
 */
public class Device extends InventoryObject implements BeanModelTag
{
	private long _customerID;

	private DeviceType _type;

	private Date _scanTime;

	private boolean _manual;

	private List<String> _ip = new ArrayList<String>();

	private HashMap<String, Serializable> _additionalProperties = new HashMap<String, Serializable>();

	public Device()
	{
	}

	public long getCustomerID()
	{
		return _customerID;
	}

	public void setCustomerID(long customerID)
	{
		_customerID = customerID;
	}

	public DeviceType getType()
	{
		return _type;
	}

	public void setType(DeviceType type)
	{
		_type = type;
	}

	public Date getScanTime()
	{
		return _scanTime;
	}

	public void setScanTime(Date scanTime)
	{
		_scanTime = scanTime;
	}

	public boolean isManual()
	{
		return _manual;
	}

	public void setManual(boolean manual)
	{
		_manual = manual;
	}

	public List<String> getIp()
	{
		return _ip;
	}

	public void setIp(List<String> ip)
	{
		_ip = ip;
	}

	public Map<String, Serializable> getAdditionalProperties()
	{
		return _additionalProperties;
	}

	public Serializable getAdditionalProperty(String name)
	{
		return _additionalProperties.get(name);
	}

	public void setAdditionalProperty(String name, String value)
	{
		_additionalProperties.put(name, value);
	}

	/**
	 * Adds the given properties to those already held; a property of the same name is replaced.
	 */
	public void setAdditionalProperties(List<Property> properties)
	{
		for (Property p : properties)
		{
			_additionalProperties.put(p.getName(), p.getValue());
		}
	}

	public void clearAdditionalProperties()
	{
		_additionalProperties.clear();
	}
}
