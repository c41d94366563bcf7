/*
 * Holds one managed agent's identity, owning customer, device and domain details, group
 * memberships, last login and a short status code as a serializable bean. Identity rests on the
 * agent ID alone: equals and hashCode read only that field, so two instances with different device
 * data but the same ID are equal in sets and maps. Status is stored as a short, and isOnLine and
 * setOnLine map it to and from a boolean through the status constants.
 */
package com.allarel.web.common;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AgentInfo implements Serializable
{

	private long _agentID;
	private long _customerID;

	private String _version;

	private String _buildNumber;
	private String _deviceName;

	private String _manufacturer;
	private String _deviceType;

	private String _domain;

	private String _machineType;
	private String _domainRole;

	private String _customerName;

	private List<Group> _groups;

	private Date _lastLogin;

	private String _mac;

	/**
	 * Meant to hold one of the status constants below, but setStatus stores any short without
	 * checking.
	 */
	private short _status;

	/**
	 * isOnLine treats every value other than OFFLINE_STATUS as online, so ONLINE_NO_UI and
	 * ONLINE_FULL both report true.
	 */
	public static final short OFFLINE_STATUS = 0;
	public static final short ONLINE_NO_UI = 1;
	public static final short ONLINE_FULL = 10;	

	public AgentInfo()
	{

	}

	public void setCustomerID(long customerID)
	{
		this._customerID = customerID;
	}

	public long getCustomerID()
	{
		return _customerID;
	}

	public void setStatus(short status)
	{
		this._status = status;
	}

	public short getStatus()
	{
		return this._status;
	}

	public String getVersion()
	{
		return _version;
	}

	public void setVersion(String version)
	{
		this._version = version;
	}

	public String getDeviceName()
	{
		return _deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this._deviceName = deviceName;
	}

	public long getAgentID()
	{
		return _agentID;
	}

	public void setAgentID(long agentID)
	{
		this._agentID = agentID;
	}

	public String getMachineType()
	{
		return _machineType;
	}

	public void setMachineType(String machineType)
	{
		this._machineType = machineType;
	}

	public String getDomainRole()
	{
		return _domainRole;
	}

	public void setDomainRole(String domainRole)
	{
		this._domainRole = domainRole;
	}

	public String getDomain()
	{
		return _domain;
	}

	public void setDomain(String domain)
	{
		this._domain = domain;
	}

	@Override
	public boolean equals(Object object)
	{
		// Returns false for null, because instanceof is false for null, and for other types; no
		// field but the agent ID takes part.
		return (object instanceof AgentInfo && ((AgentInfo) object).getAgentID() == this.getAgentID());
	}

	@Override
	public int hashCode()
	{
		// The cast keeps only the low 32 bits of the ID, so IDs 1 and 4294967297 both hash to 1,
		// which is allowed because they are not equal.
		return (int) this.getAgentID();
	}

	public String getCustomerName()
	{
		return _customerName;
	}

	public void setCustomerName(String customerName)
	{
		this._customerName = customerName;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show up in this object.
	 */
	public List<Group> getGroups()
	{
		return _groups;
	}

	public void setGroups(List<Group> groups)
	{
		this._groups = groups;
	}

	public boolean isOnLine()
	{
		return this._status != OFFLINE_STATUS;
	}

	/**
	 * true always stores ONLINE_FULL, so reading isOnLine and writing it back turns a stored
	 * status of 1 into 10.
	 */
	public void setOnLine(boolean online)
	{
		if(online)
		{
			this._status = ONLINE_FULL;
		}
		else
		{
			this._status = OFFLINE_STATUS;
		}
	}

	public String getDeviceType()
	{
		return _deviceType;
	}

	public void setDeviceType(String deviceType)
	{
		this._deviceType = deviceType;
	}

	public String getManufacturer()
	{
		return _manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		this._manufacturer = manufacturer;
	}

	public Date getLastLogin()
	{
		return _lastLogin;
	}

	public void setLastLogin(Date lastLogin)
	{
		this._lastLogin = lastLogin;
	}

	public String getMac()
	{
		return _mac;
	}

	public void setMac(String mac)
	{
		this._mac = mac;
	}

	public String getBuildNumber()
	{
		return _buildNumber;
	}

	public void setBuildNumber(String buildNumber)
	{
		this._buildNumber = buildNumber;
	}

}
