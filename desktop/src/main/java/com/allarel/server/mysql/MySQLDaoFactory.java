/*
 * Hands out MySQL-backed inventory and software DAOs per customer ID, caching each in a map
 * inherited from DaoManager so that later requests for the same customer reuse the same instance.
 */
package com.allarel.server.mysql;

import com.allarel.server.DaoManager;
import com.allarel.server.InventoryDao;
import com.allarel.server.SoftwareDao;

public class MySQLDaoFactory extends DaoManager {

	public MySQLDaoFactory() {
	}

	/**
	 * The first request for a customer creates and stores the DAO; later requests return the
	 * stored one.
	 */
	public InventoryDao getInventoryDao(long customerID){
		InventoryDao dao = _customer2inventoryDao.get(customerID);
		if (dao == null) {
			dao = new MySQLInventoryDao(customerID);
			_customer2inventoryDao.put(customerID, dao);
		}
		return dao;
	}

	public SoftwareDao getSoftwareDao(long customerID) {
		SoftwareDao softwareDao = _softwareDao.get(customerID);
		if (softwareDao == null) {
			softwareDao = new MySQLSoftwareDao(customerID);
			_softwareDao.put(customerID, softwareDao);
		}
		return softwareDao;
	}
}
