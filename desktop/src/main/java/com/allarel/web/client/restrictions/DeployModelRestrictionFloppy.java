/*
 * Wraps a deployment for the floppy restriction list and turns its first task's action code into a
 * localized label.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRestrictFloppy;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;

public class DeployModelRestrictionFloppy extends DeployModel{

	public DeployModelRestrictionFloppy(Deployment deployment) {
		super(deployment);
	}

	public String getOperation(){
		// Reads only the first task, which must be a TaskRestrictFloppy or the cast throws; code 1
		// means allow, 2 means disallow, and any other value means unknown.
		TaskRestrictFloppy task = (TaskRestrictFloppy)_deployment.getTasks().get(0);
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
