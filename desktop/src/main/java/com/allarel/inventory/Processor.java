package com.allarel.inventory;

/**
 * A processor (Win32_Processor); speed in MHz, voltage in tenths of a volt as reported.
 */
public class Processor extends Component
{
	private String _processorType;

	private long _speed;

	private String _stepping;

	private String _family;

	private String _socketDesignation;

	private float _voltage;

	private int _numberOfCores;

	public Processor()
	{
	}

	public String getProcessorType()
	{
		return _processorType;
	}

	public void setProcessorType(String processorType)
	{
		_processorType = processorType;
	}

	public long getSpeed()
	{
		return _speed;
	}

	public void setSpeed(long speed)
	{
		_speed = speed;
	}

	public String getStepping()
	{
		return _stepping;
	}

	public void setStepping(String stepping)
	{
		_stepping = stepping;
	}

	public String getFamily()
	{
		return _family;
	}

	public void setFamily(String family)
	{
		_family = family;
	}

	public String getSocketDesignation()
	{
		return _socketDesignation;
	}

	public void setSocketDesignation(String socketDesignation)
	{
		_socketDesignation = socketDesignation;
	}

	public float getVoltage()
	{
		return _voltage;
	}

	public void setVoltage(float voltage)
	{
		_voltage = voltage;
	}

	public int getNumberOfCores()
	{
		return _numberOfCores;
	}

	public void setNumberOfCores(int numberOfCores)
	{
		_numberOfCores = numberOfCores;
	}
}
