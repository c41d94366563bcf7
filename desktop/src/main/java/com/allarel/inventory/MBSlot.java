package com.allarel.inventory;

/**
 * A system slot of the base board (Win32_SystemSlot).
 */
public class MBSlot extends InventoryObject
{
	private long _boardID;

	private int _number;

	private String _slotDesignation;

	private int _maxDataWidth;

	private String _connectorType;

	private int _currentUsage;

	private String _description;

	public MBSlot()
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

	public int getNumber()
	{
		return _number;
	}

	public void setNumber(int number)
	{
		_number = number;
	}

	public String getSlotDesignation()
	{
		return _slotDesignation;
	}

	public void setSlotDesignation(String slotDesignation)
	{
		_slotDesignation = slotDesignation;
	}

	public int getMaxDataWidth()
	{
		return _maxDataWidth;
	}

	public void setMaxDataWidth(int maxDataWidth)
	{
		_maxDataWidth = maxDataWidth;
	}

	public String getConnectorType()
	{
		return _connectorType;
	}

	public void setConnectorType(String connectorType)
	{
		_connectorType = connectorType;
	}

	public int getCurrentUsage()
	{
		return _currentUsage;
	}

	public void setCurrentUsage(int currentUsage)
	{
		_currentUsage = currentUsage;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}
}
