/*
 * Receives inbound mail posted as a URL-encoded form and passes it on to the matching customers.
 * mailNotified parses the raw MIME body and builds a Content from the header fields with
 * createContent. It then lets MailChecker.dumpPart work on the message and content, adds the
 * threading headers and calls createTicket. createTicket reduces each recipient on two fixed mail
 * domains to a customer key and calls EmailEngine.resolveContent for each customer it finds.
 * Failures are only logged, and the reply is "200" either way.
 */
package com.fentenia.server.api;

import com.common.utils.StringUtils;
import com.fentenia.data.Customer;
import com.fentenia.server.CustomerDao;
import com.fentenia.server.mail.Content;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.server.mail.MailChecker;
import com.sun.jersey.api.representation.Form;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.DocumentException;

@Path("mail/notify/mime")
public class MailResource extends ResourceBase
{
    static Log _logger = LogFactory.getLog(MailResource.class);

    private static String[] parseEmails(String emails)
    {
        return emails.split(", ");
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String mailNotified(Form form) throws DocumentException
    {
        String mime = form.getFirst("body-mime");
        // Without body-mime there is nothing to parse, so the request is simply acknowledged and
        // no content is built.
        if (mime == null)
            return "200";

        try
        {
            // The text is re-encoded as UTF-8 bytes and parsed with a null session; any failure
            // from here up to createTicket is logged and still answered with "200".
            InputStream is = new ByteArrayInputStream(mime.getBytes("UTF-8"));
            MimeMessage message = new MimeMessage(null, is);
            Content content = createContent(form.getFirst("From"), form.getFirst("Subject"), form.getFirst("Message-Id"), form.getFirst("To"), form.getFirst("Cc"), form.getFirst("Date"));
            MailChecker.dumpPart(message, content);

            content.setInReplyTo(form.getFirst("In-Reply-To"));
            content.setReferences(form.getFirst("References"));
            createTicket(content);
        }
        catch (Exception e)
        {
            _logger.error("parsing mime", e);
        }

        return "200";
    }

    private static String retrieveNameFromEmail(String email)
    {
        int pos = email.indexOf("<");
        if (pos > 0)
        {
            String first = email.substring(0, pos);
            first = StringUtils.replaceString(first, "\"", "");
            return first.trim();
        }

        return email.trim();
    }

    private void createTicket(Content content)
    {
        try
        {
            List<String> emails = content.getRecipients();
            HashMap<String, String> map = new HashMap<String, String>(3);
            for (String email : emails)
            {
                email = email.toLowerCase();
                // Lower-casing first makes the domain tests and the letter check below
                // case-insensitive; recipients on neither domain are skipped.
                boolean isSecureKeep = email.contains("@vaultco.example");
                if (email.contains("@ticketmail.example") || isSecureKeep)
                {
                    int pos = email.indexOf("<");
                    if (pos > 0)
                    {
                        email = email.substring(pos + 1);
                    }
                    email = StringUtils.replaceString(email, ">", "");
                    email = StringUtils.replaceString(email, "\"", "");
                    email = email.trim();
                    // The domain test above guarantees an @, so pos is never -1 here and urlTail
                    // is the local part.
                    pos = email.indexOf("@");
                    String urlTail = email.substring(0, pos);
                    urlTail = urlTail.trim();
                    // drop any leading characters before the first lowercase letter
                    for (int i = 0; i < urlTail.length(); i++)
                    {
                        char c = urlTail.charAt(i);
                        if (c >= 'a' && c <= 'z')
                        {
                            // With no lowercase letter at all the key stays as it is; "2acme"
                            // becomes "acme" because the first letter sits at i = 1.
                            if (i > 0)
                                urlTail = urlTail.substring(i);
                            break;
                        }
                    }
                    // Every recipient on the first domain, and the local parts support, sales and
                    // info, share one fixed key, so they resolve to the same customer.
                    if (isSecureKeep)
                        urlTail = "idesk";
                    if (urlTail.equals("support") || urlTail.equals("sales") || urlTail.equals("info"))
                        urlTail = "idesk";
                    map.put("c",  urlTail);
                    // Keys that match no customer are skipped; each matching recipient gets its
                    // own resolveContent call with its cleaned address.
                    Customer customer = CustomerDao.getCustomer(map);
                    if (customer != null)
                        EmailEngine.resolveContent(customer.getId(), content, email);
                }
            }
        }
        catch (Exception e)
        {
            _logger.error("listener execute", e);
        }
    }

    private Content createContent(String sender, String subject, String msgID, String to, String cc, String sentDate) throws DocumentException
    {
        Content content = new Content();
        if (to != null)
        {
            content.addRecipients(parseEmails(to));
        }
        if (cc != null)
        {
            content.addRecipients(parseEmails(cc));
        }
        content.setSubject(StringUtils.escapeHtmlSpecialChars(MailChecker.processMimeEncodedText(subject)));

        String name = retrieveNameFromEmail(sender);
        content.setPersonal(name);
        int pos = sender.indexOf("<");
        if (pos > 0)
        {
            sender = sender.substring(pos + 1);
        }
        sender = StringUtils.replaceString(sender, ">", "");
        sender = StringUtils.replaceString(sender, "\"", "");
        sender = sender.trim();
        content.setEmail(sender);
        if (msgID != null && msgID.length() > 0)
        {
            content.setMessageId(msgID);
        }

        // Absent, empty or unparsable mail dates fall back to the current time, so the content
        // always carries a date.
        MailDateFormat dateFormat = new MailDateFormat();
        Date sent = null;
        if (sentDate != null && sentDate.length() > 0)
        {
            try
            {
                sent = dateFormat.parse(sentDate);
            }
            catch (ParseException e)
            {
            }
        }
        if (sent == null)
            sent = new Date();

        content.setDate(sent);
        return content;
    }
}
