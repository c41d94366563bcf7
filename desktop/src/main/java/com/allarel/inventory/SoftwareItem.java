package com.allarel.inventory;

import java.util.Date;

/**
 * One installation of a software product on a device (installed_software_t).
 */
public class SoftwareItem extends InventoryObject
{
	private CustomerSoftwareInfo _customerSoftwareInfo;

	private Date _installDate;

	public SoftwareItem()
	{
	}

	public CustomerSoftwareInfo getCustomerSoftwareInfo()
	{
		return _customerSoftwareInfo;
	}

	public void setCustomerSoftwareInfo(CustomerSoftwareInfo customerSoftwareInfo)
	{
		_customerSoftwareInfo = customerSoftwareInfo;
	}

	/**
	 * The product of the customer software info, or null when there is none.
	 */
	public Software getSoftware()
	{
		return _customerSoftwareInfo == null ? null : _customerSoftwareInfo.getSoftware();
	}

	public Date getInstallDate()
	{
		return _installDate;
	}

	public void setInstallDate(Date installDate)
	{
		_installDate = installDate;
	}

	/**
	 * Installations of the same product are equal, whatever their dates.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof SoftwareItem))
		{
			return false;
		}
		return same(getSoftware(), ((SoftwareItem) o).getSoftware());
	}

	@Override
	public int hashCode()
	{
		return hash(getSoftware());
	}
}
