/*
 * Copies an IP's address and mask into GXT model properties under IP_ADDR and MASK_ADDR at
 * construction, keeping the IP itself for getIP.
 */
package com.allarel.web.client.task;

import com.allarel.inventory.IP;
import com.extjs.gxt.ui.client.data.BaseModel;

public class IPModel extends BaseModel
{
    private IP _ip;
    public static final String IP_ADDR = "ipAddr";
    public static final String MASK_ADDR = "maskAddr";

    public IPModel(IP ip)
    {
        _ip = ip;
        set(IP_ADDR, _ip.getIp());
        set(MASK_ADDR, _ip.getMask());
    }

    public IP getIP()
    {
        return _ip;
    }
}
