package com.allarel.inventory;

/**
 * One software product (software_t): name, version and publisher (the manufacturer).
 */
public class Software extends InventoryObject
{
	private String _version;

	public Software()
	{
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		_version = version;
	}

	/**
	 * The same product: same name, version and publisher.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Software))
		{
			return false;
		}
		Software s = (Software) o;
		return same(getName(), s.getName()) && same(_version, s._version) && same(getManufacturer(), s.getManufacturer());
	}

	@Override
	public int hashCode()
	{
		return (hash(getName()) * 31 + hash(_version)) * 31 + hash(getManufacturer());
	}
}
