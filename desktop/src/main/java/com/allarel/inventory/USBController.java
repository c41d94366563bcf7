package com.allarel.inventory;

/**
 * A USB controller (Win32_USBController).
 */
public class USBController extends Component
{
	public USBController()
	{
	}
}
