/*
 * Wraps a deployment for the program restriction list and exposes the program name and the action
 * label, both read from the first task's restriction program.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRestrictProgram;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;

public class DeployModelRestrictionProgram extends DeployModel{

	public DeployModelRestrictionProgram(Deployment deployment) {
		super(deployment);
	}

	public String getProgramName(){
		TaskRestrictProgram task = (TaskRestrictProgram)_deployment.getTasks().get(0);
		return task.getRestrictionProgram().getProgramName();
	}

	public String getOperation(){
		// The cast requires the first task to be a TaskRestrictProgram; action 1 gives allow, 2
		// gives disallow, and any other value gives unknown.
		TaskRestrictProgram task = (TaskRestrictProgram)_deployment.getTasks().get(0);
		switch(task.getRestrictionProgram().getAction()){
		case 1:
			return AppGlobal.getConstants().allow_run();
		case 2:
			return AppGlobal.getConstants().disallow_run();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}
}
