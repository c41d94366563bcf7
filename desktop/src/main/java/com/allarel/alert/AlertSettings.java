package com.allarel.alert;

import java.io.Serializable;

/**
 * Which alerts an agent raises and where they are mailed; stored as XML per agent (agent_t.config_c)
 * and as the customer's default (customer_t.default_alert_settings_c). The long-off threshold counts
 * units of agentOffThresholdUnit.
 */
public class AlertSettings implements Serializable
{
	private boolean _agentStatusAlertEnabled;

	private boolean _agentLongOffAlertEnabled;

	private long _longOffThreshold;

	private Short _agentOffThresholdUnit;

	private boolean _cdInsertedAlertEnabled;

	private boolean _lowHarddiskSpaceAlertEnabled;

	private Integer _lowHarddiskSpaceThreshold;

	private boolean _hardwareChangesAlertEnabled;

	private boolean _softwareChangesAlertEnabled;

	private boolean _emailSendEnabled;

	private String _alertMail;

	public AlertSettings()
	{
	}

	public boolean isAgentStatusAlertEnabled()
	{
		return _agentStatusAlertEnabled;
	}

	public void setAgentStatusAlertEnabled(boolean agentStatusAlertEnabled)
	{
		_agentStatusAlertEnabled = agentStatusAlertEnabled;
	}

	public boolean isAgentLongOffAlertEnabled()
	{
		return _agentLongOffAlertEnabled;
	}

	public void setAgentLongOffAlertEnabled(boolean agentLongOffAlertEnabled)
	{
		_agentLongOffAlertEnabled = agentLongOffAlertEnabled;
	}

	public long getLongOffThreshold()
	{
		return _longOffThreshold;
	}

	public void setLongOffThreshold(long longOffThreshold)
	{
		_longOffThreshold = longOffThreshold;
	}

	public Short getAgentOffThresholdUnit()
	{
		return _agentOffThresholdUnit;
	}

	public void setAgentOffThresholdUnit(Short agentOffThresholdUnit)
	{
		_agentOffThresholdUnit = agentOffThresholdUnit;
	}

	public boolean isCdInsertedAlertEnabled()
	{
		return _cdInsertedAlertEnabled;
	}

	public void setCdInsertedAlertEnabled(boolean cdInsertedAlertEnabled)
	{
		_cdInsertedAlertEnabled = cdInsertedAlertEnabled;
	}

	public boolean isLowHarddiskSpaceAlertEnabled()
	{
		return _lowHarddiskSpaceAlertEnabled;
	}

	public void setLowHarddiskSpaceAlertEnabled(boolean lowHarddiskSpaceAlertEnabled)
	{
		_lowHarddiskSpaceAlertEnabled = lowHarddiskSpaceAlertEnabled;
	}

	public Integer getLowHarddiskSpaceThreshold()
	{
		return _lowHarddiskSpaceThreshold;
	}

	public void setLowHarddiskSpaceThreshold(Integer lowHarddiskSpaceThreshold)
	{
		_lowHarddiskSpaceThreshold = lowHarddiskSpaceThreshold;
	}

	public boolean isHardwareChangesAlertEnabled()
	{
		return _hardwareChangesAlertEnabled;
	}

	public void setHardwareChangesAlertEnabled(boolean hardwareChangesAlertEnabled)
	{
		_hardwareChangesAlertEnabled = hardwareChangesAlertEnabled;
	}

	public boolean isSoftwareChangesAlertEnabled()
	{
		return _softwareChangesAlertEnabled;
	}

	public void setSoftwareChangesAlertEnabled(boolean softwareChangesAlertEnabled)
	{
		_softwareChangesAlertEnabled = softwareChangesAlertEnabled;
	}

	public boolean isEmailSendEnabled()
	{
		return _emailSendEnabled;
	}

	public void setEmailSendEnabled(boolean emailSendEnabled)
	{
		_emailSendEnabled = emailSendEnabled;
	}

	public String getAlertMail()
	{
		return _alertMail;
	}

	public void setAlertMail(String alertMail)
	{
		_alertMail = alertMail;
	}
}
