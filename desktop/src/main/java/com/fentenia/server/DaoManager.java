/*
 * Hands out one data-access object per customer ID for each of ten kinds, plus a single
 * CustomerDao shared by all customers. Callers first get the lone manager through getInstance,
 * then ask it for the kind they need. Each per-customer getter looks the ID up in that kind's own
 * map. On a miss it constructs the object with that ID and stores it, so later calls for the same
 * customer receive the same instance. The per-customer getters are synchronized on the manager, so
 * concurrent requests for a new customer's DAO of one kind go through the check-and-store one at a
 * time.
 */
package com.fentenia.server;

import java.util.HashMap;
import java.util.Map;

public class DaoManager{
    /**
     * Created lazily on the first getInstance call; the private constructor makes getInstance the
     * only way to obtain a manager.
     */
    private static DaoManager _instance = null;
	/**
	 * The maps are created here rather than at their declarations, so they exist once the first
	 * manager is built, and every getter reads them through that instance.
	 */
	private DaoManager(){
		_customer2UserDao = new HashMap<Long, UserDao>();
		_customer2LabelDao = new HashMap<Long, LabelDao>();
		_customer2CannedReplyDao = new HashMap<Long, CannedReplyDao>();
		_customer2CategoryDao = new HashMap<Long, CategoryDao>();
		_customer2DashboardDao = new HashMap<Long, DashboardDao>();
		_customer2FaqDao = new HashMap<Long, FAQDao>();
		_customer2PrefDao = new HashMap<Long, PrefDao>();
		_customer2TicketDao = new HashMap<Long, TicketDao>();
		_customer2EmailDao = new HashMap<Long, EmailDao>();
		_customer2ReportDao = new HashMap<Long, ReportDao>();
	}
	
	public static DaoManager getInstance() {
		if ( _instance == null) {
			_instance = new DaoManager();
		}
		return _instance;
	}	
	
	/**
	 * One CustomerDao serves every customer; it takes no ID and is built on first request.
	 */
	private static CustomerDao customerDao;
	public CustomerDao getCustomerDao(){
		if ( customerDao == null) {
			customerDao = new CustomerDao();
		}
		return customerDao;
	}
	
	private static Map<Long, UserDao> _customer2UserDao;
	/**
	 * Get-or-create: a customer ID with no entry yields a new TicketDao(customerID) that is then
	 * cached, so two calls with 42 return the same object while 43 gets its own.
	 */
	public synchronized TicketDao getTicketDao(long customerID){
		TicketDao ticketDao = _customer2TicketDao.get(customerID);
		if ( ticketDao == null) {
			ticketDao = new TicketDao(customerID);
			_customer2TicketDao.put(customerID, ticketDao);
		}
		return ticketDao;
	}
	
	private static Map<Long, TicketDao> _customer2TicketDao;
	private static Map<Long, CategoryDao> _customer2CategoryDao;
	public synchronized CategoryDao getCategoryDao(long customerID){
		CategoryDao categoryDao = _customer2CategoryDao.get(customerID);
		if ( categoryDao == null) {
			categoryDao = new CategoryDao(customerID);
			_customer2CategoryDao.put(customerID, categoryDao);
		}
		return categoryDao;
	}
	
	private static Map<Long, FAQDao> _customer2FaqDao;		
	public synchronized FAQDao getFAQDao(long customerID){
		FAQDao faqDao = _customer2FaqDao.get(customerID);
		if ( faqDao == null) {
			faqDao = new FAQDao(customerID);
			_customer2FaqDao.put(customerID, faqDao);
		}
		return faqDao;
	}
	
	public synchronized UserDao getUserDao(long customerID){
		UserDao userDao = _customer2UserDao.get(customerID);
		if ( userDao == null) {
			userDao = new UserDao(customerID);
			_customer2UserDao.put(customerID, userDao);
		}
		return userDao;
	}
	
	private static Map<Long, PrefDao> _customer2PrefDao;
	public synchronized PrefDao getPrefDao(long customerID){
		PrefDao prefDao = _customer2PrefDao.get(customerID);
		if ( prefDao == null) {
			prefDao = new PrefDao(customerID);
			_customer2PrefDao.put(customerID, prefDao);
		}
		return prefDao;
	}
	
	private static Map<Long, DashboardDao> _customer2DashboardDao;	
	public synchronized DashboardDao getDashboardDao(long customerID){
		DashboardDao dashboardDao = _customer2DashboardDao.get(customerID);
		if ( dashboardDao == null) {
			dashboardDao = new DashboardDao(customerID);
			_customer2DashboardDao.put(customerID, dashboardDao);
		}
		return dashboardDao;
	}
	
	private static Map<Long, CannedReplyDao> _customer2CannedReplyDao;
	public synchronized CannedReplyDao getCannedReplyDao(long customerID){
		CannedReplyDao cannedReplyDao = _customer2CannedReplyDao.get(customerID);
		if ( cannedReplyDao == null) {
			cannedReplyDao = new CannedReplyDao(customerID);
			_customer2CannedReplyDao.put(customerID, cannedReplyDao);
		}
		return cannedReplyDao;
	}
	
	private Map<Long, EmailDao> _customer2EmailDao;
	public synchronized EmailDao getEmailDao(long customerID) { 
		EmailDao emailDao = _customer2EmailDao.get(customerID);
		if ( emailDao == null) {
			emailDao = new EmailDao(customerID);
			_customer2EmailDao.put(customerID, emailDao);
		}
		return emailDao;
	}
	
	private Map<Long, ReportDao >_customer2ReportDao;
	public synchronized ReportDao getReportDao(long customerID) {
		ReportDao dao = _customer2ReportDao.get(customerID);
		if (dao == null)  {
			dao = new ReportDao(customerID);
			_customer2ReportDao.put(customerID, dao);
		}
		return dao;
	}
	
	private static  Map<Long, LabelDao> _customer2LabelDao;
	public synchronized LabelDao getLabelDao(long customerID){
		LabelDao labelDao = _customer2LabelDao.get(customerID);
		if ( labelDao == null) {
			labelDao = new LabelDao(customerID);
			_customer2LabelDao.put(customerID, labelDao);
		}
		return labelDao;
	}
}
