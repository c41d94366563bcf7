package com.allarel.inventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What one scan of a device changed against the scan before: hardware and software added and
 * removed. "All new" marks the first scan of a device.
 */
public class ComputerChanges implements Serializable
{
	private long _historyID;

	private long _deviceID;

	private String _deviceName;

	private Date _timestamp;

	private boolean _allNew;

	private List<Component> _addedHardware = new ArrayList<Component>();

	private List<Component> _removedHardware = new ArrayList<Component>();

	private List<SoftwareItem> _addedSoftware = new ArrayList<SoftwareItem>();

	private List<SoftwareItem> _removedSoftware = new ArrayList<SoftwareItem>();

	public ComputerChanges()
	{
	}

	public long getHistoryID()
	{
		return _historyID;
	}

	public void setHistoryID(long historyID)
	{
		_historyID = historyID;
	}

	public long getDeviceID()
	{
		return _deviceID;
	}

	public void setDeviceID(long deviceID)
	{
		_deviceID = deviceID;
	}

	public String getDeviceName()
	{
		return _deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		_deviceName = deviceName;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		_timestamp = timestamp;
	}

	public boolean isAllNew()
	{
		return _allNew;
	}

	public void setAllNew(boolean allNew)
	{
		_allNew = allNew;
	}

	public List<Component> getAddedHardware()
	{
		return _addedHardware;
	}

	public void setAddedHardware(List<Component> addedHardware)
	{
		_addedHardware = addedHardware == null ? new ArrayList<Component>() : addedHardware;
	}

	public List<Component> getRemovedHardware()
	{
		return _removedHardware;
	}

	public void setRemovedHardware(List<Component> removedHardware)
	{
		_removedHardware = removedHardware == null ? new ArrayList<Component>() : removedHardware;
	}

	public List<SoftwareItem> getAddedSoftware()
	{
		return _addedSoftware;
	}

	public void setAddedSoftware(List<SoftwareItem> addedSoftware)
	{
		_addedSoftware = addedSoftware == null ? new ArrayList<SoftwareItem>() : addedSoftware;
	}

	public List<SoftwareItem> getRemovedSoftware()
	{
		return _removedSoftware;
	}

	public void setRemovedSoftware(List<SoftwareItem> removedSoftware)
	{
		_removedSoftware = removedSoftware == null ? new ArrayList<SoftwareItem>() : removedSoftware;
	}

	public void addNewHardware(Component component)
	{
		_addedHardware.add(component);
	}

	public void addNewHardwares(List<Component> components)
	{
		if (components != null)
		{
			_addedHardware.addAll(components);
		}
	}

	public void addRemovedHardware(Component component)
	{
		_removedHardware.add(component);
	}

	public void addNewSoftware(SoftwareItem software)
	{
		_addedSoftware.add(software);
	}

	public void addRemovedSoftware(SoftwareItem software)
	{
		_removedSoftware.add(software);
	}

	/**
	 * True when nothing was added or removed.
	 */
	public boolean isEmpty()
	{
		return _addedHardware.isEmpty() && _removedHardware.isEmpty() && _addedSoftware.isEmpty()
				&& _removedSoftware.isEmpty();
	}
}
