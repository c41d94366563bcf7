/*
 * A singleton that stores an alert through the customer's AlertDao and then emails it from a new
 * background thread. addAlert returns as soon as the insert succeeds; mail problems are only
 * logged and never reach the caller.
 */
package com.allarel.server;

import com.common.client.data.SMTPSettings;
import com.common.server.MailSender;
import com.allarel.alert.Alert;
import com.allarel.alert.AlertSettings;

import java.sql.SQLException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AlertsManager {

	static Log _logger = LogFactory.getLog(AlertsManager.class);
	
	private static final AlertsManager _instance = new AlertsManager();
	
	public static AlertsManager getInstance(){
		return _instance;
	}
	
	private AlertsManager(){
		
	}
	
	
	public void addAlert(Alert alert, long customerID) throws SQLException{
		
		AlertDao alertDao = DaoManager.getInstance().getAlertDao(customerID);
		alertDao.addAlert(alert);
		
		sendEmail(alert, customerID);
	}


	/**
	 * Nothing is sent when the agent has no alert settings, no alert address, or there are no
	 * primary SMTP settings. If sending through the primary server does not succeed, it is tried
	 * once through the secondary settings, and that result is not checked. Any exception is
	 * logged, and the thread ends.
	 */
	private void sendEmail(final Alert alert, final long customerID) {

		final Thread thread = new Thread(){
			public void run(){
				try{
					
					AlertSettings settings = DaoManager.getInstance().getAgentDao(customerID)
							.getAlertSettings(alert.getAgentID());
					if(settings == null){
						return;
					}
					
					String mail = settings.getAlertMail();
					
					SMTPSettings primarySettings = DaoManager.getInstance().getCustomerDao().getSMTPSettings(true);
					
					if( (primarySettings != null) && (mail != null) ){
						MailSender sender = new MailSender(primarySettings);
													
						if(!sender.sendMail(new String[]{mail}, "alert", alert.getComments(), null).isSucceed()){
							// fall back to the secondary SMTP settings
							SMTPSettings secondarySettings = DaoManager.getInstance().getCustomerDao().getSMTPSettings(false);
							if(secondarySettings != null){								
								sender = new MailSender(secondarySettings);
								sender.sendMail(new String[]{mail}, "alert", alert.getComments(), null);
							}
						}						
					}
				}catch(Exception e){
					_logger.error("error", e);
				}
			}
		};
		
		thread.start();
	}
}
