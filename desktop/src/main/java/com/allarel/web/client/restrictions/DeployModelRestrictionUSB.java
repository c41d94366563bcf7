/*
 * Wraps a deployment for the USB restriction list and gives two localized labels for its first
 * task: the action and the kind of USB device restricted.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRestrictUSB;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;

public class DeployModelRestrictionUSB extends DeployModel{

	public DeployModelRestrictionUSB(Deployment deployment) {
		super(deployment);
	}

	public String getOperation(){
		// Action 1 gives allow, 2 gives disallow, and any other value gives unknown; the cast
		// requires the first task to be a TaskRestrictUSB.
		TaskRestrictUSB task = (TaskRestrictUSB)_deployment.getTasks().get(0);
		switch(task.getRestrictionUSB().getAction()){
		case 1:
			return AppGlobal.getConstants().allow_run();
		case 2:
			return AppGlobal.getConstants().disallow_run();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}

	public String getRestrictionType(){
		TaskRestrictUSB task = (TaskRestrictUSB)_deployment.getTasks().get(0);
		// Type 1 gives the general USB device label and 2 the storage device label; any other
		// value gives unknown.
		switch(task.getRestrictionUSB().getRestrictionUSBType()){
		case 1:
			return AppGlobal.getConstants().usb_device();
		case 2:
			return AppGlobal.getConstants().usb_store_device();
		default:
			return AppGlobal.getConstants().unknown();
		}
	}
}
