package com.allarel.common;

import java.util.Properties;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * An in-memory quartz scheduler running Runnables under a name; scheduling a name again replaces
 * the earlier one.
 */
public class MemScheduler
{
	static Log _logger = LogFactory.getLog(MemScheduler.class);

	private static final String GROUP = "MemScheduler";
	private static final String RUNNABLE = "runnable";

	private Scheduler _scheduler;

	/**
	 * Runs the Runnable stored in the job's data.
	 */
	public static class RunnableJob implements Job
	{
		public void execute(JobExecutionContext context) throws JobExecutionException
		{
			Runnable runnable = (Runnable) context.getJobDetail().getJobDataMap().get(RUNNABLE);
			if (runnable != null)
			{
				runnable.run();
			}
		}
	}

	public synchronized void start() throws SchedulerException
	{
		if (_scheduler == null)
		{
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "MemScheduler");
			props.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
			props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
			props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
			props.setProperty("org.quartz.threadPool.threadCount", "3");
			_scheduler = new StdSchedulerFactory(props).getScheduler();
		}
		_scheduler.start();
	}

	/**
	 * Runs the runnable when the trigger fires. Failures are logged.
	 */
	public synchronized void scheduleRunnable(String name, Runnable runnable, Trigger trigger)
	{
		if (_scheduler == null)
		{
			_logger.error("Scheduler not started, can't schedule " + name);
			return;
		}
		try
		{
			_scheduler.deleteJob(name, GROUP);
			JobDetail job = new JobDetail(name, GROUP, RunnableJob.class);
			job.getJobDataMap().put(RUNNABLE, runnable);
			trigger.setJobName(name);
			trigger.setJobGroup(GROUP);
			_scheduler.scheduleJob(job, trigger);
		}
		catch (SchedulerException e)
		{
			_logger.error("Failed to schedule " + name, e);
		}
	}

	/**
	 * Drops the runnable scheduled under this name, if any.
	 */
	public synchronized void removeTask(String name)
	{
		if (_scheduler == null)
		{
			return;
		}
		try
		{
			_scheduler.deleteJob(name, GROUP);
		}
		catch (SchedulerException e)
		{
			_logger.error("Failed to remove " + name, e);
		}
	}
}
