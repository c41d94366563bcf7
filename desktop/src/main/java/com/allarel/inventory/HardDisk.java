package com.allarel.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * A hard disk (Win32_DiskDrive) with its partitions. The WMI device id ties the disk to the
 * partition lists the agent sends with it.
 */
public class HardDisk extends Component
{
	private String _wmiDeviceID;

	private List<Partition> _partitions = new ArrayList<Partition>();

	public HardDisk()
	{
	}

	public String getWMIDeviceID()
	{
		return _wmiDeviceID;
	}

	public void setWMIDeviceID(String wmiDeviceID)
	{
		_wmiDeviceID = wmiDeviceID;
	}

	public List<Partition> getPartitions()
	{
		return _partitions;
	}

	public void addPartition(Partition partition)
	{
		_partitions.add(partition);
	}
}
