/*
 * Maps a customer's edition code to a fixed set of plan limits and feature switches. Three
 * singleton instances are built once when the class loads, and getEdition hands out one of them,
 * so each call for a tier yields the same object. Subclasses supply the numbers and flags through
 * the abstract methods.
 */
package com.common.client.data;

import java.io.Serializable;

public abstract class HostedEdition implements Serializable
{
    private static final HostedEdition _free = new FreeHostedEdition();
    private static final HostedEdition _professional = new ProfessionalHostedEdition();
    private static final HostedEdition _enterprise = new EnterpriseHostedEdition();

    /**
     * Codes 2 and 3 share the enterprise instance; any value outside 0 to 3 falls back to the free
     * tier rather than failing.
     */
    public static HostedEdition getEdition(short type)
    {
        switch(type)
        {
            case Customer.EDITION_FREE:
                return _free;
            case Customer.EDITION_PROFESSIONAL:
                return _professional;
            case Customer.EDITION_ENTERPRISE:
            case Customer.EDITION_ENTERPRISE_TRIAL:
            	return _enterprise;
            default:
                return _free;
        }
    }

    public abstract int getMaxAgentCount();

    public abstract int getMaxRuleCount();

    public abstract int getMaxStorageInMega();

    public abstract int getMaxIntegratedEmails();

    public abstract int getMaxDomainMapping();
    
    public abstract boolean supportSSL();
    
    public abstract boolean supportTimeTracking();
    
    public abstract boolean supportDataImportExport();
    
    public abstract boolean supportSLA();
    
    public abstract boolean supportUserImport();
}
