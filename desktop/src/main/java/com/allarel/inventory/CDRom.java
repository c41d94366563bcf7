package com.allarel.inventory;

/**
 * A CD/DVD drive (Win32_CDRomDrive).
 */
public class CDRom extends Component
{
	public CDRom()
	{
	}
}
