/*
 * At construction, copies a MacSelectorInfo's device name and mac name into GXT model properties,
 * so views can read them by the DEVICE_NAME and MAC_NAME keys. The id is not copied and is reached
 * through getMacSelectorInfo.
 */
package com.allarel.web.client.task;

import com.extjs.gxt.ui.client.data.BaseModel;

public class MacSelectorInfoModel extends BaseModel
{
    public final static String DEVICE_NAME = "deviceName"; //$NON-NLS-1$
    public final static String MAC_NAME = "macName"; //$NON-NLS-1$

    private MacSelectorInfo _info;

    public MacSelectorInfoModel(MacSelectorInfo msi)
    {
        _info = msi;

        set(DEVICE_NAME, _info.getDeviceName());
        set(MAC_NAME, _info.getMacName());
    }

    public MacSelectorInfo getMacSelectorInfo()
    {
        return _info;
    }
}
