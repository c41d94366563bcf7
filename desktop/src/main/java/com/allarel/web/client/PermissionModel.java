/*
 * Wraps a PermissionConfig as a grid row. The constructor copies the file path and user and turns
 * the action and permission codes into display text, stored under the keys the grid columns use.
 * Codes without a label show "- -". Two models are equal when their file path and user match, and
 * the panel's duplicate check relies on that.
 */
package com.allarel.web.client;

import com.allarel.web.common.PermissionConfig;
import com.extjs.gxt.ui.client.data.BaseModel;

public class PermissionModel extends BaseModel
{
    /**
     * Shown for revoke, for an empty permission list and for any code without a label.
     */
    private static final String NO_DATA_SIGN = "- -";
    /**
     * These values are grid column ids and must match the ColumnConfig ids used by the permission
     * panel.
     */
    public static final String FILE_PATH = "fileName";
    public static final String USER_GROUP = "user_group";
    public static final String ACTION = "action";
    public static final String SETTING = "setting";
    private PermissionConfig _config;
    
    public PermissionModel(PermissionConfig config)
    {
        super();
        _config = config;
        set(FILE_PATH, _config.getFilePath());
        set(USER_GROUP, _config.getUser());
        set(ACTION, getActionString(_config.getAction()));
        set(SETTING, getSettingStr(_config));
    }
    
    private String getSettingStr(PermissionConfig config)
    {
        // 3 = revoke, which carries no permission settings
        if(3 == config.getAction())
        {
            return NO_DATA_SIGN;
        }
        
        StringBuffer sb = new StringBuffer();
        for(Integer permission : _config.getPermissions())
        {
            // Each code becomes its text plus a comma, e.g. [8, 4] builds "modify,read,".
            sb.append(getPermissionActionString(permission.intValue())).append(",");
        }
        
        // Drops the trailing comma, e.g. [10] gives "full control". An empty permission list gives
        // the no-data sign.
        return sb.length() == 0 ? NO_DATA_SIGN : sb.substring(0, sb.lastIndexOf(","));
    }
    
    private String getActionString(int action)
    {
        switch(action)
        {
            case 1:
                return AppGlobal.getConstants().append();
            case 2:
                return AppGlobal.getConstants().overwrite();
            case 3:
                return AppGlobal.getConstants().revoke();
            default:
                return NO_DATA_SIGN;
        }
    }
    
    /**
     * Each even code grants a right and the next odd code denies it, e.g. 10 full control and 11
     * deny full control.
     */
    private String getPermissionActionString(int permissionAction)
    {
        switch(permissionAction)
        {
            case 4:
                return "read";
            case 5:
                return "deny read";
            case 6:
                return "write";
            case 7:
                return "deny write";
            case 8:
                return "modify";
            case 9:
                return "deny modify";
            case 10:
                return "full control";
            case 11:
                return "deny full control";
            case 12:
                return "execute";
            case 13:
                return "deny execute";
            default:
                return NO_DATA_SIGN;
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof PermissionModel))
        {
            return false;
        }
        
        PermissionModel compareModel = (PermissionModel)obj;
        PermissionConfig comparePermissionConfig = compareModel.getPermissionConfig();
        
        // Action and permissions are ignored, so rules that differ only in those count as equal.
        return _config.getFilePath().equals(comparePermissionConfig.getFilePath()) &&
               _config.getUser().equals(comparePermissionConfig.getUser());
    }

    public PermissionConfig getPermissionConfig()
    {
        return _config;
    }
}
