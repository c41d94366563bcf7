/*
 * Serializable user account record with role, contact details, email addresses, time zone, session
 * and password-expiry state. XStream annotations set the XML element names for some fields and
 * leave out others, such as the password, emails and customer fields. Emails are held in a lazily
 * created list of UserEmail from which getPrimaryEmail picks one. Time zone data starts as the
 * shared default and is copied before its first change. Users order by name, which setName
 * lower-cases.
 */
package com.common.client.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Serializable, Comparable
{
	public static final int ROLE_ROOT = 0;

	public static final int ROLE_ADMIN = 1;

	public static final int ROLE_TECHNICIAN = 2;
	
	public static final int ROLE_ENDUSER = 3;
	
	public static final int MARK_AS_NORMAL = 0;
	
	public static final int MARK_AS_SPAM = 1;

	@XStreamAlias("id")
	private long _id = -1;

	@XStreamAlias("name")
	private String _name;

	@XStreamOmitField
	private String _password;

	@XStreamOmitField
	private List<UserEmail> emails;
	
	@XStreamAlias("role")
	private int _role = ROLE_TECHNICIAN;

	@XStreamOmitField
	private long _customerId;
    
	@XStreamOmitField
	private String _customerName;

	@XStreamAlias("display-name")
	private String _displayName;

	@XStreamAlias("phone")
	private String _phone;
	
	@XStreamAlias("address")
	private String _address;
	
	@XStreamAlias("postcode")
	private String _postCode;
	
	@XStreamAlias("local-postcode")
	private String _postLocalCode;
	
	@XStreamAlias("validated")
	private boolean _validated = false;
	
    @XStreamOmitField
    private int _sessionTimeout;
    
    @XStreamOmitField
    private TimeZoneData _timeZoneData = TimeZoneData.DEFAULT_TIME_ZONE_DATA;
    
    @XStreamOmitField
    private int _mark = MARK_AS_NORMAL;

    @XStreamAlias("suspended")
    private boolean _suspended;
    
    @XStreamAlias("last-login")
    private Date lastLogin;
    
    @XStreamAlias("password-expiry-time")
    private long passwordExpireTime = -1;
    
    @XStreamAlias("password-expired")
    private boolean passwordExpired;
    
	/**
	 * Has no XStream annotation, so XStream writes this field under its own field name.
	 */
	private String _language = null;
	
    public User()
    {
    }

    public void setPhone(String phone)
    {
    	this._phone = phone;
    }
    
	public String getPhone()
	{
	    // A null phone reads as an empty string, unlike the other contact getters, which return
	    // the stored value as is.
	    if (_phone == null) 
	        return "";
	    
	    return this._phone;
	}
	
	public void setAddress(String address){
	    this._address = address;
	}
	
	public String getAddress(){
	    return this._address;
	}

	public void setPostCode(String postCode){
	    this._postCode = postCode;
	}
	
	public String getPostCode(){
	    return this._postCode;
	}
	
	public void setPostLocalCode(String postLocalCode){
	    this._postLocalCode = postLocalCode;
	}	
	
	public String getPostLocalCode(){
	    return this._postLocalCode;
	}

	
	public void setDisplayName(String displayName)
	{
		this._displayName = displayName;
	}

	public String getDisplayName()
	{
		return this._displayName;
	}
	
	public void setId(long _id)
	{
		this._id = _id;
	}

	public long getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String _name)
	{
	    // Lower-cased so that compareTo, which compares names directly, orders users regardless of
	    // the case they were entered in.
	    if(_name != null){
	        this._name = _name.toLowerCase();
	    }else{
	        this._name = null;
	    }
	}

	public String getPassword()
	{
		return _password;
	}
	
	public void addEmail(UserEmail email){
		// Null is ignored and the list is created on first use; duplicates are not checked.
		if(email == null){
			return;
		}
		
		if(this.emails == null){
			this.emails = new ArrayList<UserEmail>();
		}
		
		this.emails.add(email);
	}

	public void setEmails(List<UserEmail> emails){
		// Keeps the given list itself, so a later addEmail appends to the caller's list; null
		// clears the emails.
		this.emails = emails;
	}

	public List<UserEmail> getEmails() {
		return emails;
	}

	public UserEmail getEmail(String email){
		
		// No list, an empty list, or a null or blank query gives null.
		if(emails == null || emails.size() == 0){
			return null;
		}
		
		if(email == null || email.trim().length() == 0){
			return null;
		}
		
		// Case-sensitive exact match on the address; the first match wins.
		for(UserEmail userEmail : emails){
			if(userEmail.getEmail().equals(email)){
				return userEmail;
			}
		}
		
		return null;
	}
	
	public void setLanguage(String lang){
		_language=lang;
	}
	
	public String getLanguage(){
		return _language;
	}
	
	public String getPrimaryEmailAccount(){
		
		// Empty string, not null, when the user has no emails.
		UserEmail e = getPrimaryEmail();
		if (e != null){
			return e.getEmail();	
		}

		return "";
	}
	
	public UserEmail getPrimaryEmail(){
		
		if(emails == null || emails.size() == 0){
			return null;
		}
		
		// A lone email is returned even if it is not flagged primary; with several, the first
		// flagged one wins, otherwise the first entry. E.g. [a, b(primary)] gives b and [a, b]
		// gives a.
		if(emails.size() == 1){
			return emails.get(0);
		}
		
		for(UserEmail email : emails){
			if(email.isPrimary()){
				return email;
			}
		}
		
		return emails.get(0);
	}

	public void setPassword(String _password)
	{
		this._password = _password;
	}

	public int getRole()
	{
		return _role;
	}

	public void setRole(int _role)
	{
		this._role = _role;
	}

	public long getCustomerID()
	{
		return _customerId;
	}

	public void setCustomerID(long customerId)
	{
		this._customerId = customerId;
	}

    public String getCustomerName()
    {
        return _customerName;
    }

    public void setCustomerName(String customerName)
    {
        this._customerName = customerName;
    }
    
	public String toString()
	{
		return _name;
	}
	
	public void setValidated(boolean validated){
		this._validated = validated;
	}
	
	public boolean isValidated(){
		return this._validated;
	}

	public boolean getValidated(){
        // Same value as isValidated.
        return this._validated;
    }
	
	public boolean isEndUser(){
        return getRole() == ROLE_ENDUSER;
    }
	
    public int getSessionTimeout()
    {
        return _sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout)
    {
        this._sessionTimeout = sessionTimeout;
    }
    
    public void setTimeZoneData(TimeZoneData timeZoneData){
        // Stores the reference as given; copySharedTimeZoneData guards only the one default
        // instance, so an object passed here stays shared with whoever else holds it.
        this._timeZoneData = timeZoneData;
    }

    public String getTimezoneID(){
        // Null when no time zone object is held.
        if(_timeZoneData != null){
            return _timeZoneData.getId();
        }else{
            return null;
        }
    }
    
    /**
     * An empty id is stored as null. A TimeZoneData is created when none exists, and the shared
     * default is copied before the change so other users keep it unaltered.
     */
    public void setTimezoneID(String id){
        if(_timeZoneData == null){
            _timeZoneData = new TimeZoneData();
        }
        copySharedTimeZoneData();
        if(id != null && id.length() == 0 ) id = null;
        _timeZoneData.setId(id);
    }
    
    public int getTimezoneOffset(){
        // Needs a time zone object: after setTimeZoneData(null) this throws NullPointerException,
        // whereas the setters recreate one.
        return _timeZoneData.getOffset();
    }
    
    public void setTimezoneOffset(int offset){
        if(_timeZoneData == null){
            _timeZoneData = new TimeZoneData();
        }
        // Copy first, so the offset change lands on this user's own object and not on the default
        // shared with Customer.
        copySharedTimeZoneData();
        _timeZoneData.setOffset(offset);
    }
    
    private void copySharedTimeZoneData(){
        // Identity check, not equals: only the exact shared default instance is replaced, by a
        // fresh object with its id and offset; the JSON string is not carried over.
        if(_timeZoneData == TimeZoneData.DEFAULT_TIME_ZONE_DATA){
            TimeZoneData copy = new TimeZoneData();
            copy.setId(_timeZoneData.getId());
            copy.setOffset(_timeZoneData.getOffset());
            _timeZoneData = copy;
        }
    }
    
    public TimeZoneData getTimeZoneData(){
        return this._timeZoneData;
    }
    
    public void setMark(int mark){
        this._mark = mark;
    }
    
    public int getMark(){
        return this._mark;
    }
    
    public boolean isSpam(){
    	return this._mark == MARK_AS_SPAM;
    }
    
    public void setEmails(String emailStr){
    	// Null or blank input leaves the current list untouched; otherwise the list is replaced.
    	if(emailStr != null && emailStr.trim().length() > 0){
    		String[] mails = emailStr.split(";");
    		List<UserEmail> userMails = new ArrayList<UserEmail>();
    		for(String mail : mails){
    			UserEmail userEmail = new UserEmail();
    			userEmail.setEmail(mail);
    			userMails.add(userEmail);
    		}
    		
    		this.setEmails(userMails);
    	}
    }

    public boolean isSuspended() {
        return _suspended;
    }

    public void setSuspended(boolean suspended) {
        this._suspended = suspended;
    }

    public Date getLastLogin()
    {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin)
    {
        this.lastLogin = lastLogin;
    }

    public long getPasswordExpireTime() {
		return passwordExpireTime;
	}

	public void setPasswordExpireTime(long passwordExpireTime) {
		this.passwordExpireTime = passwordExpireTime;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}

	public int compareTo(Object o){
        // A null argument returns 1, so null sorts before any user.
        if(o == null){
            return 1;
        }
        
        // A non-User argument throws ClassCastException, and a null _name on this user throws
        // NullPointerException.
        return _name.compareTo(((User)o)._name);
    }
}
