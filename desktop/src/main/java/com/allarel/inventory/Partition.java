package com.allarel.inventory;

/**
 * A partition of a hard disk; size and free space in bytes.
 */
public class Partition extends InventoryObject
{
	private long _diskID;

	private String _fileSystem;

	private long _size;

	private long _freeSpace;

	public Partition()
	{
	}

	public long getDiskID()
	{
		return _diskID;
	}

	public void setDiskID(long diskID)
	{
		_diskID = diskID;
	}

	public String getFileSystem()
	{
		return _fileSystem;
	}

	public void setFileSystem(String fileSystem)
	{
		_fileSystem = fileSystem;
	}

	public long getSize()
	{
		return _size;
	}

	public void setSize(long size)
	{
		_size = size;
	}

	public long getFreeSpace()
	{
		return _freeSpace;
	}

	public void setFreeSpace(long freeSpace)
	{
		_freeSpace = freeSpace;
	}
}
