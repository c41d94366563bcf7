package com.allarel.inventory;

/**
 * A USB hub (Win32_USBHub).
 */
public class USBHub extends Component
{
	public USBHub()
	{
	}
}
