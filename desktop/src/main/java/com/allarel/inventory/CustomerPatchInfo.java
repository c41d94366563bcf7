package com.allarel.inventory;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A patch as listed for the customer, with the number of devices it is installed on. The patch
 * values are also readable here as bean properties for the patch grid.
 */
public class CustomerPatchInfo implements Serializable, BeanModelTag
{
	private Patch _patch;

	private long _count;

	public CustomerPatchInfo()
	{
	}

	public Patch getPatch()
	{
		return _patch;
	}

	public void setPatch(Patch patch)
	{
		_patch = patch;
	}

	public long getCount()
	{
		return _count;
	}

	public void setCount(long count)
	{
		_count = count;
	}

	public String getHotfixID()
	{
		return _patch == null ? null : _patch.getHotfixID();
	}

	public String getDescription()
	{
		return _patch == null ? null : _patch.getDescription();
	}

	public String getDetails()
	{
		return _patch == null ? null : _patch.getDetails();
	}

	public String getServicePack()
	{
		return _patch == null ? null : _patch.getServicePack();
	}
}
