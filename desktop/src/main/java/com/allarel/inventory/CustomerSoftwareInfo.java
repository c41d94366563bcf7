package com.allarel.inventory;

import java.util.Date;

/**
 * A software product as the customer sees it (software_license_t): the product, its licence type
 * (commercial/free), licence count, purchase and expiry dates and comments; the count inherited
 * from InventoryObject is the number of installations.
 */
public class CustomerSoftwareInfo extends InventoryObject
{
	private long _customerID;

	private Software _software;

	private int _type;

	private long _licenseCount;

	private Date _purchasDate;

	private Date _expiryDate;

	private String _comments;

	public CustomerSoftwareInfo()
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

	public Software getSoftware()
	{
		return _software;
	}

	public void setSoftware(Software software)
	{
		_software = software;
	}

	public int getType()
	{
		return _type;
	}

	public void setType(int type)
	{
		_type = type;
	}

	public long getLicenseCount()
	{
		return _licenseCount;
	}

	public void setLicenseCount(long licenseCount)
	{
		_licenseCount = licenseCount;
	}

	public Date getPurchasDate()
	{
		return _purchasDate;
	}

	public void setPurchasDate(Date purchasDate)
	{
		_purchasDate = purchasDate;
	}

	public Date getExpiryDate()
	{
		return _expiryDate;
	}

	public void setExpiryDate(Date expiryDate)
	{
		_expiryDate = expiryDate;
	}

	public String getComments()
	{
		return _comments;
	}

	public void setComments(String comments)
	{
		_comments = comments;
	}
}
