package com.allarel.inventory;

/**
 * A computer together with the installation of the software it was found by.
 */
public class ComputerBySoftware extends InventoryObject
{
	private Computer _computer;

	private SoftwareItem _software;

	public ComputerBySoftware()
	{
	}

	public Computer getComputer()
	{
		return _computer;
	}

	public void setComputer(Computer computer)
	{
		_computer = computer;
	}

	public SoftwareItem getSoftware()
	{
		return _software;
	}

	public void setSoftware(SoftwareItem software)
	{
		_software = software;
	}
}
