package com.allarel.inventory;

import java.util.List;

/**
 * The base board of a computer (Win32_BaseBoard) with its caches and slots.
 */
public class Motherboard extends Component
{
	private String _product;

	private String _serialNumber;

	private List<MBCache> _caches;

	private List<MBSlot> _slots;

	public Motherboard()
	{
	}

	public String getProduct()
	{
		return _product;
	}

	public void setProduct(String product)
	{
		_product = product;
	}

	public String getSerialNumber()
	{
		return _serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		_serialNumber = serialNumber;
	}

	public List<MBCache> getCaches()
	{
		return _caches;
	}

	public void setCaches(List<MBCache> caches)
	{
		_caches = caches;
	}

	public List<MBSlot> getSlots()
	{
		return _slots;
	}

	public void setSlots(List<MBSlot> slots)
	{
		_slots = slots;
	}
}
