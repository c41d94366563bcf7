package com.allarel.web.common;

import java.io.Serializable;

/**
 * A port of the firewall port catalogue (WEB-INF/conf/services) or of a firewall task.
 * Two ports are equal when port number and protocol match.
 */
@SuppressWarnings("serial")
public class FWPort implements Serializable
{
	private String name;
	private int port;
	private String protocal;
	private Integer action;
	private String aliases;
	private String portDescription;

	public FWPort()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getProtocal()
	{
		return protocal;
	}

	public void setProtocal(String protocal)
	{
		this.protocal = protocal;
	}

	public Integer getAction()
	{
		return action;
	}

	public void setAction(Integer action)
	{
		this.action = action;
	}

	public String getAliases()
	{
		return aliases;
	}

	public void setAliases(String aliases)
	{
		this.aliases = aliases;
	}

	public String getPortDescription()
	{
		return portDescription;
	}

	public void setPortDescription(String portDescription)
	{
		this.portDescription = portDescription;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof FWPort))
		{
			return false;
		}
		FWPort other = (FWPort) obj;
		return port == other.port
				&& (protocal == null ? other.protocal == null : protocal.equalsIgnoreCase(other.protocal));
	}

	@Override
	public int hashCode()
	{
		return port * 31 + (protocal == null ? 0 : protocal.toUpperCase().hashCode());
	}

}
