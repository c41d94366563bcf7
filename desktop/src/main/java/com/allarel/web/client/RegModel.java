/*
 * Adapts a Reg to a table row for GXT bean models. Its getters read the Reg's hkey, subkey, action
 * and value parts.
 */
package com.allarel.web.client;

import com.allarel.web.common.Reg;
import com.extjs.gxt.ui.client.data.BeanModelTag;

/**
 * 注册表Table的数据模型。
 *
 */
public class RegModel implements BeanModelTag {

    private Reg _reg;

    public RegModel() {
    }

    public RegModel(Reg reg) {
        _reg = reg;
    }

    public Reg getReg() {
        return _reg;
    }

    public String getHkey() {
        return _reg.getHkey();
    }

    public String getSubkey() {
        return _reg.getSubkey();
    }

    public String getAction() {
        int act = _reg.getAction();
        // Action codes index RegistrySettingPanel.ACTIONS; a code at or past the array's length
        // shows the unknown label.
        if (act < RegistrySettingPanel.ACTIONS.length) {
            return RegistrySettingPanel.ACTIONS[act];
        }
        return AppGlobal.getConstants().unknown();
    }

    public String getValue() {
        return _reg.getValue().getName();
    }

    public String getType() {
        return _reg.getValue().getType();
    }

    public String getData() {
        return _reg.getValue().getData();
    }
}
