/*
 * Wraps a deployment for the registry restriction list and turns its first task's action code into
 * a localized label.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRestrictRegistry;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;

public class DeployModelRestrictionRegistery extends DeployModel{

	public DeployModelRestrictionRegistery(Deployment deployment) {
		super(deployment);
	}
	
	public String getOperation(){
		// The cast throws unless the first task is a TaskRestrictRegistry; code 1 maps to allow, 2
		// to disallow, and any other value to unknown.
		TaskRestrictRegistry task = (TaskRestrictRegistry)_deployment.getTasks().get(0);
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
