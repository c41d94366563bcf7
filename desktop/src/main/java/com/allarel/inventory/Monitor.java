package com.allarel.inventory;

/**
 * A monitor (Win32_DesktopMonitor); width and height in pixels.
 */
public class Monitor extends Component
{
	private String _monitorType;

	private int _width;

	private int _height;

	public Monitor()
	{
	}

	public String getMonitorType()
	{
		return _monitorType;
	}

	public void setMonitorType(String monitorType)
	{
		_monitorType = monitorType;
	}

	public int getWidth()
	{
		return _width;
	}

	public void setWidth(int width)
	{
		_width = width;
	}

	public int getHeight()
	{
		return _height;
	}

	public void setHeight(int height)
	{
		_height = height;
	}
}
