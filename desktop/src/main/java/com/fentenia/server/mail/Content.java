package com.fentenia.server.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimePart;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Object for Email content.
 *
 */
public class Content {
    
    private String _messageId; // from email
    private String _rawMessageId;
    
    /**
     * Text is never replaced: setText appends each new part after an HTML rule separator, so
     * calling it twice joins both parts.
     */
    private String _text;
    private String _email;
    private String _personal;
    private String _subject;
    private Date _date;
    
    private List<MimePart> _attaches;
    private List<MimePart> _embeddedImages;
    
    private ArrayList<String> _recipients = new ArrayList<String>();
    
    private String inReplyTo;
    private String references;
    
    /**
	 * @return the text
	 */
	public String getText() {
		return _text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		// append text
	    if (_text != null)
	        _text = _text + "<p><br><hr><p><br>" + text;
	    else
	        _text = text;
	}
	
	
	/**
	 * @return the attaches
	 */
	public List<MimePart> getAttaches() {
		return _attaches;
	}

	/**
	 * @param attaches the attaches to set
	 */
	public void setAttaches(List<MimePart> attaches) {
		_attaches = attaches;
	}
	
	public void addAttach(MimePart attach) {
	    // Both part lists stay null until the first add or set.
	    if (_attaches == null)
	        _attaches = new ArrayList<MimePart>();
		_attaches.add(attach);
	}


	/**
	 * @return the embeddedImages
	 */
	public List<MimePart> getEmbeddedImages() {
		return _embeddedImages;
	}

	/**
	 * @param embeddedImages the embeddedImages to set
	 */
	public void setEmbeddedImages(List<MimePart> embeddedImages) {
		_embeddedImages = embeddedImages;
	}
	
	/**
	 * @param embeddedImage the embedded image to add
	 */
	public void addEmbeddedImage(MimePart embeddedImage) {
	    if (_embeddedImages == null)
	        _embeddedImages = new ArrayList<MimePart>();
	    
	    _embeddedImages.add(embeddedImage);
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(String subject) {
		_subject = subject;
	}

	public String getSubject() {
		return _subject;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setEmail(String address) {
		_email = address;
	}

	/**
	 * @return the address
	 */
	public String getEmail() {
		return _email;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		_date = date;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return _date;
	}

	/**
	 * @param personal
	 *            the personal to set
	 */
	public void setPersonal(String personal) {
		_personal = personal;
	}

	/**
	 * @return the personal
	 */
	public String getPersonal() {
		return _personal;
	}

	/**
	 * @return the recipients
	 */
	public ArrayList<String> getRecipients() {
		// The live list is returned, so callers' changes affect this object.
		return _recipients;
	}

	/**
	 * @param recipients
	 *            the recipients to set
	 */
	public void setRecipients(Address[] recipients) {
		// This adds to the current list rather than replacing it, and skips the duplicate check
		// that addRecipient does. A null array is ignored.
		if (recipients != null) {
			for (Address address : recipients) {
				if (address instanceof InternetAddress)
					_recipients.add(((InternetAddress)address).getAddress());
				else {
					String str = address.toString().trim();
					int pos = str.indexOf("<");
					if (pos > 0) {
						int pos2 = str.indexOf(">", pos + 1);
						if (pos2 > 0)
							str = str.substring(pos + 1, pos2).trim();
					}
					_recipients.add(str);
				}
			}
		}
	}

	/**
	 * @param emails
	 *            the recipients to add
	 */
	public void addRecipients(String[] emails) {
		for (String e : emails)
			addRecipient(e);
	}

	/**
	 * @param email
	 *            the recipient to add
	 */
	public void addRecipient(String email) {
		for (String r : _recipients) {
			// Duplicates are matched by exact, case-sensitive string equality.
			if (r.equals(email))
				return;
		}
		
		_recipients.add(email);
	}
	
	public String getMessageId() {
		return _messageId;
	}

	/**
	 * Calling setRawMessageId alone does not update the hashed id, so the two can drift apart.
	 */
	public void setMessageId(String messageId) {
		// The raw id is stored first and kept unchanged. The id returned by getMessageId is its
		// MD5 hex digest, always 32 lowercase hex characters.
		setRawMessageId(messageId);
		
	    _messageId = DigestUtils.md5Hex(messageId); //Converts raw message id into an md5 hash.
	}

	/**
	 * @return the inReplyTo
	 */
	public String getInReplyTo() {
		return inReplyTo;
	}

	/**
	 * @param inReplyTo the inReplyTo to set
	 */
	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	/**
	 * @return the references
	 */
	public String getReferences() {
		return references;
	}

	/**
	 * @param references the references to set
	 */
	public void setReferences(String references) {
		this.references = references;
	}


	/**
	 * @return the raw message id
	 */
	public String getRawMessageId() {
		return _rawMessageId;
	}


	/**
	 * @param rawMessageId the raw message id to set
	 */
	public void setRawMessageId(String rawMessageId) {
		_rawMessageId = rawMessageId;
	}

}
