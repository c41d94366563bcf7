/*
 * Serializable customer account record: id, status, edition, password policy, time zone, title and
 * logo strings, and a set of mail domains. Name and URL tail are lower-cased when set. Domains
 * live in one lower-cased string with a leading comma; setDomains and setUnFormattedDomains write
 * it, while getDomains, getUnFormattedDomains and getDomainArray read it back in different shapes.
 * HostedEdition.getEdition takes the edition code and returns the plan limits.
 */
package com.common.client.data;

import java.io.Serializable;
import java.util.Date;

public class Customer implements Serializable
{
    
    public static final long DEFAULT_ID = -1;

    public static final short STATUS_UNVALIDATED = 0;
    public static final short STATUS_NORMAL = 1;
    public static final short STATUS_SUSPENDED = 2;
    
    public static final short EDITION_FREE = 0;
    public static final short EDITION_PROFESSIONAL = 1;
    public static final short EDITION_ENTERPRISE = 2;
    public static final short EDITION_ENTERPRISE_TRIAL = 3;
    
    public static final short PASSWORD_POLICY_LOW = 0;
    public static final short PASSWORD_POLICY_MEDIUM = 1;
    public static final short PASSWORD_POLICY_HIGH = 2;
    
    /**
     * Stays DEFAULT_ID until setId is called.
     */
    private long _id = DEFAULT_ID;    
    private String _name; 
    private Date _createTime;
    private String _dataSource;
    private String _urlTail;
    private String _title;
    private String _logo;
    private String _domains;
    private int _wbListType = 1;
    private short _passwordPolicy = PASSWORD_POLICY_LOW;
    
    /**
     * Starts as the shared TimeZoneData default object itself, the same instance User starts with,
     * not a copy.
     */
    private TimeZoneData _timeZoneData = TimeZoneData.DEFAULT_TIME_ZONE_DATA;
    private short _status = STATUS_UNVALIDATED;
    
    private Date _lastLogin;
    private short _edition = EDITION_FREE;
    private boolean expired;
    
    public Customer(){
        
    }
    
    
    public long getId()
    {
        return _id;
    }
    
    public void setId(long id){
        this._id = id;
    }
    
    
    public String getName()
    {
        return _name;
    }
    public void setName(String _name)
    {
        // Stored lower-cased, so names that differ only in case end up the same; null stays null.
        if(_name != null){
            this._name = _name.toLowerCase();
        }else{
            this._name = null;
        }
    }
    public Date getCreateTime()
    {
        return _createTime;
    }
    public void setCreateTime(Date createTime)
    {
        this._createTime = createTime;
    }
    
