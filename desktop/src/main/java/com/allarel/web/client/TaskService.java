/*
 * Synchronous GWT RPC interface for deployment tasks. It adds deployments and lists them in three
 * ways: paged by task type, by product types since a date, or the latest N. It also deletes one or
 * many deployments, wakes computers and pages a computer's task details. TaskServiceAsync mirrors
 * each method with an added callback.
 */
package com.allarel.web.client;

import com.allarel.inventory.IP;
import com.allarel.task.Deployment;
import com.allarel.task.Task4Agent;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Date;
import java.util.List;

/**
 * The client side stub for the RPC service.
 */

public interface TaskService extends RemoteService {

	String addDeploy(Deployment tc);
	PagingLoadResult<Deployment> getDeployments(short taskType, PagingLoadConfig loadConfig);
   String deleteDeployment(long deploymentId);
   String deleteDeployments(List<Long> deploymentIds);
   /**
    * Two overloads wake a computer, one by IP address with its subnet mask and one by stored
    * computer id.
    */
   boolean wakeUpComputer(IP ip, String subnetMask);
   boolean wakeUpComputer(long computerId);
   PagingLoadResult<Task4Agent> getTasksDetailInfo(long computerId, PagingLoadConfig loadConfig);
   PagingLoadResult<Deployment> getDeployments(List<Short> proTypes, Date deploymentsSince);
   List<Deployment> getDeployments(List<Short> proTypes, int number);
}
