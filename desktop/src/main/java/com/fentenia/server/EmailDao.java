/*
 * Stores and reads a customer's mail configuration through JDBC: SMTP server rows in fm_smtp_t,
 * monitored mailboxes in fm_support_email_t, reply addresses in fm_reply_email, and each mailbox's
 * check state (last check time, last message IDs, UID string). Each instance is bound to one
 * customer ID, and most queries add that ID to their WHERE clause. Passwords are encrypted before
 * they are written and decrypted as rows are read, so callers work with plain text. A mailbox is
 * saved as one XStream XML document in setting_c, and adding or updating it first finds or creates
 * its SMTP row by host and username. Most methods open a connection and close it in finally; the
 * methods that take a Connection leave it open for the caller.
 */
package com.fentenia.server;

import com.common.client.data.ClientException;
import com.common.client.data.SMTPSettings;
import com.common.server.CommonServlet;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.common.server.SQL;
import com.common.server.ServerUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.MailBox;
import com.fentenia.data.ReplyEmail;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class EmailDao extends Dao4Customer
{
    /**
     * Shared by every instance; errors caught below are logged here and then turned into null,
     * false or a partial result.
     */
    static Log _logger=LogFactory.getLog(EmailDao.class);
    /**
     * One serializer shared by all instances and customers, used by toXML and fromXML for the
     * mailbox settings column.
     */
    protected static XStream _xstream=new XStream(new DomDriver());
    static { _xstream.allowTypesByWildcard(new String[] {"com.allarel.**", "com.fentenia.**", "com.common.**"}); }
    
    /**
     * The customer ID scopes the queries below that filter on customer_id_c.
     */
    public EmailDao(long customerID)
    {
        super(customerID);
    }

    /**
     * Finds the SMTP server behind a reply address by joining on the reply row's smtp_id_c. The
     * query does not filter by customer, so the customer ID is read back from the matched SMTP
     * row; if several rows match, only the first is used. A SQLException is logged and gives null,
     * the same result as no match.
     */
    public SMTPSettings getSMTPSettingFromEmailFrom(String emailFrom)
    {
    	Connection conn=null;
    	PreparedStatement statement=null;
    	ResultSet rst=null;
    	SMTPSettings smtp;
    	try{
    		conn=getConnection();
    		 StringBuilder sqlBuilder=new StringBuilder();
             sqlBuilder.append("SELECT smtp.SERVER_C, smtp.PORT_C, smtp.USERNAME_C, smtp.PASSWORD_C, smtp.SECURE_C, smtp.CUSTOMER_ID_C, smtp.BCC_C FROM fm_smtp_t smtp ");
             sqlBuilder.append("INNER JOIN fm_reply_email s ON ((smtp.id_c=s.smtp_id_c and s.EMAIL_C=?)) ");
             statement=conn.prepareStatement(sqlBuilder.toString());
             statement.setString(1, emailFrom);
             rst=statement.executeQuery();
             if(rst.next())
    		 {
    			 smtp=new SMTPSettings();
    			 smtp.setHost(rst.getString("server_c"));
    			 smtp.setPort(rst.getInt("port_c"));
    			 smtp.setUsername(rst.getString("username_c"));
                 smtp.setPassword(decryptPassword(rst.getString("password_c"), "EmailDao.getSMTPSettingFromEmailFrom"));
                 smtp.setBcc(rst.getString("bcc_c"));
    			 // secure_c holds 1 for the secure flag and 2 for StartTLS; any other value, such
    			 // as 0, leaves both flags false.
    			 short mode=rst.getShort("secure_c");
                if(mode==1)
                    smtp.setSecure(true);
                else if(mode==2)
                    smtp.setStartTLS(true);
                smtp.setCustomerID(rst.getLong("customer_id_c"));
				return smtp;
    		 }
             else
            	 return null;
    	}catch (SQLException e) {
    		_logger.error("",e);
			return null;
		}
    	finally
    	{
    		DBUtils.close(conn, statement, rst);
    	}
    }

    /**
     * Loads one SMTP row by its primary key without a customer filter, so a stored smtp_id_c
     * resolves even for rows owned by customer 0. Returns null when no row has that ID; SQL errors
     * propagate.
     */
    public SMTPSettings getSMTPSetting(long smtpID) throws SQLException
    {
        Connection conn=null;
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            conn=getConnection();
            String sql="SELECT * FROM fm_smtp_t WHERE id_c=?";
            statement=conn.prepareStatement(sql);
            statement.setLong(1, smtpID);
            rs=statement.executeQuery();
            if(rs.next())
            {
                SMTPSettings smtp=new SMTPSettings();
                smtp.setId(rs.getLong("id_c"));
                smtp.setHost(rs.getString("server_c"));
                smtp.setPort(rs.getInt("port_c"));
                smtp.setUsername(rs.getString("username_c"));
                smtp.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getSMTPSetting"));
                // Same decoding as the write side in addSMTPSetting: 1 sets secure, 2 sets
                // StartTLS.
                short mode=rs.getShort("secure_c");
                if(mode==1)
                    smtp.setSecure(true);
                else if(mode==2)
                    smtp.setStartTLS(true);
                smtp.setCustomerID(rs.getLong("customer_id_c"));
                smtp.setBcc(rs.getString("bcc_c"));
                return smtp;
            }
            else
                return null;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Looks an SMTP row up by server and account name within this customer; addEmail and
     * updateEmail use it to decide whether a row must be created first, and getEmail uses it to
     * attach the server. Returns null when there is no such row.
     */
    public SMTPSettings getSMTPSetting(String server, String account) throws SQLException
    {
        Connection conn=null;
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            conn=getConnection();
            String sql="SELECT * FROM fm_smtp_t WHERE server_c=? and username_c=? and customer_id_c=?";
            statement=conn.prepareStatement(sql);
            statement.setString(1, server);
            statement.setString(2, account);
            statement.setLong(3, getCustomerID());
            
            rs=statement.executeQuery();
            if(rs.next())
            {
                SMTPSettings smtp=new SMTPSettings();
                smtp.setId(rs.getLong("id_c"));
                smtp.setHost(rs.getString("server_c"));
                smtp.setPort(rs.getInt("port_c"));
                smtp.setUsername(rs.getString("username_c"));
                smtp.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getSMTPSetting"));
                short mode=rs.getShort("secure_c");
                if(mode==1)
                    smtp.setSecure(true);
                else if(mode==2)
                    smtp.setStartTLS(true);
                smtp.setCustomerID(rs.getLong("customer_id_c"));
                smtp.setBcc(rs.getString("bcc_c"));
                return smtp;
            }
            else
                return null;
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Passing -1 makes the overload below keep the ID drawn from nextID.
     */
    public void addSMTPSetting(SMTPSettings settings) throws Exception
    {
        addSMTPSetting(settings, -1);
    }
    
    /**
     * Inserts an SMTP row, refusing a second row with the same server and username for this
     * customer, then registers the username as a reply address. A non-negative id replaces the
     * generated ID on both the row and the settings object, so after the call settings.getId()
     * always matches the stored row.
     */
    public void addSMTPSetting(SMTPSettings settings,long id) throws Exception
    {
        
        Connection conn=getConnection();
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            // The duplicate test uses host and username only; port and password play no part, so a
            // second entry for the same account on another port is also refused.
            String sql="select * from fm_smtp_t where customer_id_c=? and server_c=? and username_c=?";
            statement=conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setString(2, settings.getHost());
            statement.setString(3, settings.getUsername());
            rs=statement.executeQuery();
            if(rs.next())
                throw new ClientException(ServerUtils.createErrorMessage("email_user_name", settings.getUsername(), "Already_exists"));
            
            sql="INSERT INTO fm_smtp_t(id_c, server_c, port_c, from_c, username_c, password_c, secure_c, customer_id_c, bcc_c) VALUES(?,?,?,?,?,?,?,?,?)";
            statement=conn.prepareStatement(sql);
            // The generated ID is written to settings first so the insert and the later reply
            // address share it when id is -1.
            settings.setId(nextID());
            if(id<0)
                statement.setLong(1, settings.getId());
            else
            {
                statement.setLong(1, id);
                settings.setId(id);
            }
            
            statement.setString(2, settings.getHost());
            statement.setInt(3, settings.getPort());
            statement.setString(4, settings.getFrom());
            statement.setString(5, settings.getUsername());
            // getPassword must return the plain password here; the stored column holds only the
            // encrypted form.
            statement.setString(6, encryptPassword(settings.getPassword()));
            // Encodes the flags for secure_c; if both are set, secure wins and 1 is stored.
            short mode=0;
            if(settings.isSecure())
                mode=1;
            else if(settings.isStartTLS())
                mode=2;
            statement.setShort(7, mode);
            statement.setLong(8, getCustomerID());
            statement.setString(9, settings.getBcc());
            statement.executeUpdate();
            
            // The SMTP username doubles as the reply address, which links back to this row through
            // its ID set above.
            ReplyEmail re=new ReplyEmail();
            re.setSmtpSetting(settings);
            re.setEmail(settings.getUsername());
            // Goes through DaoManager instead of this instance; addReplyEmail opens its own
            // connection and returns the existing row's ID if the address is already registered.
            DaoManager.getInstance().getEmailDao(getCustomerID()).addReplyEmail(re);
            // Uses this method's connection, which stays open until the finally block closes it.
            DaoManager.getInstance().getUserDao(getCustomerID()).addReplyEmailToAdmins(re,conn);
            
            // Outside the MSP edition the new address is also given to ordinary users, with 0
            // passed as the last argument.
            if (!CommonServlet.getConfig().isMSPEdition())
            	DaoManager.getInstance().getUserDao(getCustomerID()).addReplyEmailToUsers(re,conn, 0);
            
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Rewrites host, port, username, password, security mode and BCC of the row with smtp.getId()
     * for this customer; from_c is left unchanged. Throws ClientException if another row of this
     * customer already has the new host and username.
     */
    public void updateSMTP(SMTPSettings smtp) throws Exception
    {
        Connection conn=getConnection();
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            // Excluding the row's own ID lets an update keep its current host and username without
            // tripping the duplicate test.
            String sql="select * from fm_smtp_t where customer_id_c=? and server_c=? and username_c=? and id_c<>?";
            statement=conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setString(2, smtp.getHost());
            statement.setString(3, smtp.getUsername());
            statement.setLong(4, smtp.getId());
            rs=statement.executeQuery();
            if(rs.next())
                throw new ClientException(ServerUtils.createErrorMessage("email_user_name", smtp.getUsername(), "Already_exists"));
            
            sql="UPDATE fm_smtp_t SET server_c=?, port_c=?, username_c=?, password_c=?, secure_c=? , bcc_c=? WHERE id_c=? AND CUSTOMER_ID_C=?";
            statement=conn.prepareStatement(sql);
            statement.setString(1, smtp.getHost());
            statement.setInt(2, smtp.getPort());
            statement.setString(3, smtp.getUsername());
            // The password is re-encrypted on every update, so the caller must pass the plain
            // password even when it has not changed.
            statement.setString(4, encryptPassword(smtp.getPassword()));
            short mode=0;
            if(smtp.isSecure())
                mode=1;
            else if(smtp.isStartTLS())
                mode=2;
            statement.setShort(5, mode);
            
            statement.setString(6, smtp.getBcc());
            statement.setLong(7, smtp.getId());
            statement.setLong(8, getCustomerID());
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
    /**
     * Deletes SMTP rows by username, refusing while any mailbox of this customer still names that
     * username in smtp_user_c.
     */
    public void removeSMTPSetting(SMTPSettings settings) throws Exception
    {
        Connection conn=getConnection();
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            // The usage test compares the username only, not the server, so a mailbox on another
            // server with the same SMTP username also blocks the delete.
            statement=conn.prepareStatement("SELECT * FROM fm_support_email_t WHERE SMTP_USER_C=? AND CUSTOMER_ID_C=?");
            statement.setString(1, settings.getUsername());
            statement.setLong(2, getCustomerID());
            rs=statement.executeQuery();
            if(rs.next()) //the user name of the smtp setting is used by some email accounts
                throw new ClientException(ServerUtils.createErrorMessage("user", settings.getUsername(), "Already_being_used"));
            statement.close();
            
            // Matches by username and customer rather than by ID, so every row of this customer
            // with that username is deleted, whatever its server.
            String sql="DELETE FROM fm_smtp_t WHERE username_c=? AND customer_id_c=?";
            statement=conn.prepareStatement(sql);
            statement.setString(1, settings.getUsername());
            statement.setLong(2, getCustomerID());
            statement.executeUpdate();
        }
        finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
     /**
      * Registers a mailbox: refuses an address that already exists, finds or creates its SMTP row,
      * inserts the mailbox XML, then adds the address as a reply email. Synchronized on this
      * instance so two calls on the same DAO cannot both pass the duplicate test; calls on
      * separate instances are not serialized by it.
      */
     public synchronized ReplyEmail addEmail(MailBox setting) throws Exception
     {
    	 Connection conn=null;
         PreparedStatement statement=null;
         ReplyEmail re=null;
         try
            {
                conn=getConnection();
                // getEmail reuses this connection and leaves it open.
                if(getEmail(setting.getEmail(), conn)!=null)
                    throw new ClientException(ServerUtils.createErrorMessage("email_account", setting.getEmail(), "Already_exists"));
                
                SMTPSettings smtp=setting.getSmtpSettings();
                // If no row exists, addSMTPSetting creates one and the lookup is repeated so
                // storedSmtp carries the database ID used for smtp_id_c.
                SMTPSettings storedSmtp=getSMTPSetting(smtp.getHost(), smtp.getUsername());
                if(storedSmtp==null)
                {
                    addSMTPSetting(smtp);
                    storedSmtp=getSMTPSetting(smtp.getHost(), smtp.getUsername());
                }
                
                
                _logger.info("To insert email to db: "+setting.getEmail());
                String sql="INSERT INTO fm_support_email_t(email_c, customer_id_c, setting_c, smtp_server_c,  smtp_user_c, smtp_id_c) VALUES(?,?,?,?,?,?)";
                statement=conn.prepareStatement(sql);
                statement.setString(1, setting.getEmail());
                statement.setLong(2, getCustomerID());
                // Encrypts in place on the caller's object, so after this call
                // setting.getPassword() returns the encrypted value, not the one passed in.
                setting.setPassword(encryptPassword(setting.getPassword()));
                statement.setString(3, toXML(setting));
                statement.setString(4, smtp.getHost());
                statement.setString(5, smtp.getUsername());
                // smtp_server_c and smtp_user_c copy the caller's settings while smtp_id_c points
                // at the stored row; getEmail reads the first two and getEmails reads the ID.
                statement.setLong(6, storedSmtp.getId());
                statement.executeUpdate();

                // A failure to add the reply address is only logged, so the mailbox stays stored
                // and the ReplyEmail built here is still returned.
                try{
                	re=new ReplyEmail();
                	re.setSmtpSetting(storedSmtp);
                	re.setEmail(setting.getEmail());
                	addReplyEmail(re);
                }catch (Exception e) {
                	_logger.error("add reply email error",e);
				}
            }
            finally
            {
                DBUtils.close(conn, statement, null);
            }
            return re;
     }
     
     /**
      * Rewrites a mailbox's settings XML and SMTP link by address and customer; no row is created
      * when the address is unknown, and the update then changes nothing. Like addEmail, it creates
      * the SMTP row first when host and username are new.
      */
     public void updateEmail(MailBox setting) throws Exception
     {
         _logger.info("In updateEmail, email:"+setting.getEmail());
         Connection conn=null;
         PreparedStatement statement=null;
         try
            {
                SMTPSettings smtp=setting.getSmtpSettings();
                SMTPSettings storedSmtp=getSMTPSetting(smtp.getHost(), smtp.getUsername());
                if(storedSmtp==null)
                {
                    addSMTPSetting(smtp);
                    storedSmtp=getSMTPSetting(smtp.getHost(), smtp.getUsername());
                }
                
                conn=getConnection();
                String sql="update fm_support_email_t set setting_c=?, smtp_id_c=?, smtp_user_c=?, smtp_server_c=? where email_c=? and customer_id_c=?";
                statement=conn.prepareStatement(sql);
                // The caller's object is changed in place here too, so its password is encrypted
                // after the call.
                setting.setPassword(encryptPassword(setting.getPassword()));
                statement.setString(1, toXML(setting));
                statement.setLong(2, storedSmtp.getId());
                statement.setString(3, smtp.getUsername());
                statement.setString(4, smtp.getHost());
                statement.setString(5, setting.getEmail());
                statement.setLong(6, getCustomerID());
                statement.executeUpdate();
            }
            finally
            {
                DBUtils.close(conn, statement, null);
            }
     }
     
    /**
     * Deletes the listed addresses for this customer in one batch, one batched delete per address;
     * reply addresses and message-ID rows for them are not touched here.
     */
    public synchronized void removeEmail(List<String> mails)  throws SQLException
    {
        _logger.info("To remove email from fm_support_email_t:"+Arrays.toString(mails.toArray()));
        Connection conn=null;
        PreparedStatement statement=null;
        try
        {
            conn=getConnection();
        
            String sql="delete from fm_support_email_t where email_c=? and customer_id_c=?";
            statement=conn.prepareStatement(sql);
            
            for(String mail:mails)
            {
                statement.setString(1, mail);
                statement.setLong(2, getCustomerID());
                statement.addBatch();
            }
            statement.executeBatch();
        }finally
        {
            DBUtils.close(conn, statement, null);
        }
    }
    
    /**
     * Reads one mailbox with the caller's connection, which is left open; returns null when the
     * address is not registered for this customer. The matching SMTP row, looked up by the stored
     * server and username, must exist, since its result is used without a null check.
     */
    public MailBox getEmail(String email, Connection conn) throws SQLException
    {
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            String sql="SELECT * FROM fm_support_email_t WHERE CUSTOMER_ID_C=? AND EMAIL_C=?";
            statement=conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            statement.setString(2, email);
            
            rs=statement.executeQuery();
            // Used as an if: the first row returns at once.
            while(rs.next())
            {
                String s=rs.getString("setting_c");
                MailBox mail=(MailBox)fromXML(s);
                // Only the in-memory copy holds the plain password; the XML in the database keeps
                // the encrypted one.
                mail.setPassword(decryptPassword(mail.getPassword(), "EmailDao.getEmail"));  //the decrypted password is not saved to db
                
                String smtp=rs.getString("smtp_user_c");
                String host=rs.getString("smtp_server_c");
                // The SMTP lookup opens its own connection; the mailbox address becomes the From
                // address.
                SMTPSettings smtpSetting=getSMTPSetting(host, smtp);
                smtpSetting.setFrom(rs.getString("EMAIL_C"));
                mail.setSmtpSettings(smtpSetting);
                return mail;
            }
            return null;
        }finally
        {
            // Passing null for the connection keeps the caller's connection open.
            DBUtils.close(null, statement, rs);
        }
    }
    
    
    /**
     * Returns one page of mailboxes ordered by address, with a total taken from a separate count
     * query. Rows that cannot be read, or whose smtp_id_c has no SMTP row, are left out of the
     * page but still counted in the total: with 10 rows and one broken, the page holds 9 items and
     * the total stays 10.
     */
    public PagingLoadResult<MailBox> getEmails(BasePagingLoadConfig config)  throws SQLException
    {
        List<MailBox> mails=new ArrayList<MailBox>();
        Connection conn=null;
        PreparedStatement statement=null;
        ResultSet rs=null;
        
        int total=0;
        try
        {
            conn=getConnection();
        
            StringBuilder sqlBuilder=new StringBuilder();
            sqlBuilder.append("SELECT COUNT(EMAIL_C) AS CNT FROM fm_support_email_t WHERE CUSTOMER_ID_C=?");
            statement=conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1,getCustomerID());
            rs=statement.executeQuery();
            if(rs.next())
            {
                total=rs.getInt("CNT");
            }
            // With no rows the paged query is skipped and an empty page is returned at the
            // requested offset.
            if(total==0)
                return new BasePagingLoadResult(mails,config.getOffset(),total);
            
            sqlBuilder=new StringBuilder();
            sqlBuilder.append("SELECT * FROM fm_support_email_t WHERE CUSTOMER_ID_C=? ORDER BY EMAIL_C ");
            
            // The SQL helper wraps the ordered query with offset and limit, so the ORDER BY keeps
            // pages stable between requests.
            statement=conn.prepareStatement(SQL.getInstance().getPagingSQL(sqlBuilder.toString(),
                    config.getOffset(),config.getLimit()),ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            
            statement.setLong(1, getCustomerID());
            rs=statement.executeQuery();
            
            while(rs.next())
            {
                //a row that cannot be read is skipped
                try
                {
                    String s=rs.getString("setting_c");
                    MailBox mail=(MailBox)fromXML(s);
                    mail.setPassword(decryptPassword(mail.getPassword(), "EmailDao.getEmails2"));
                    
                    long smtpID=rs.getLong("smtp_id_c");
                    SMTPSettings smtpSetting=getSMTPSetting(smtpID);
                    // A mailbox whose SMTP row is gone is dropped quietly, without a log entry.
                    if(smtpSetting!=null)
                    {
                        smtpSetting.setFrom(rs.getString("EMAIL_C"));
                        mail.setSmtpSettings(smtpSetting);
                        mails.add(mail);
                    }
                }catch(Exception e)
                {
                    _logger.error("", e);
                }
            }
            return new BasePagingLoadResult(mails,config.getOffset(),total);
        }finally
        {
            DBUtils.close(conn, statement, rs);
        }
    }
    
     /**
      * Returns every mailbox of this customer. Unlike the paged version, a mailbox without an SMTP
      * row is still returned with its stored settings, and a row that fails to deserialize or
      * decrypt makes the whole call throw.
      */
     public HashSet<MailBox> getEmails()  throws SQLException
    {
         // A HashSet does not keep the ORDER BY order of the query, and equal mailboxes collapse
         // to one entry.
         HashSet<MailBox> mails=new HashSet<MailBox>();
        Connection conn=null;
        PreparedStatement statement=null;
        ResultSet rs=null;
        try
        {
            conn=getConnection();
            String sql="SELECT * FROM fm_support_email_t where customer_id_c=? ORDER BY EMAIL_C";
            statement=conn.prepareStatement(sql);
            statement.setLong(1, getCustomerID());
            rs=statement.executeQuery();
            while(rs.next())
            {
                String s=rs.getString("setting_c");
                MailBox mail=(MailBox)fromXML(s);
                mail.setPassword(decryptPassword(mail.getPassword(), "EmailDao.getEmails"));
                long smtpID=rs.getLong("smtp_id_c");
                SMTPSettings smtpSetting=getSMTPSetting(smtpID);
                if(smtpSetting!=null)
                {
                    smtpSetting.setFrom(rs.getString("EMAIL_C"));
                    mail.setSmtpSettings(smtpSetting);
                }
                mails.add(mail);
            }
            return mails;
        }finally
        {
            DBUtils.close(conn, statement, rs);
        }
        
    }

     /**
      * Counts this customer's mailboxes; 0 when the count query yields no row.
      */
     public int getSupportEmailsCount() throws SQLException
     {
    	 Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             String sql="SELECT count(*) c FROM fm_support_email_t where customer_id_c=?";
             statement=conn.prepareStatement(sql);
             statement.setLong(1, getCustomerID());
             rs=statement.executeQuery();
             if(rs.next())
            	 return rs.getInt("c");
             else
            	 return 0;
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
     }
     
     /**
      * Returns one page of this customer's SMTP rows, unsorted, with decrypted passwords. The
      * total comes from the count form of the same query built by the SQL helper.
      */
     public PagingLoadResult<SMTPSettings> getSMTPs(BasePagingLoadConfig config) throws SQLException
     {
         List<SMTPSettings> mails=new ArrayList<SMTPSettings>();
         Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             String sql="SELECT * FROM fm_smtp_t WHERE CUSTOMER_ID_C=?";
             String totalSQL=SQL.getInstance().count(sql);
             statement=conn.prepareStatement(totalSQL);
             statement.setLong(1, getCustomerID());
             rs=statement.executeQuery();
             int total=0;
             // If the count query returns no row, the page query is never run and the result is
             // empty with a total of 0.
             if(rs.next())
             {
                 total=rs.getInt(1);
                 statement.close();
                 // The paged statement keeps the single customer parameter, so it is bound again
                 // at index 1.
                 sql=SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
                 statement=conn.prepareStatement(sql);
                 statement.setLong(1, getCustomerID());
                 rs=statement.executeQuery();
                 while(rs.next())
                 {
                     SMTPSettings smtp=new SMTPSettings();
                     smtp.setId(rs.getLong("id_c"));
                     smtp.setHost(rs.getString("server_c"));
                     smtp.setPort(rs.getInt("port_c"));
                     smtp.setUsername(rs.getString("username_c"));
                     smtp.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getSMTPs2"));
                     short mode=rs.getShort("secure_c");
                     if(mode==1)
                         smtp.setSecure(true);
                     else if(mode==2)
                         smtp.setStartTLS(true);
                     smtp.setCustomerID(rs.getLong("customer_id_c"));
                     smtp.setBcc(rs.getString("bcc_c"));
                     mails.add(smtp);
                 }
             }
             return new BasePagingLoadResult(mails,config.getOffset(),total);
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
         
     }
     
     //if withGlobal is true, also return some global smtp settings
     public ArrayList<SMTPSettings> getSMTPs(boolean withGlobal) throws SQLException
     {
         // Lists this customer's SMTP rows and, with withGlobal, also rows of customer 0 whose ID
         // is 0 or 1; the two IDs are bound as parameters 2 and 3 below.
         ArrayList<SMTPSettings> mails=new ArrayList<SMTPSettings>();
         Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             String sql="SELECT * FROM fm_smtp_t WHERE CUSTOMER_ID_C=?";
             if(withGlobal)
             	sql+="  OR (CUSTOMER_ID_C=0 and (id_c=? OR ID_C=?))";
                 
             statement=conn.prepareStatement(sql);
             statement.setLong(1, getCustomerID());
             // Parameters 2 and 3 exist only in the extended query, so they are bound only when
             // withGlobal is true.
             if(withGlobal){
             	statement.setLong(2, 0);
             	statement.setLong(3, 1);
             }
             rs=statement.executeQuery();
             while(rs.next())
             {
                 SMTPSettings smtp=new SMTPSettings();
                 smtp.setId(rs.getLong("id_c"));
                 smtp.setHost(rs.getString("server_c"));
                 smtp.setPort(rs.getInt("port_c"));
                 smtp.setUsername(rs.getString("username_c"));
                 smtp.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getSMTPs"));
                 short mode=rs.getShort("secure_c");
                 if(mode==1)
                     smtp.setSecure(true);
                 else if(mode==2)
                     smtp.setStartTLS(true);
                 smtp.setCustomerID(rs.getLong("customer_id_c"));
                 smtp.setFrom(smtp.getUsername().indexOf("@")>0?smtp.getUsername():smtp.getUsername()+smtp.getHost().replace("smtp.", "@"));
                 smtp.setBcc(rs.getString("bcc_c"));
                 mails.add(smtp);
             }
             return mails;
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
         
     }
     
     /**
      * Returns the stored last check time for a mailbox, or null when the mailbox is unknown or
      * has never been checked.
      */
     public Date getLastCheck(String email) throws SQLException
     {
         Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             String sql="SELECT last_check_c FROM fm_support_email_t where email_c=? and customer_id_c=?";
             statement=conn.prepareStatement(sql);
             statement.setString(1, email);
             statement.setLong(2, getCustomerID());
             rs=statement.executeQuery();
             if(rs.next())
             {
                 Timestamp s= rs.getTimestamp("last_check_c");
                 // getTimestamp returns null for SQL NULL, which is passed on as "never checked".
                 if(s==null)
                     return null;
                 return new Date(s.getTime());
             }
             else
                 return null;
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
     }
     
     /**
      * Stores the time of a mailbox check; lastCheck must not be null. An unknown address updates
      * no row and raises no error.
      */
     public synchronized void setLastCheck(String email, Date lastCheck) throws SQLException
     {
         Connection conn=null;
         PreparedStatement statement=null;
         try
         {
             conn=getConnection();
         
             String sql="update fm_support_email_t set last_check_c=? where email_c=? and customer_id_c=?";
             statement=conn.prepareStatement(sql);
             statement.setTimestamp(1, new Timestamp(lastCheck.getTime()));
             statement.setString(2, email);
             statement.setLong(3, this.getCustomerID());
             
             statement.executeUpdate();
         }finally
         {
             DBUtils.close(conn, statement, null);
         }
     }
     
     //get the message ID list of the last check
     public List<String> getLastIDs(String email) throws SQLException
     {
         // Returns the message IDs saved for a mailbox, or an empty list when none are stored.
         List<String> ids=new ArrayList<String>();
         Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             // The filter is on the address only; fm_last_message_t has no customer condition in
             // any query of this class.
             String sql="SELECT message_id_c FROM fm_last_message_t where email_c=?";
             statement=conn.prepareStatement(sql);
             statement.setString(1, email);
             rs=statement.executeQuery();
             while(rs.next())
             {
                 ids.add(rs.getString("message_id_c"));
             }
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
         return ids;
     }
     
     /**
      * Deletes every saved message ID for an address on the caller's connection, closing only its
      * own statement.
      */
     private void clearLastIDs(String email, Connection conn) throws SQLException
     {
         PreparedStatement statement=null;
         
         try
         {
             String sql="delete from fm_last_message_t where email_c=?";
             statement=conn.prepareStatement(sql);
             statement.setString(1, email);
             statement.execute();
         }finally
         {
             DBUtils.close(null, statement, null);
         }
     }
     
     /**
      * Replaces the saved message IDs of a mailbox: the old list is deleted first so only the IDs
      * passed here remain, then all new IDs go in one batch.
      */
     public void setLastIDs(String email, List<String> lastIDs) throws SQLException
     {
         Connection conn=null;
         PreparedStatement statement=null;
         
         try
         {
             conn=this.getConnection();
             // Runs on the same connection as the inserts, so both steps use one session.
             clearLastIDs(email,conn);
             
             String sql="insert into fm_last_message_t(email_c, message_id_c) values(?,?)";
             statement=conn.prepareStatement(sql);
             for(String id:lastIDs)
             {
                 statement.setString(1, email);
                 statement.setString(2, id);
                 statement.addBatch();
             }
             
             statement.executeBatch();
         }finally
         {
             DBUtils.close(conn, statement, null);
         }
     }
     
     //set unique IDs for the email account
     public void setUIDs(String email, String uids) throws SQLException
     {
         Connection conn=null;
         PreparedStatement statement=null;
         
         try
         {
             conn=this.getConnection();
             // Storing a new UID string also clears the saved message IDs, so the two records are
             // never left in use together for one mailbox.
             clearLastIDs(email,conn);
             String sql="update fm_support_email_t set uids_c=? where email_c=? and customer_id_c=?";
             statement=conn.prepareStatement(sql);
             statement.setString(1, uids);
             statement.setString(2, email);
             statement.setLong(3, getCustomerID());
             statement.executeUpdate();
             
         }finally
         {
             DBUtils.close(conn, statement, null);
         }
         
     }
     
     //get unique IDs for the email account
     public String getUIDs(String email) throws SQLException
     {
         Connection conn=null;
         PreparedStatement statement=null;
         ResultSet rs=null;
         try
         {
             conn=getConnection();
             // Returns the stored UID string, which may be null when the column is empty, and null
             // as well when the mailbox is unknown.
             String sql="SELECT uids_c FROM fm_support_email_t where email_c=? and customer_id_c=?";
             statement=conn.prepareStatement(sql);
             statement.setString(1, email);
             statement.setLong(2, getCustomerID());
             rs=statement.executeQuery();
             if(rs.next())
             {
                 return rs.getString("uids_c");
             }
             else
                 return null;
             
         }finally
         {
             DBUtils.close(conn, statement, rs);
         }
     }
     
    /**
     * Serializes with the shared XStream instance; the result is what setting_c holds.
     */
    public String toXML(Object o)
    {
        return _xstream.toXML(o);
    }
    /**
     * Only classes under the package prefixes allowed in the static block can be rebuilt; other
     * types raise an XStream exception.
     */
    public Object fromXML(String xml)
    {
        return _xstream.fromXML(xml);
    }
    
    /**
     * Adds a reply address unless this customer already has it, in which case the stored ID is put
     * on re and nothing is inserted. The first reply address of a customer becomes the default. A
     * SQLException is logged and null returned; other exceptions propagate.
     */
    public ReplyEmail addReplyEmail(ReplyEmail re) throws Exception
    {
    	Connection conn=null;
    	PreparedStatement statement=null;
    	ResultSet rs=null;
    	try{
    		conn=getConnection();
    		// An ID is drawn before the existence test; for an existing address it is replaced by
    		// the stored ID and not used.
    		re.setId(nextID());
    		StringBuilder sqlBuilder=new StringBuilder();
    		sqlBuilder.append("select id_c from fm_reply_email where email_c=? and customer_id_c=?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
            statement.setString(1,re.getEmail());
            statement.setLong(2, getCustomerID());
            rs=statement.executeQuery();
    		if(rs.next())
    		{
    			//already exist
    			re.setId(rs.getLong("id_c"));
    			return re;
    		}
    		//doesn't exist, insert
    		
    		sqlBuilder=new StringBuilder();
    		// Counting after the existence test means n is 0 only when the customer has no reply
    		// address at all.
    		sqlBuilder.append("select count(*) as cnt from fm_reply_email where customer_id_c=?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
            statement.setLong(1,getCustomerID());
            rs=statement.executeQuery();
            int n=0;
    		if(rs.next())
    		{
    			n=rs.getInt("cnt");
    		}
    		if(n==0)
    			re.setDefault(true);
    		
    		sqlBuilder=new StringBuilder();
    		// re.getSmtpSetting() must be set and carry the SMTP row's ID, which becomes the
    		// smtp_id_c link.
    		sqlBuilder.append("insert into fm_reply_email (id_c, customer_id_c, email_c, smtp_id_c, default_c) values(?,?,?,?,?)");
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1, re.getId());
    		statement.setLong(2, getCustomerID());
    		statement.setString(3,re.getEmail());
    		statement.setLong(4, re.getSmtpSetting().getId());
    		statement.setInt(5, re.isDefault()?1:0);
    		
    		statement.executeUpdate();
    		
    		// The flags on re decide whether the new address is linked to admins and to agents,
    		// through UserDao on this connection.
    		if(re.getAddToAdmin())
			DaoManager.getInstance().getUserDao(getCustomerID()).addReplyEmailToAdmins(re,conn);
            
            if(re.getAddToAgents())
                DaoManager.getInstance().getUserDao(getCustomerID()).addReplyEmailToAgents(re,conn);
            
    		return re;
    	}catch (SQLException e) {
    		_logger.error("sql error",e);
    		return null;
		}
    	finally {
    		DBUtils.close(conn, statement, rs);
		}
    }
    
    /**
     * Changes the address and SMTP link of an existing reply row; the default flag is left as is.
     * Throws ClientException when another reply row of this customer already uses the new address,
     * and returns null after logging a SQLException.
     */
    public ReplyEmail modifyReplyEmail(ReplyEmail re) throws Exception
    {
    	Connection conn=null;
    	PreparedStatement statement=null;
    	ResultSet rs=null;
    	try{
    		conn=getConnection();
    		
    		
    		//check if the new email already exist but not belong to the re record
    		StringBuilder sqlBuilder=new StringBuilder();
    		// Excluding re's own ID lets a row keep its current address.
    		sqlBuilder.append("select id_c from fm_reply_email where email_c=? and customer_id_c=? and id_c<>?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
            statement.setString(1,re.getEmail());
            statement.setLong(2, getCustomerID());
            statement.setLong(3, re.getId());
            rs=statement.executeQuery();
    		if(rs.next())
    		{
    			//already exist
    			throw new ClientException(ServerUtils.createErrorMessage("email_account", re.getEmail(), "Already_exists"));
    		}
    		
    		sqlBuilder=new StringBuilder();
    		// No row is changed when the ID belongs to another customer, yet re is still returned.
    		sqlBuilder.append("update fm_reply_email set email_c=?, smtp_id_c=? where id_c=? and customer_id_c=?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setString(1,re.getEmail());
    		statement.setLong(2, re.getSmtpSetting().getId());
    		statement.setLong(3, re.getId());
    		statement.setLong(4, getCustomerID());
    		
    		statement.executeUpdate();
    		
    		return re;
    	}catch (SQLException e) {
    		_logger.error("sql error",e);
    		return null;
		}
    	finally {
    		DBUtils.close(conn, statement, rs);
		}
    }
    
    /**
     * Lists this customer's reply addresses with their SMTP settings, joined through smtp_id_c, so
     * a reply row whose SMTP row is gone is left out. A SQLException is logged and the rows read
     * until then are returned.
     */
    public ArrayList<ReplyEmail> getReplyEmails()
    {
    	ArrayList<ReplyEmail> emails=new ArrayList<ReplyEmail>();
    	Connection conn=null;
    	PreparedStatement statement=null;
    	ResultSet rs=null;
    	try{
    		conn=getConnection();
    		StringBuilder sqlBuilder=new StringBuilder();
    		sqlBuilder.append("select re.id_c, re.email_c, re.smtp_id_c, re.default_c, ");
    		sqlBuilder.append("s.server_c, s.port_c, s.from_c, s.username_c, s.password_c, s.secure_c , s.bcc_c");
    		sqlBuilder.append(" from fm_reply_email re ");
    		sqlBuilder.append("inner join fm_smtp_t s on (s.id_c=re.smtp_id_c) ");
    		sqlBuilder.append("where re.customer_id_c=? ");
    		// default_c is 1 only for the default address, so descending order puts it first.
    		sqlBuilder.append("order by default_c desc");
    		
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1,getCustomerID());
    		rs=statement.executeQuery();
    		// Each row builds its own SMTPSettings, filled from the joined SMTP columns with the
    		// password decrypted.
    		while(rs.next())
    		{
    			ReplyEmail re=new ReplyEmail();
    			re.setId(rs.getLong("id_c"));
    			re.setEmail(rs.getString("email_c"));
    			re.setDefault(rs.getInt("default_c")==1);
    			
    			SMTPSettings setting=new SMTPSettings();
    			setting.setCustomerID(getCustomerID());
    			setting.setFrom(rs.getString("from_c"));
    			setting.setHost(rs.getString("server_c"));
    			setting.setId(rs.getLong("smtp_id_c"));
    			setting.setUsername(rs.getString("username_c"));
    			setting.setBcc(rs.getString("bcc_c"));
    			setting.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getReplyEmails"));
    			short mode=rs.getShort("secure_c");
    			if(mode==1)
                    setting.setSecure(true);
                else if(mode==2)
                    setting.setStartTLS(true);
    			setting.setPort(rs.getInt("port_c"));
    			setting.setCustomerID(getCustomerID());
    			
    			re.setSmtpSetting(setting);
    			emails.add(re);
    		}
    	}catch(SQLException e) {
    		_logger.error("sql error",e);
    		
		} finally {
			DBUtils.close(conn, statement, rs);
		}
    	return emails;
    }
    
    /**
     * Opens a connection for the overload below and closes it afterwards. Returns null only when
     * the connection cannot be obtained; the overload handles its own SQL errors.
     */
    public ArrayList<ReplyEmail> getUserReplyEmails(long userId)
    {
    	Connection conn=null;
    	try{
    		conn=getConnection();
    		return this.getUserReplyEmails(userId, conn);
    	}catch (SQLException e) {
    		_logger.error("sql error",e);
		} finally {
			DBUtils.close(conn, null, null);
		}
    	return null;
    }
    
    /**
     * Lists the reply addresses assigned to one user through fm_user_reply_email, default first,
     * on the caller's connection, which is left open. A SQLException is logged and yields the rows
     * read so far.
     */
    public ArrayList<ReplyEmail> getUserReplyEmails(long userId,Connection conn)
    {
    	ArrayList<ReplyEmail> replyEmails=new ArrayList<ReplyEmail>();
    	PreparedStatement statement=null;
    	ResultSet rs=null;
    	try{
    		StringBuilder sqlBuilder=new StringBuilder();
    		sqlBuilder.append("select re.id_c, re.email_c, re.smtp_id_c, re.default_c, ");
    		sqlBuilder.append("s.server_c, s.port_c, s.from_c, s.username_c, s.password_c, s.secure_c, s.bcc_c ");
    		sqlBuilder.append("from fm_reply_email re ");
    		sqlBuilder.append("inner join fm_smtp_t s on s.id_c=re.smtp_id_c ");
    		sqlBuilder.append("where re.customer_id_c=? ");
    		// Both the reply row and the user link must belong to this customer, so links recorded
    		// under another customer are ignored.
    		sqlBuilder.append("and re.id_c in (select reply_email_id_c from fm_user_reply_email where user_id_c=? and customer_id_c=?) ");
    		sqlBuilder.append("order by default_c desc");
    		
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1,getCustomerID());
    		statement.setLong(2, userId);
    		statement.setLong(3, getCustomerID());
    		rs=statement.executeQuery();
    		while(rs.next())
    		{
    			ReplyEmail re=new ReplyEmail();
    			re.setId(rs.getLong("id_c"));
    			re.setEmail(rs.getString("email_c"));
    			re.setDefault(rs.getInt("default_c")==1);
    			
    			SMTPSettings setting=new SMTPSettings();
    			setting.setCustomerID(getCustomerID());
    			setting.setFrom(rs.getString("from_c"));
    			setting.setHost(rs.getString("server_c"));
    			setting.setId(rs.getLong("smtp_id_c"));
    			setting.setUsername(rs.getString("username_c"));
    			setting.setPassword(decryptPassword(rs.getString("password_c"), "EmailDao.getUserReplyEmails"));
    			setting.setBcc(rs.getString("bcc_c"));
    			short mode=rs.getShort("secure_c");
    			if(mode==1)
                    setting.setSecure(true);
                else if(mode==2)
                    setting.setStartTLS(true);
    			setting.setPort(rs.getInt("port_c"));
    			setting.setCustomerID(getCustomerID());
    			
    			re.setSmtpSetting(setting);
    			replyEmails.add(re);
    		}
    	}catch(SQLException e) {
    		_logger.error("sql error",e);
    		
		} finally {
			// Only the statement and result set are closed; the connection belongs to the caller.
			DBUtils.close(null, statement, rs);
		}
    	return replyEmails;
    }
    
    /**
     * Deletes a reply address by ID. The default address is never deleted, and the method still
     * returns true then, since the count of deleted rows is not checked; false means only a logged
     * SQLException.
     */
    public boolean deleteReplyEmail(ReplyEmail email)
    {
    	Connection conn=null;
    	PreparedStatement statement=null;
    	
    	try{
    		conn=getConnection();
    		StringBuilder sqlBuilder=new StringBuilder();
    		// Rows linking users to this reply ID in fm_user_reply_email are not removed here.
    		sqlBuilder.append("delete from fm_reply_email where id_c=? and customer_id_c=? and default_c<>1");
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1, email.getId());
    		statement.setLong(2, getCustomerID());
    		statement.executeUpdate();
    	}catch(SQLException e){
    		_logger.error("sql error",e);
    		return false;
    	}finally{
    		DBUtils.close(conn, statement, null);
    	}
    	return true;
    }
   
    /**
     * Makes one reply address the customer's default by clearing the flag on every row and then
     * setting it on the given ID. Clearing first keeps at most one default; an ID not owned by
     * this customer leaves none and still returns true.
     */
    public boolean setDefaultReplyEmail(ReplyEmail replyEmail)
    {
    	Connection conn=null;
    	PreparedStatement statement=null;
    	try{
    		conn=getConnection();
    		StringBuilder sqlBuilder=new StringBuilder();
    		sqlBuilder.append("update fm_reply_email set default_c=0 where customer_id_c=?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1, getCustomerID());
    		statement.executeUpdate();
    		
    		sqlBuilder=new StringBuilder();
    		// If this update fails after the first one ran, the customer is left without a
    		// default, and the SQLException is logged with false returned.
    		sqlBuilder.append("update fm_reply_email set default_c=1 where id_c=? and customer_id_c=?");
    		statement=conn.prepareStatement(sqlBuilder.toString());
    		statement.setLong(1, replyEmail.getId());
    		statement.setLong(2, getCustomerID());
    		statement.executeUpdate();
    	}catch(SQLException e){
    		_logger.error("sql error",e);
    		return false;
    	}finally{
    		DBUtils.close(conn, statement, null);
    	}
    	return true;
    }
    
    
}
