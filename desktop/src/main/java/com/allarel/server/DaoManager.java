/*
 * Supplies data-access objects, keeping one instance per customer id for each kind in a Hashtable
 * and creating it on first request. getInstance chooses the class to hand out by database type, a
 * plain DaoManager for Firebird or MySQLDaoFactory for MySQL. It builds a new object on each call
 * where a check matches, so the per-customer maps belong to the returned object, while the
 * customer DAO is static and shared by all of them.
 */
package com.allarel.server;

import com.common.server.SQL;
import com.allarel.server.file.FileDao;
import com.allarel.server.mysql.MySQLDaoFactory;

import java.util.Hashtable;
import java.util.Map;

public class DaoManager {
	
	/**
	 * Last object built by getInstance; it is returned unchanged when neither database check
	 * matches, and is null before any check has matched.
	 */
	private static DaoManager _instance;
	
	/**
	 * Static, so every manager, whichever subclass, returns this same customer DAO.
	 */
	private static final CustomerDao _customerDao = new CustomerDao();

	/**
	 * Each map below is keyed by customer id; an entry is added the first time that id is
	 * requested and is never removed by this class.
	 */
	protected Map<Long, InventoryDao> _customer2inventoryDao = new Hashtable<Long, InventoryDao>();

	protected Map<Long, TaskDao> _customer2TaskDao = new Hashtable<Long, TaskDao>();

	protected Map<Long, AgentDao> _customer2AgentDao = new Hashtable<Long, AgentDao>();

	protected Map<Long, SearchDao> _searchDao = new Hashtable<Long, SearchDao>();

	protected Map<Long, AdvanceSearchDao> _advanceSearchDao = new Hashtable<Long, AdvanceSearchDao>();

	protected Map<Long, SoftwareDao> _softwareDao = new Hashtable<Long, SoftwareDao>();

	protected Map<Long, AlertDao> _customer2AlertDao = new Hashtable<Long, AlertDao>();
	
	protected Map<Long, MacInfoSearchDao> _macInfoSearchDao = new Hashtable<Long, MacInfoSearchDao>();
	
	protected Map<Long, FileDao> _customer2FileDao = new Hashtable<Long, FileDao>();
	
	protected ServiceDao _serviceDao;
	
	public static synchronized DaoManager getInstance(){		
		if(SQL.isFirebirdDatabase()){
			_instance = new DaoManager();
		}
		// Checked after Firebird, so if both checks hold the MySQL factory is the one returned.
		if(SQL.isMySQLDatabase()){
			_instance = new MySQLDaoFactory();
		}
		return _instance;
	}
	
	public CustomerDao getCustomerDao(){
		return _customerDao;
	}
	
	/**
	 * Returns the cached DAO for the id, or creates, stores and returns one; the other
	 * per-customer getters below follow the same pattern, so two calls with the same id on the
	 * same manager give the same object.
	 */
	public InventoryDao getInventoryDao(long customerID){
		InventoryDao dao = _customer2inventoryDao.get(customerID);
		if(dao == null){
			dao = new InventoryDao(customerID);
			_customer2inventoryDao.put(customerID, dao);
		}
		return dao;
	}
	
	public TaskDao getTaskDao(long customerID){
		TaskDao dao = _customer2TaskDao.get(customerID);
		if(dao == null){
			dao = new TaskDao(customerID);
			_customer2TaskDao.put(customerID, dao);
		}
		return dao;
	}
	
	public AgentDao getAgentDao(long customerID){
		AgentDao dao = _customer2AgentDao.get(customerID);
		if(dao == null){
			dao = new AgentDao(customerID);
			_customer2AgentDao.put(customerID, dao);
		}
		return dao;
	}
	
	public SearchDao getSearchDao(long customerID){
		SearchDao dao = _searchDao.get(customerID);
		if(dao == null){
			dao = new SearchDao(customerID);
			_searchDao.put(customerID, dao);
		}
		return dao;
	}
	
	public AdvanceSearchDao getAdvanceSearchDao(long customerID){
		AdvanceSearchDao dao = _advanceSearchDao.get(customerID);
		if(dao == null){
			dao = new AdvanceSearchDao(customerID);
			_advanceSearchDao.put(customerID, dao);
		}
		return dao;
	}

	public MacInfoSearchDao getMacInfoSearchDao(long customerID){
		MacInfoSearchDao dao = _macInfoSearchDao.get(customerID);
		if(dao == null){
			dao = new MacInfoSearchDao(customerID);
			_macInfoSearchDao.put(customerID, dao);
		}
		return dao;
	}
	
	public SoftwareDao getSoftwareDao(long customerID) {
		SoftwareDao softwareDao = _softwareDao.get(customerID);
		if(softwareDao == null){
			softwareDao = new SoftwareDao(customerID);
			_softwareDao.put(customerID, softwareDao);
		}
		return softwareDao;
	}
	
	/**
	 * Gets the alert DAO for the given customer id.
	 */
	public AlertDao getAlertDao(long customID){
		AlertDao alertDao = _customer2AlertDao.get(customID);
		if(alertDao == null){
			alertDao = new AlertDao(customID);
			_customer2AlertDao.put(customID, alertDao);
		}
		return alertDao;		
	}

	/**
	 * One service DAO per manager, not per customer, built on the first call.
	 */
	public ServiceDao getServiceDao() {
		if(_serviceDao == null){
			_serviceDao = new ServiceDao();
		}
		return _serviceDao;
	}
	
	public FileDao getFileDao(long customerID){
		FileDao dao = _customer2FileDao.get(customerID);
		if(dao == null){
			dao = new FileDao(customerID);
			_customer2FileDao.put(customerID, dao);
		}
		return dao;
	}
}
