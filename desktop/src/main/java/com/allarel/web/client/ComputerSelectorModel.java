/*
 * Holds one computer row for a selector grid and exposes it as a GXT bean model through bean-style
 * getters and setters; equality rests only on the numeric computer ID.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class ComputerSelectorModel implements BeanModelTag, Serializable
{
    public static final int FILTER_BY_ALL              = 0;
    public static final int FILTER_BY_DOMAIN_NAME      = 1;
    public static final int FILTER_BY_OPERATING_SYSTEM = 2;
    public static final int FILTER_BY_COMPUTER_NAME    = 3;
    public static final int FILTER_BY_MACHINE_TYPE     = 4;
    public static final int FILTER_BY_ROLE             = 5;

    /**
     * Lists the six filter constants in value order, so each entry's index equals its value; for
     * example, FILTER_TYPES[2] is FILTER_BY_OPERATING_SYSTEM.
     */
    public static final int[] FILTER_TYPES = {
        ComputerSelectorModel.FILTER_BY_ALL,
        ComputerSelectorModel.FILTER_BY_DOMAIN_NAME,
        ComputerSelectorModel.FILTER_BY_OPERATING_SYSTEM,
        ComputerSelectorModel.FILTER_BY_COMPUTER_NAME,
        ComputerSelectorModel.FILTER_BY_MACHINE_TYPE,
        ComputerSelectorModel.FILTER_BY_ROLE
    };

    /**
     * These are property names that match getDeviceName and getDomain, the names under which a
     * bean model exposes those values.
     */
    public static final String[] COLUMN_NAME =
    {
        "deviceName",
        "domain"
    };

    private long _computerID;
    private String _computerName;
    private String _ip;
    private String _domain;

    public ComputerSelectorModel()
    {}

    public void setDeviceID( long computerID )
    {
        _computerID = computerID;
    }

    public long getDeviceID()
    {
        return _computerID;
    }

    public void setDeviceName( String computerName )
    {
        _computerName = computerName;
    }

    public String getDeviceName()
    {
        return _computerName;
    }

    public void setIpAddress( String ipAddress )
    {
        _ip = ipAddress;
    }

    public String getIpAddress()
    {
        return _ip;
    }

    public void setDomain( String domainName )
    {
        _domain = domainName;
    }

    public String getDomain()
    {
        return _domain;
    }

    /**
     * Returns the same field as getDeviceID, so the two getters are interchangeable.
     */
    public long getComputerID()
    {
        return _computerID;
    }

    /**
     * Name, IP address and domain are ignored, so two rows with the same ID are equal even when
     * their other fields differ.
     */
    public boolean equals( Object o )
    {
        if( o instanceof ComputerSelectorModel == false )
        {
            return false;
        }

        return ((ComputerSelectorModel)o).getComputerID() ==  getComputerID();
    }

    /**
     * Keeps only the low 32 bits of the long ID, but equal IDs still give equal hashes, which
     * keeps this consistent with equals.
     */
    public int hashCode()
    {
        return (int)getComputerID();
    }

}
