/*
 * Converts a task target into a two-column row of localized target kind and target detail. Both
 * values come from public static helpers that test the target's runtime class in the same order:
 * agents, domain, then group. Any other target, including null because instanceof is false for
 * null, shows the localized unknown text.
 */
package com.allarel.web.client.inventory.model;

import com.allarel.task.AgentsTarget;
import com.allarel.task.DomainTarget;
import com.allarel.task.GroupTarget;
import com.allarel.task.TaskTarget;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.data.BaseModel;

public class TargetModel extends BaseModel{
    private TaskTarget _taskTarget;
    public static final String TARGET_TYPE = "targetType";
    public static final String TARGET_DETAIL = "targetDetail";
    
    public TargetModel(TaskTarget taskTarget) {
        _taskTarget = taskTarget;
        set(TARGET_TYPE, getTargetType(taskTarget));
        set(TARGET_DETAIL, getTargetDetail(taskTarget));
    }
    
    public TaskTarget getTaskTarget() {
        return _taskTarget;
    }

    public static String getTargetDetail(TaskTarget taskTarget) {
        if (taskTarget instanceof AgentsTarget) {
            StringBuffer sb = new StringBuffer();
            AgentsTarget target = (AgentsTarget) taskTarget;
            // Device names are joined with commas between them, so "pc1" and "pc2" give "pc1,
            // pc2", and an empty computer list gives an empty string.
            for (int i = 0; i < target.getComputers().size(); i++) {
                sb.append(target.getComputers().get(i).getDeviceName());
                if (i < target.getComputers().size() - 1)
                    sb.append(", ");
            }
            
            return sb.toString();
        } else if (taskTarget instanceof DomainTarget) {
            DomainTarget dt = (DomainTarget) taskTarget;
            // Domain and group targets show their own name directly.
            return dt.getDomainName();
        } else if (taskTarget instanceof GroupTarget) {
            GroupTarget gt = (GroupTarget) taskTarget;
            return gt.getGroupName();
        } else {
            return AppGlobal.getConstants().unknown();
        }
    }
    
    public static String getTargetType(TaskTarget taskTarget) {
        if (taskTarget instanceof AgentsTarget) {
            return AppGlobal.getConstants().devices_target();
        } else if (taskTarget instanceof DomainTarget) {
            return AppGlobal.getConstants().domain_target();
        } else if (taskTarget instanceof GroupTarget) {
            return AppGlobal.getConstants().group_target();
        } else {
            return AppGlobal.getConstants().unknown();
        }
    }
    
    
}
