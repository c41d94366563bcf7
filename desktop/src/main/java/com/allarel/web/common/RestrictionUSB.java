package com.allarel.web.common;

/**
 * Restriction on USB devices; the type tells which devices it covers.
 */
@SuppressWarnings("serial")
public class RestrictionUSB extends RestrictionPolicy
{
	private int restrictionUSBType;

	public RestrictionUSB()
	{
	}

	public int getRestrictionUSBType()
	{
		return restrictionUSBType;
	}

	public void setRestrictionUSBType(int restrictionUSBType)
	{
		this.restrictionUSBType = restrictionUSBType;
	}

}
