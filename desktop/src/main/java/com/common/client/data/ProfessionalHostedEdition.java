/*
 * Middle tier, returned by HostedEdition.getEdition for EDITION_PROFESSIONAL: 8 agents, one domain
 * mapping, 10 integrated emails and 10 rules, and 2000 MB of storage; data import/export, SSL and
 * time tracking are on, while SLA and user import are off.
 */
package com.common.client.data;

public class ProfessionalHostedEdition extends HostedEdition
{

	public static final int MAX_AGENT_COUNT = 8;
	
    public int getMaxAgentCount()
    {
        return MAX_AGENT_COUNT;
    }

    public int getMaxDomainMapping()
    {
        return 1;
    }

    public int getMaxIntegratedEmails()
    {
        return 10;
    }

    public int getMaxRuleCount()
    {
        return 10;
    }

    public int getMaxStorageInMega()
    {
        return 2000;
    }

	public boolean supportDataImportExport() {
		return true;
	}

	public boolean supportSLA() {
		return false;
	}

	public boolean supportSSL() {
		return true;
	}

	public boolean supportTimeTracking() {
		return true;
	}
	
	public boolean supportUserImport(){
		return false;
	}
}
