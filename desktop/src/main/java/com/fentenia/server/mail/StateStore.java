/*
 * Reads and writes mailbox state for one address, namely the last check time and the last seen id
 * list, by forwarding to the email DAO for one customer. Each call fetches the DAO through
 * DaoManager again, so only the address and customer ID are held.
 */
package com.fentenia.server.mail;

import com.fentenia.server.DaoManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

public class StateStore
{
  private long _customerID;
  private String _email;
  
  public StateStore(String email, long customerID)
  {
    _customerID = customerID;
    _email = email;
  }
  
  public Date getLastCheck() throws NamingException, SQLException {
    return DaoManager.getInstance().getEmailDao(_customerID).getLastCheck(_email);
  }
  
  public void setLastCheck(Date lastCheck) throws NamingException, SQLException {
    DaoManager.getInstance().getEmailDao(_customerID).setLastCheck(_email, lastCheck);
  }
  
  public List<String> getLastIDs() throws NamingException, SQLException {
    return DaoManager.getInstance().getEmailDao(_customerID).getLastIDs(_email);
  }
  
  public void setLastIDs(List<String> lastIDs) throws NamingException, SQLException { DaoManager.getInstance().getEmailDao(_customerID).setLastIDs(_email, lastIDs);
  }
}
