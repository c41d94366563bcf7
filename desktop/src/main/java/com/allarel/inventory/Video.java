package com.allarel.inventory;

import java.util.Date;

/**
 * A video controller (Win32_VideoController); adapter RAM in bytes.
 */
public class Video extends Component
{
	private String _adapterCompatibility;

	private long _adapterRam;

	private int _horizontalResolution;

	private int _verticalResolution;

	private String _driverVersion;

	private Date _installDate;

	public Video()
	{
	}

	public String getAdapterCompatibility()
	{
		return _adapterCompatibility;
	}

	public void setAdapterCompatibility(String adapterCompatibility)
	{
		_adapterCompatibility = adapterCompatibility;
	}

	public long getAdapterRam()
	{
		return _adapterRam;
	}

	public void setAdapterRam(long adapterRam)
	{
		_adapterRam = adapterRam;
	}

	public int getHorizontalResolution()
	{
		return _horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		_horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return _verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		_verticalResolution = verticalResolution;
	}

	public String getDriverVersion()
	{
		return _driverVersion;
	}

	public void setDriverVersion(String driverVersion)
	{
		_driverVersion = driverVersion;
	}

	public Date getInstallDate()
	{
		return _installDate;
	}

	public void setInstallDate(Date installDate)
	{
		_installDate = installDate;
	}
}
