/*
 * Sends one email per call through JavaMail, using the SMTP settings given at construction. The
 * shorter sendMail overloads fill in defaults and all end in the eight-argument version. That
 * version validates recipients, applies hosted-edition limits, may swap in the hosted relay
 * account, builds session properties and an authenticator, and assembles the message with a
 * ticket-based Message-ID, optional BCC and attachments before sending. No exception escapes: each
 * failure is logged and mapped onto a MailSendResponse.
 */
package com.common.server;

import com.common.client.data.SMTPSettings;
import com.fentenia.data.Ticket;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.SerializationUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class MailSender {
	static Log _logger = LogFactory.getLog(MailSender.class);
    /**
     * Applies only in the hosted edition and counts non-blank To and CC entries; BCC addresses
     * from the settings are not counted.
     */
    public static final int MAX_RECIPIENT_COUNT = 20;
    
    private static final String MAIL_HOST = "mail.smtp.host";
    private static final String MAIL_PORT = "mail.smtp.port";
    private static final String MAIL_AUTH = "mail.smtp.auth";   
    
    private static final String MAIL_SOCKET_FACTORY = "mail.smtp.socketFactory.class";
    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    /**
     * Custom header whose value is the internal flag, written as "true" or "false".
     */
    public static final String HEAD_INTERNAL = "ihelpdesk.internal";     
    
    private SMTPSettings _setting;
    
    public MailSender(SMTPSettings settings)
    {
        _setting = settings;        
    }    

    /**
     * Plain-text form with no CC or attachments. Like every shorter overload, it marks the message
     * internal.
     */
    public MailSendResponse sendMail(String[] to, String subject, String body, Ticket ticket)
    {
        return sendMail(to, subject, body, "text/plain", ticket);
    }
    
    public MailSendResponse sendMail(String[] to, String subject, String body, String mimeType, Ticket ticket)
    {
        return sendMail(to, null, subject, body, mimeType, null, ticket);
    }
    
    public MailSendResponse sendMail(String[] to, String[] cc, String subject, String body, String mimeType, List<Attachment> attachments, Ticket ticket)
    {
        return sendMail(to, cc, subject, body, mimeType, attachments, true, ticket);
    }

    /**
     * Manual test entry: sends one plain-text message over SSL with STARTTLS also set and no
     * ticket, so the Message-ID takes the new_ form.
     */
    public static void main(String[] args)
	{
		SMTPSettings smtp = new SMTPSettings();
		smtp.setHost("smtp.mailgun.org");
		smtp.setPort(SMTPSettings.DEFAULT_SSL_PORT);
		smtp.setSecure(true);
		smtp.setStartTLS(true);
		smtp.setFrom("sender@mail.example");
		smtp.setPassword("=====");
		smtp.setUsername("postmaster@mail.example");

		MailSender mailer = new MailSender(smtp);
		mailer.sendMail(new String[]{"test1@test.example"}, "test 1", "Here's a test", null);
	}

    /**
     * Counts non-null, non-blank entries across both arrays; to {"a@x", " ", null} with cc {"b@y"}
     * gives 2. The count is taken before parsing, so unparsable addresses still count here.
     */
    private static int getRecipientCount(String[] to, String[] cc)
	{
		int count = 0;
		if (to != null)
		{
			for (String email: to)
			{
				if (email != null && email.trim().length() > 0)
				{
					count ++;
				}
			}
		}
		if (cc != null)
		{
			for (String email: cc)
			{
				if (email != null && email.trim().length() > 0)
				{
					count ++;
				}
			}
		}
		return count;
	}

    /**
     * Never throws; all failures are reported through the returned response. The hosted-edition
     * branch may switch this sender, for this and all later sends, to a copy of _setting that uses
     * the hosted relay; the caller's settings object is not changed.
     */
    public MailSendResponse sendMail(String[] to, String[] cc, String subject, String body, String mimeType, List<Attachment> attachments, boolean internal, Ticket ticket)
    {
        MailSendResponse response = new MailSendResponse();
        Message message = null;
        try
        {
        	// A null body is sent as empty content.
        	if (body == null) {
        		body = "";
        	}

            int recipientCount = getRecipientCount(to, cc);
            // Zero non-blank recipients returns at once, before any configuration is read.
            if( recipientCount == 0 ) {
                response.setSucceed(false);
                response.setMessage("no_recipients");
                return response;
            }
            
            // When no servlet config is present, all hosted-edition rules are skipped.
            if( (CommonServlet.getConfig()!=null) && CommonServlet.getConfig().isHostedEdition() ) {
                if (recipientCount > MAX_RECIPIENT_COUNT )
                {
                    response.setSucceed(false);
                    response.setMessage("too_many_recipients");
                    return response;
                }
                
                String from = _setting.getFrom();
                if ( from == null || from.trim().length() == 0 )
                {
                    response.setSucceed(false);
                    response.setMessage("no_from");
                    return response;
                }
                
                String host = _setting.getHost();
                String ourEmailHost = CommonServlet.getConfig().getHostedEmailServer();
                // The relay switch happens only when the configured host equals the hosted mail
                // server name, ignoring case.
                if( ourEmailHost.equalsIgnoreCase(host) ){
                    String mailUsername = _setting.getUsername();
                    
                    // the "FROM" email address must be the same as mail username
                    if( !mailUsername.equalsIgnoreCase(from) ) {
                        _logger.info("Not allowed to use account:"+mailUsername+". From is "+from);
                        response.setSucceed(false);
                        response.setMessage("mail_user_equals_from");
                        return response;
                    }
                    
                    // switch to the hosted relay account of WEB-INF/conf/relay.properties, on a copy: the
                    // caller's settings keep their own account
                    Properties relay = new Properties();
                    // The relay file is read from the server base path on every qualifying send;
                    // if it is missing, the outer catch returns a failure response.
                    try (Reader in = new FileReader(CommonServlet.getConfig().getServerBasePath() + "WEB-INF/conf/relay.properties")) {
                        relay.load(in);
                    }
                    // Cloned through serialization before any setter runs, so the caller's object
                    // keeps its own host and account. From is not changed, so the relay still
                    // sends as the customer's address.
                    _setting = (SMTPSettings) SerializationUtils.clone(_setting);
                    _setting.setHost(relay.getProperty("host"));
                    _setting.setPort(SMTPSettings.DEFAULT_SSL_PORT);
                    _setting.setSecure(true);
					_setting.setStartTLS(true);
                    _setting.setPassword(relay.getProperty("password"));
                    _setting.setUsername(relay.getProperty("username"));
                }
            }

            MyAuthenticator myauth = null;
            Properties props = new Properties();
            // Session properties come from the current settings, which may be the relay copy;
            // mail.user carries the From address.
            String fromAddress = _setting.getFrom();
            props.put(MAIL_HOST, _setting.getHost());
            props.put(MAIL_PORT, _setting.getPort());
            props.put("mail.user", fromAddress);
            
            // If the username has been provided, use authentication.
            if (_setting.getUsername() != null && _setting.getUsername().length() != 0) {
                props.put(MAIL_AUTH, "true");
                myauth = new MyAuthenticator(_setting.getUsername(), _setting.getPassword());
            }

			// Secure takes precedence: when both flags are set, as in the relay copy, only the SSL
			// socket factory is configured and STARTTLS is not enabled.
			if (_setting.isSecure())
            {
                props.setProperty(MAIL_SOCKET_FACTORY, SSL_FACTORY);
            }else if (_setting.isStartTLS() )
            {
                props.setProperty("mail.smtp.starttls.enable", "true");
            }
            
            // Create a new session to talk to the mail server.
            Session session = Session.getInstance(props, myauth); 
            // JavaMail calls updateMessageID when it saves changes before sending, so this
            // override sets the Message-ID. Every mail for the same ticket gets the same
            // ticket_<customer>_<ticket> ID; any other mail gets new_ plus a fresh Dao ID.
            message = new MimeMessage(session) {
                protected void updateMessageID() throws MessagingException 
                {
                	if( ticket != null ) {
                		setHeader("Message-ID", "<ticket_"+ticket.getCustomerID()+"_"+ticket.getID()+"@support.example>");
                	} else {
                		setHeader("Message-ID", "<new_"+Dao.nextID()+"@support.example>");
                	}
                }
            };

            // Set the recipient lists
            if (to != null) {
                // convertAddresses drops entries it can't parse, so the TO list may be shorter
                // than the to array.
                message.setRecipients(Message.RecipientType.TO, convertAddresses(to));
            }
            
            if (cc != null)  {
                message.setRecipients(Message.RecipientType.CC, convertAddresses(cc));
            }
            
            // The BCC setting is a comma-separated list, used only when an @ appears after its
            // first character.
            String bcc = _setting.getBcc();
            if ( bcc != null && bcc.indexOf("@")>0 )
            {
                String[] b = bcc.split(",");
                message.setRecipients(Message.RecipientType.BCC, convertAddresses(b));
            }

            // Checked again after parsing, because every given address may have been dropped. A
            // message whose only recipients are BCC addresses from the settings still passes.
            if (message.getAllRecipients() == null || message.getAllRecipients().length == 0) {
                _logger.debug("no recipients. no email was sent");
                response.setSucceed(false);
                response.setMessage("no_recipients");
                return response;
            }

            message.addHeader(HEAD_INTERNAL, String.valueOf(internal));
            // From always comes from the settings, never from the relay file.
            message.setFrom(new InternetAddress(_setting.getFrom()));
            message.setSubject(subject);
            message.setSentDate(new Date());
            
            // With attachments, the body becomes the first part of a multipart message and each
            // file follows as its own part. Without them, the body is set directly with its MIME
            // type.
            if ( attachments != null && !attachments.isEmpty() )
            {
                Multipart multiPart = new MimeMultipart();
                MimeBodyPart messagePart = new MimeBodyPart();
                messagePart.setContent(body, mimeType);
                multiPart.addBodyPart(messagePart);
                for(Attachment attachment: attachments)
                {
                    MimeBodyPart attachPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(attachment.getFile());
                    attachPart.setDataHandler(new DataHandler(source));
                    // encodeText encodes a non-ASCII attachment name so it can be carried in the
                    // MIME header.
                    attachPart.setFileName(MimeUtility.encodeText(attachment.getName()));
                    multiPart.addBodyPart(attachPart);
                }                
                message.setContent(multiPart);
            }
            else
            {
                message.setContent(body, mimeType);
            }
            
            // Sends to every collected recipient, BCC included, using the session's properties and
            // authenticator.
            Transport.send(message, message.getAllRecipients());    		
        } 
        catch(SendFailedException sendex)
        {
            // invalid addresses or addresses rejected by the SMTP server
            _logger.warn("Email Send error:"+sendex.getMessage());
            response.setSucceed(false);
            response.setMessage(sendex.getMessage());
            return response;
        }
        catch(AuthenticationFailedException ae)
        {
            // SendFailedException and AuthenticationFailedException are subclasses of
            // MessagingException, so they have to be caught before the general MessagingException
            // branch. This log line reports the From address as the user, not the SMTP username.
            _logger.error("Failed to authenticate to the smtp server: "+_setting.getHost()+"; port: "+_setting.getPort()+"; user:"+_setting.getFrom());
            response.setSucceed(false);
            response.setMessage(ae.getMessage());
            return response;
        }
        catch(MessagingException me)
        {
            // Connection and host-name failures arrive wrapped as the next exception, and their
            // own message becomes the response text.
            Exception ex = me.getNextException();
            if (ex instanceof ConnectException)
            {
                _logger.warn("Failed to send mail. Couldn't connect to host: "+_setting.getHost()+"; port: "+_setting.getPort());
                response.setSucceed(false);
                response.setMessage(ex.getMessage());
                return response;
            }
            else if (ex instanceof UnknownHostException)
            {
                _logger.warn("SMTP server name is unknown: "+_setting.getHost());
                response.setSucceed(false);
                response.setMessage(ex.getMessage());
                return response;
            }
            else
            {
                _logger.error("messaging error", me);	            
                response.setSucceed(false);
                response.setMessage(me.getMessage());
                return response;
            }
        }
        catch(Exception mailEx)
        {
            // Any other exception, such as a failure reading the relay file or a runtime error, is
            // logged and reported the same way.
            _logger.error("error", mailEx);
            response.setSucceed(false);
            response.setMessage(mailEx.getMessage());
            return response;
        }

    	// We're done. Return response object
        if (message != null)
        {
        	// This is only logging; a failure to list the recipients leaves the successful
        	// response unchanged.
        	try {
        		_logger.info("===Mail sent to: " + Arrays.toString(message.getAllRecipients()) + "; Subject:" + subject);
        	} catch (MessagingException me) {
        		
        	}
        }
        
        return response;
    }

    /**
     * Returns null only for null input. Otherwise null and unparsable entries are skipped, and the
     * unparsable ones are logged, so the array can be empty.
     */
    private static Address[] convertAddresses(String[] addresses)
    {
        if (addresses == null) return null;
        
        ArrayList<Address> ret = new ArrayList<Address>();
        for (int i = 0; i < addresses.length; i++)
        {
            try { 
                if( addresses[i] != null ) {
                    ret.add(new InternetAddress(addresses[i]));
                }
            } catch (AddressException e) {
                _logger.error("Address error:"+addresses[i]);
            }
        }
        return ret.toArray(new Address[ret.size()]);
    }
    
    /**
     * Gives the session the same username and password on every authentication request.
     */
    class MyAuthenticator extends Authenticator {
        private String username;
        private String password;
        public MyAuthenticator(String user, String password) {
            this.username = user;
            this.password = password;
        }
        
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }
    
    /**
     * A file to attach, plus the name shown to the recipient, which can differ from the file's own
     * name.
     */
    public static class Attachment
    {
        private File file;
        private String name;
        
        public File getFile()
        {
            return file;
        }
        
        public void setFile(File file)
        {
            this.file = file;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
    }
}
