package com.allarel.inventory;

/**
 * A mouse or other pointing device (Win32_PointingDevice).
 */
public class PointingDevice extends Component
{
	private int _numberOfButtons;

	private int _handedness;

	private String _deviceInterface;

	private String _pointingType;

	public PointingDevice()
	{
	}

	public int getNumberOfButtons()
	{
		return _numberOfButtons;
	}

	public void setNumberOfButtons(int numberOfButtons)
	{
		_numberOfButtons = numberOfButtons;
	}

	public int getHandedness()
	{
		return _handedness;
	}

	public void setHandedness(int handedness)
	{
		_handedness = handedness;
	}

	public String getDeviceInterface()
	{
		return _deviceInterface;
	}

	public void setDeviceInterface(String deviceInterface)
	{
		_deviceInterface = deviceInterface;
	}

	public String getPointingType()
	{
		return _pointingType;
	}

	public void setPointingType(String pointingType)
	{
		_pointingType = pointingType;
	}
}