    /**
     * Compares the id alone, so two unsaved customers both holding DEFAULT_ID count as equal;
     * hashCode is derived from the id to match.
     */
    public boolean equals(Object customer){
        if(customer instanceof Customer){
            if(this._id == ((Customer)customer).getId()){
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    
    public int hashCode(){
        // Folds the 64-bit id into 32 bits by XOR-ing its halves, the same as Long.hashCode; id 5
        // gives 5, and DEFAULT_ID -1 gives 0.
        return (int)(_id ^ (_id >>> 32));
    }
    
    public String getDataSource(){
        return _dataSource;
    }
    
    public void setDataSource(String dataSource){
        this._dataSource = dataSource;
    }
    
    /**
     * Any status other than STATUS_UNVALIDATED counts, so a suspended customer is still validated.
     */
    public boolean validated(){
        return _status != STATUS_UNVALIDATED;
    }
    
    public String getUrlTail() {
        return _urlTail;
    }
    public void setUrlTail(String urlTail) {
        if(urlTail != null){
            this._urlTail = urlTail.toLowerCase();
        }else{
            this._urlTail = null;
        }
    }
    
    public void setTimeZoneData(TimeZoneData timeZoneData){
    	this._timeZoneData = timeZoneData;
    }
    
    public TimeZoneData getTimeZoneData(){
    	return _timeZoneData;
    }
    
    public void setTitle(String title){
        this._title = title;
    }
    
    public String getTitle(){
        return _title;
    }
    
    public void setLogo(String logo){
        this._logo = logo;
    }
    
    public String getLogo(){
        return _logo;
    }
    
    
    // domains should be splitted by "," char
    public void setUnFormattedDomains(String domains){
        // Lower-cases, trims each piece, drops pieces of one character or fewer, and writes a
        // comma before and after each. E.g. " Abc.com, x ,b.org" gives ",abc.com,b.org,"; an empty
        // argument gives "," and null throws NullPointerException.
        String[] domainArray = domains.toLowerCase().split(",");
        StringBuilder buf = new StringBuilder(",");
        for(String domain : domainArray){
            domain = domain.trim();
            // A length over 1 drops the empty pieces left by doubled or trailing commas, as well
            // as single letters.
            if(domain.length() > 1){
                buf.append(domain).append(",");
            }
        }
        _domains = buf.toString();
    }
    
    public String getUnFormattedDomains(){
        // Null reads as an empty string; otherwise one leading and one trailing comma are
        // stripped, so ",abc.com,b.org," gives "abc.com,b.org".
        if(_domains == null)
            return "";
        
        String domains = _domains;
        if(domains.startsWith(",")){
            domains = domains.substring(1);
        }
        if(domains.endsWith(",")){
            domains = domains.substring(0, domains.length()-1);
        }
        return domains;
    }

    // domains should have a format like ",abc.com,acc.com,aaa.com,", with each domain begin with ","
    public void setDomains(String domains) {
        // Lower-cases and adds the leading comma if it is missing, but never adds a trailing one:
        // "Abc.com,b.org" becomes ",abc.com,b.org".
        if(domains != null){
            this._domains = domains.toLowerCase();
            if(!this._domains.startsWith(",")){
                _domains = "," + _domains;
            }
        }else{
            this._domains = null;
        }
    }
    
    public String[] getDomainArray(){
    	
    	if(_domains == null || _domains.length() == 0)
    		return new String[0];
    	
        // This strips the leading comma from the field itself, not from a local copy, so after any
        // call _domains lacks it; getDomains adds it back when reading.
        if(_domains.startsWith(",")){
            _domains = _domains.substring(1);
        }
        
        // String.split drops trailing empty strings, so "a.com,b.org," gives [a.com, b.org]; a
        // stored "," leaves "" and yields one empty element.
        String[] domains = _domains.split(",");
        for(int i=0; i < domains.length; i++){
            domains[i] = domains[i].trim();
        }
        
        return domains;
    }
    
    // the internal use returned domains string should strictly begin with ","
    public String getDomains(){
        // Null stays null; otherwise a leading comma missing from storage, as getDomainArray
        // leaves it, is added to the returned value only.
        if(_domains == null)
            return _domains;
        if(_domains.startsWith(",")){
            return _domains;
        }else{
            return "," + _domains;
        }
    }
    
    public void setWBListType(int wbListType){
        this._wbListType = wbListType;
    }
    
    public int getWBListType(){
        return _wbListType;
    }


    public short getStatus()
    {
        return _status;
    }


    public void setStatus(short status)
    {
        this._status = status;
    }


    public Date getLastLogin() {
        return _lastLogin;
    }


    public void setLastLogin(Date _lastLogin) {
        this._lastLogin = _lastLogin;
    }


    public short getEdition() {
        return _edition;
    }


    public void setEdition(short _edition) {
        this._edition = _edition;
    }

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	
	public boolean isSuspended(){
		return _status == STATUS_SUSPENDED; 
	}
	
	public short getPasswordPolicy() {
		return _passwordPolicy;
	}

	public void setPasswordPolicy(short passwordPolicy) {
		this._passwordPolicy = passwordPolicy;
	}
}
