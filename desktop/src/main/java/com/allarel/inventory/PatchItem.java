package com.allarel.inventory;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.util.Date;

/**
 * One patch installed on a device (installed_patch_t). The patch values are also readable here as
 * bean properties for the patch grid.
 */
public class PatchItem extends InventoryObject implements BeanModelTag
{
	private CustomerPatchInfo _customerPatchInfo;

	private Date _installDate;

	public PatchItem()
	{
	}

	public CustomerPatchInfo getCustomerPatchInfo()
	{
		return _customerPatchInfo;
	}

	public void setCustomerPatchInfo(CustomerPatchInfo customerPatchInfo)
	{
		_customerPatchInfo = customerPatchInfo;
	}

	/**
	 * The patch of the customer patch info, or null when there is none.
	 */
	public Patch getPatch()
	{
		return _customerPatchInfo == null ? null : _customerPatchInfo.getPatch();
	}

	public Date getInstallDate()
	{
		return _installDate;
	}

	public void setInstallDate(Date installDate)
	{
		_installDate = installDate;
	}

	public String getDescription()
	{
		return getPatch() == null ? null : getPatch().getDescription();
	}

	public String getDetails()
	{
		return getPatch() == null ? null : getPatch().getDetails();
	}

	public String getServicePack()
	{
		return getPatch() == null ? null : getPatch().getServicePack();
	}

	/**
	 * Installations of the same patch are equal, whatever their dates.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof PatchItem))
		{
			return false;
		}
		return same(getPatch(), ((PatchItem) o).getPatch());
	}

	@Override
	public int hashCode()
	{
		return hash(getPatch());
	}

	@Override
	public String toString()
	{
		return "PatchItem[" + (getPatch() == null ? null : getPatch().getHotfixID()) + ", device " + getDeviceID() + "]";
	}
}
