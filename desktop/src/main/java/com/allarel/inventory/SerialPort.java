package com.allarel.inventory;

/**
 * A serial port (Win32_SerialPort).
 */
public class SerialPort extends Component
{
	private String _wmiDeviceID;

	private boolean _binaryDataTransfered;

	private long _maxBaudRate;

	public SerialPort()
	{
	}

	public String getWMIDeviceID()
	{
		return _wmiDeviceID;
	}

	public void setWMIDeviceID(String wmiDeviceID)
	{
		_wmiDeviceID = wmiDeviceID;
	}

	public boolean isBinaryDataTransfered()
	{
		return _binaryDataTransfered;
	}

	public void setBinaryDataTransfered(boolean binaryDataTransfered)
	{
		_binaryDataTransfered = binaryDataTransfered;
	}

	public long getMaxBaudRate()
	{
		return _maxBaudRate;
	}

	public void setMaxBaudRate(long maxBaudRate)
	{
		_maxBaudRate = maxBaudRate;
	}
}
