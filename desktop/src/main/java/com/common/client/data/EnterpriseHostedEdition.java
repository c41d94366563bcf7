/*
 * Highest tier of limits, returned by HostedEdition.getEdition for both enterprise and
 * enterprise-trial customers; agent and domain-mapping counts use Integer.MAX_VALUE as an
 * effectively unbounded cap, and all five support checks return true.
 */
package com.common.client.data;

public class EnterpriseHostedEdition extends HostedEdition
{
    public int getMaxAgentCount()
    {
        return Integer.MAX_VALUE;
    }

    public int getMaxDomainMapping()
    {
        return Integer.MAX_VALUE;
    }

    public int getMaxIntegratedEmails()
    {
        return 30;
    }

    public int getMaxRuleCount()
    {
        return 30;
    }

    public int getMaxStorageInMega()
    {
        return 6000;
    }

	public boolean supportDataImportExport() {
		return true;
	}

	public boolean supportSLA() {
		return true;
	}

	public boolean supportSSL() {
		return true;
	}

	public boolean supportTimeTracking() {
		return true;
	}
	
	public boolean supportUserImport(){
		return true;
	}

}
