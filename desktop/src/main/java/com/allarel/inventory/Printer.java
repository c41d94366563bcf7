package com.allarel.inventory;

/**
 * A printer (Win32_Printer).
 */
public class Printer extends Component
{
	private String _portName;

	public Printer()
	{
	}

	public String getPortName()
	{
		return _portName;
	}

	public void setPortName(String portName)
	{
		_portName = portName;
	}
}
