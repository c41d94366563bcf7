/*
 * Lowest tier of limits, returned by HostedEdition.getEdition for EDITION_FREE and for any
 * unrecognised edition code: one agent, one integrated email and one rule, 100 MB of storage, no
 * domain mappings, and all five support checks false.
 */
package com.common.client.data;

public class FreeHostedEdition extends HostedEdition
{

    @Override
    public int getMaxAgentCount()
    {
        return 1;
    }

    @Override
    public int getMaxDomainMapping()
    {
        return 0;
    }

    @Override
    public int getMaxIntegratedEmails()
    {
        return 1;
    }

    @Override
    public int getMaxRuleCount()
    {
        return 1;
    }

    @Override
    public int getMaxStorageInMega()
    {
        return 100;
    }


	@Override
	public boolean supportDataImportExport() {
		return false;
	}


	@Override
	public boolean supportSLA() {
		return false;
	}


	@Override
	public boolean supportSSL() {
		return false;
	}


	@Override
	public boolean supportTimeTracking() {
		return false;
	}
	
	public boolean supportUserImport(){
		return false;
	}

}
