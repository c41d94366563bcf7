package com.allarel.inventory;

/**
 * A keyboard (Win32_Keyboard).
 */
public class Keyboard extends Component
{
	public Keyboard()
	{
	}
}
