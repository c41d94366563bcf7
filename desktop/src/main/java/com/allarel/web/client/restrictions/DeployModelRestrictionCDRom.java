/*
 * Wraps a deployment for the CD-ROM restriction list and turns its first task's action code into a
 * localized label.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRestrictCDRom;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;

public class DeployModelRestrictionCDRom extends DeployModel{

	public DeployModelRestrictionCDRom(Deployment deployment) {
		super(deployment);
	}
	public static final String OPERATION = "operation";

	public String getOperation(){
		// The cast throws a ClassCastException if the first task is not a TaskRestrictCDRom; codes
		// 1 and 2 map to allow and disallow, and anything else maps to unknown.
		TaskRestrictCDRom task = (TaskRestrictCDRom)_deployment.getTasks().get(0);
		switch(task.getRestrictionPolicy().getAction()){
		case 1:
			return AppGlobal.getConstants().allow_run();
		case 2:
			return AppGlobal.getConstants().disallow_run();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}
}
