package com.allarel.inventory;

/**
 * A cache memory of the base board (Win32_CacheMemory); installed size in KB.
 */
public class MBCache extends InventoryObject
{
	private long _boardID;

	private String _wmiDeviceID;

	private int _errorCorrectType;

	private long _installedSize;

	private int _level;

	private int _cacheType;

	private int _writePolicy;

	public MBCache()
	{
	}

	public long getBoardID()
	{
		return _boardID;
	}

	public void setBoardID(long boardID)
	{
		_boardID = boardID;
	}

	public String getWMIDeviceID()
	{
		return _wmiDeviceID;
	}

	public void setWMIDeviceID(String wmiDeviceID)
	{
		_wmiDeviceID = wmiDeviceID;
	}

	public int getErrorCorrectType()
	{
		return _errorCorrectType;
	}

	public void setErrorCorrectType(int errorCorrectType)
	{
		_errorCorrectType = errorCorrectType;
	}

	public long getInstalledSize()
	{
		return _installedSize;
	}

	public void setInstalledSize(long installedSize)
	{
		_installedSize = installedSize;
	}

	public int getLevel()
	{
		return _level;
	}

	public void setLevel(int level)
	{
		_level = level;
	}

	public int getCacheType()
	{
		return _cacheType;
	}

	public void setCacheType(int cacheType)
	{
		_cacheType = cacheType;
	}

	public int getWritePolicy()
	{
		return _writePolicy;
	}

	public void setWritePolicy(int writePolicy)
	{
		_writePolicy = writePolicy;
	}
}
