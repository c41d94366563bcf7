package com.allarel.inventory;

/**
 * One patch (patch_t), identified by its hotfix id such as "KB123456".
 */
public class Patch extends InventoryObject
{
	private String _hotfixID;

	private String _description;

	private String _details;

	private String _servicePack;

	public Patch()
	{
	}

	public String getHotfixID()
	{
		return _hotfixID;
	}

	public void setHotfixID(String hotfixID)
	{
		_hotfixID = hotfixID;
	}

	/**
	 * The hotfix id without its "KB" prefix ("KB123456" gives "123456"); an id without the prefix
	 * is returned as it is, null stays null.
	 */
	public String getKBID()
	{
		if (_hotfixID != null && _hotfixID.toUpperCase().startsWith("KB"))
		{
			return _hotfixID.substring(2);
		}
		return _hotfixID;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public String getDetails()
	{
		return _details;
	}

	public void setDetails(String details)
	{
		_details = details;
	}

	public String getServicePack()
	{
		return _servicePack;
	}

	public void setServicePack(String servicePack)
	{
		_servicePack = servicePack;
	}

	/**
	 * Patches with the same hotfix id are the same patch.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Patch))
		{
			return false;
		}
		return same(_hotfixID, ((Patch) o)._hotfixID);
	}

	@Override
	public int hashCode()
	{
		return hash(_hotfixID);
	}
}
