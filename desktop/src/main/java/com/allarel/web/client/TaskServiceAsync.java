/*
 * Callback form of TaskService that GWT clients call. Each method keeps its TaskService name and
 * parameters, returns void and adds an AsyncCallback of the synchronous return type. Primitive
 * results are boxed, so boolean becomes Boolean.
 */
package com.allarel.web.client;

import com.allarel.inventory.IP;
import com.allarel.task.Deployment;
import com.allarel.task.Task4Agent;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.List;

/**
 * The async counterpart of <code>TaskService</code>.
 */
public interface TaskServiceAsync {
   void addDeploy(Deployment tc, AsyncCallback<String> async);
   void getDeployments(short taskType, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Deployment>> async);
   void deleteDeployment(long deploymentId, AsyncCallback<String> async);
   void deleteDeployments(List<Long> deploymentIds, AsyncCallback<String> async);
   void wakeUpComputer(IP ip, String subnetMask, AsyncCallback<Boolean> async);
   void wakeUpComputer(long computerId, AsyncCallback<Boolean> async);
   /**
    * The first argument matches TaskService's computerId parameter, since GWT pairs methods by
    * name and parameter types.
    */
   void getTasksDetailInfo(long deploymentId, PagingLoadConfig loadConfig, AsyncCallback<PagingLoadResult<Task4Agent>> async);
   void getDeployments(List<Short> proTypes, Date deploymentsSince, AsyncCallback<PagingLoadResult<Deployment>> async);
   /**
    * Unlike the date-based overload, this one delivers a plain List rather than a paged result.
    */
   void getDeployments(List<Short> proTypes, int number, AsyncCallback<List<Deployment>> async);
}
