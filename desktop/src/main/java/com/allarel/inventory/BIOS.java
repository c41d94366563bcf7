package com.allarel.inventory;

import java.util.Date;

/**
 * The BIOS of a computer (Win32_BIOS).
 */
public class BIOS extends Component
{
	private Date _releaseDate;

	private Date _installDate;

	public BIOS()
	{
	}

	public Date getReleaseDate()
	{
		return _releaseDate;
	}

	public void setReleaseDate(Date releaseDate)
	{
		_releaseDate = releaseDate;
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
