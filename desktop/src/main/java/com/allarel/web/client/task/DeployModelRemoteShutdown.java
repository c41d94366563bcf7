/*
 * Extends the deployment bean model for remote shutdown deployments, adding the power operation,
 * the last and next run times and the schedule frequency. Codes and trigger types become localized
 * text. Like the base class, each getter reads the wrapped Deployment at call time. The property
 * keys match the getter names so columns can bind to them.
 */
package com.allarel.web.client.task;

import com.allarel.task.Deployment;
import com.allarel.task.TaskRemoteShutdown;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.allarel.task.TaskTriggerDataMonthly;
import com.allarel.task.TaskTriggerDataOnce;
import com.allarel.task.TaskTriggerDataWeekly;
import com.allarel.web.client.AppGlobal;

import java.util.Date;

public class DeployModelRemoteShutdown extends DeployModel
{
    public final static String OPERATION = "operation"; //$NON-NLS-1$
    public final static String LAST_RUN_TIME = "lastRuntime"; //$NON-NLS-1$ 
    public final static String NEXT_RUN_TIME = "nextRuntime"; //$NON-NLS-1$ 
    public final static String FREQUENCY = "frequency"; //$NON-NLS-1$

    public DeployModelRemoteShutdown(Deployment deployment)
    {
        super(deployment);
    }

    /**
     * Precondition: the first task of the deployment is a TaskRemoteShutdown, because an empty
     * task list or another task type there makes this throw. Operation codes 0 to 4 map to
     * shutdown, restart, hibernate, stand by and lock, and any other code reads as unknown.
     */
    public String getOperation()
    {
        TaskRemoteShutdown task = (TaskRemoteShutdown) _deployment.getTasks().get(0);

        switch (task.getOperation())
        {
            case 0:
                return AppGlobal.getConstants().shutdown();
            case 1:
                return AppGlobal.getConstants().restart();
            case 2:
                return AppGlobal.getConstants().hibernate();
            case 3:
                return AppGlobal.getConstants().stand_by();
            case 4:
                return AppGlobal.getConstants().lock_computer();
        }

        return AppGlobal.getConstants().unknown();
    }

    public Date getLastRuntime()
    {
        return _deployment.getLastRunTime();
    }

    public Date getNextRuntime()
    {
        return _deployment.getNextRunTime();
    }

    /**
     * Each test compares exact classes rather than using instanceof, so a subclass of, say,
     * TaskTriggerDataDaily reads as unknown. A null trigger makes getClass throw.
     */
    public String getFrequency()
    {
        TaskTriggerData trigger = _deployment.getTriggerData();
        // NOW is matched by its class before any other class test, so any instance of that class
        // reads "at once".
        if (trigger.getClass() == TaskTriggerData.NOW.getClass())
        {
            return AppGlobal.getConstants().at_once();
        }
        if (trigger.getClass() == TaskTriggerDataOnce.class)
        {
            return AppGlobal.getConstants().once();
        }
        if (trigger.getClass() == TaskTriggerDataDaily.class)
        {
            return AppGlobal.getConstants().daily();
        }
        if (trigger.getClass() == TaskTriggerDataWeekly.class)
        {
            return AppGlobal.getConstants().weekly();
        }
        if (trigger.getClass() == TaskTriggerDataMonthly.class)
        {
            return AppGlobal.getConstants().monthly();
        }
        return AppGlobal.getConstants().unknown();
    }
}
