package com.allarel.web.common;

import java.io.Serializable;

/**
 * Power scheme timeouts in minutes; 0 means never.
 */
@SuppressWarnings("serial")
public class PowerScheme implements Serializable
{
	private Integer standByTimeout;
	private Integer closeMonitorTimeout;
	private Integer closeHardDiskTimeout;

	public PowerScheme()
	{
	}

	public Integer getStandByTimeout()
	{
		return standByTimeout;
	}

	public void setStandByTimeout(Integer standByTimeout)
	{
		this.standByTimeout = standByTimeout;
	}

	public Integer getCloseMonitorTimeout()
	{
		return closeMonitorTimeout;
	}

	public void setCloseMonitorTimeout(Integer closeMonitorTimeout)
	{
		this.closeMonitorTimeout = closeMonitorTimeout;
	}

	public Integer getCloseHardDiskTimeout()
	{
		return closeHardDiskTimeout;
	}

	public void setCloseHardDiskTimeout(Integer closeHardDiskTimeout)
	{
		this.closeHardDiskTimeout = closeHardDiskTimeout;
	}

}
