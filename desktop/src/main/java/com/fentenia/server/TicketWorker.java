/*
 * Runs periodic ticket maintenance on a single java.util.Timer and sends SLA checks to a thread
 * pool. start creates the timer and schedules the jobs; stop cancels the timer and shuts the pool
 * down. start must run before update or any scheduling method, since they all use the timer. Each
 * job covers every customer in the MSP edition and customer 0 otherwise, runs at minimum thread
 * priority, and logs its exceptions so that a failing run does not end the Timer's thread.
 */
package com.fentenia.server;

import com.common.client.data.Customer;
import com.common.server.CommonServlet;
import com.fentenia.data.SLARule;
import com.fentenia.data.Ticket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TicketWorker {
	private static TicketWorker _instance = null;
	static Log _logger = LogFactory.getLog(TicketWorker.class);
	private Timer _timer;
	// 3600 * 1000
	private static final long CHECK_PERIOD = 3600000L;
	/**
	 * Holds the repeating close-solved-tickets task per customer ID, so a later closeSolvedTickets
	 * call can find and cancel it.
	 */
	private Map<Long, TimerTask> customerID2Task = new HashMap<Long, TimerTask>();

	/**
	 * Creates the single instance lazily on the first call.
	 */
	public static TicketWorker getInstance() {
		if (_instance == null)
			_instance = new TicketWorker();

		return _instance;
	}
	
	/**
	 * Core size 5, maximum 10, with a 10-second keep-alive. Because the LinkedBlockingQueue is
	 * unbounded, work beyond the 5 running tasks is queued, and the pool does not grow past 5
	 * threads.
	 */
	private ThreadPoolExecutor threadPool= new ThreadPoolExecutor(5,10,10,TimeUnit.SECONDS,  
		     new LinkedBlockingQueue());
	
	/**
	 * The timer is only created when none exists, so a second start call schedules every job again
	 * on the same timer. The pool is not recreated, so after stop it no longer accepts work.
	 */
	public void start() {
		if (_timer == null)
			_timer = new Timer();

		work();
	}
	
	/**
	 * Cancels the timer and shuts down the pool.
	 */
	public void stop() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		threadPool.shutdown();
	}
	
	/**
	 * Schedules the customer's close job if it is absent, or replaces the existing one with a
	 * fresh task that runs immediately.
	 */
	public void update(long customerID) {
		closeSolvedTickets(customerID);
	}

	/**
	 * Gives each customer (or customer 0) its close task when the worker starts.
	 */
	private void close() {
		try {
			if (CommonServlet.getConfig().isMSPEdition()) {
				List<Customer> customers = com.common.server.CustomerDao.getInstance().getAllCustomers();
				for (Customer customer : customers) {
					long customerID = customer.getId();
					update(customerID);
				}
			} else {
				long customerID = 0L;
				update(customerID);
			}
		} catch (Exception e) {
			_logger.error("", e);
		}
	}

	private void work() {
		close();
		addSLATask();
		addClearTask();
		addSentTask();
		addCheckDiskTask();
	}

	private void addSLATask() {
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					if (CommonServlet.getConfig().isMSPEdition()) {
						List<Customer> customers = com.common.server.CustomerDao.getInstance().getAllCustomers();
						for (Customer customer : customers) {
							long customerID = customer.getId();
							checkSLA(customerID);
						}
					} else {
						long customerID = 0L;
						checkSLA(customerID);
					}
				} catch (Exception e) {
					_logger.error("", e);
				}
			}
		}, 0, CHECK_PERIOD);		
	}
	
	/**
	 * Loads the SLA rules for status true and submits one pool task per rule, so rules are checked
	 * on pool threads rather than on the timer thread.
	 */
	private void checkSLA(final long customerID) {
		List<SLARule> rules = DaoManager.getInstance().getTicketDao(customerID).getTicketRuler().getSLARulesByStatus(true);
		_logger.debug("checking sla rules: " + rules);
		for (final SLARule rule : rules) {
			executeInPool(new Runnable() {
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					DaoManager.getInstance().getTicketDao(customerID).getTicketRuler().checkSLA(rule);
				}
			});
		}
	}
	

	/**
	 * The first call for a customer schedules an hourly task starting now and records it. A later
	 * call cancels and purges that task, removes its entry, then goes back through update, which
	 * now finds no entry and schedules a new one. Either way exactly one task remains per
	 * customer, and the recursion is only one level deep.
	 */
	private void closeSolvedTickets(final long customerID) {
		TimerTask tmTask = customerID2Task.get(customerID);
		if (tmTask == null) {
			tmTask = new TimerTask() {
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					try {
						DaoManager.getInstance().getTicketDao(customerID).closeSolvedTickets();
						DaoManager.getInstance().getUserDao(customerID).updateSendingMails();
						
						// Both search indexes of the customer are optimized in the same run, right
						// after the ticket and mail updates.
						Indexer.getTicketIndexer(customerID).optimize();
						Indexer.getFaqIndexer(customerID).optimize();
					} catch (Exception e) {
						_logger.error("", e);
					}
				}
			};
			_timer.schedule(tmTask, 0, CHECK_PERIOD);
			customerID2Task.put(customerID, tmTask);
		} else {
			tmTask.cancel();
			_timer.purge();
			customerID2Task.remove(customerID);
			
			update(customerID);
		}
	}
	
	public void executeInPool(Runnable thread) {
		threadPool.execute(thread);
	}
	  
	/**
	 * Runs immediately and then every 24 * 60 * 60 * 1000 = 86,400,000 ms (one day).
	 */
	private void addClearTask() {
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					if (CommonServlet.getConfig().isMSPEdition()) {
						List<Customer> customers = com.common.server.CustomerDao.getInstance().getAllCustomers();
						for (Customer customer : customers) {
							long customerID = customer.getId();
							clear(customerID);
						}
					} else {
						long customerID = 0L;
						clear(customerID);
					}
				} catch (Exception e) {
					_logger.error("", e);
				}
			}
		}, 0, 24 * 60 * 60 * 1000);
	}

	/**
	 * Removes expired spam-marked and trash-marked tickets, each with its own keep-days setting
	 * from the config.
	 */
	private void clear(long customerID) {
		// clear spams and trashes
		DaoManager.getInstance().getTicketDao(customerID).clearExpiredTickets(Ticket.MARK_AS_SPAM,
				CommonServlet.getConfig().getSpamKeepDays());
		DaoManager.getInstance().getTicketDao(customerID).clearExpiredTickets(Ticket.MARK_AS_TRASH,
				CommonServlet.getConfig().getTrashKeepDays());
	}

	private void addSentTask() {
	}

	// periodically update the disk usage of each customer
	private void addCheckDiskTask() {
		// The period is computed once, when the task is scheduled, so later config changes do not
		// affect it. For example, 6 hours gives 60 * 60 * 1000 * 6 = 21,600,000 ms, and the 60L
		// literal keeps the product a long.
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					if (CommonServlet.getConfig().isMSPEdition()) {
						List<Customer> customers = com.common.server.CustomerDao.getInstance().getAllCustomers();
						long start = System.currentTimeMillis();
						for (Customer customer : customers) {
							long customerID = customer.getId();
							updateCustomerStorage(customerID);
						}
						_logger.info("Checking disk usage took: " + (System.currentTimeMillis()-start) + " ms. Customer.size: " + customers.size());
					} else {
						long customerID = 0L;
						clear(customerID);
					}
				} catch (Exception e) {
					_logger.error("", e);
				}
			}
		}, 0, 60L * 60 * 1000 * CommonServlet.getConfig().getCheckStorageHours());
	}

	/**
	 * Errors are logged per customer, so one failing customer does not stop the loop over the
	 * rest.
	 */
	private void updateCustomerStorage(long customerID) {
		try {
			DaoManager.getInstance().getCustomerDao().updateCustomerDiskUsage(customerID);
		} catch (Exception e) {
			_logger.error("", e);
		}
	}

}
