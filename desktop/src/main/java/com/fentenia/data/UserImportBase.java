/*
 * Gathers one imported user's raw text fields, filled through the setters or by a subclass, and
 * getUser turns them into a User. getUser always assigns the end-user role, splits the post code
 * on a hyphen, and converts the timezone from hours into a minute offset. toString masks the
 * password. ImportType records where the data came from and defaults to CSV.
 */
package com.fentenia.data;

import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;

import java.io.Serializable;

public class UserImportBase implements Serializable
{
    public static enum ImportType
    {
        CSV, AD
    }
    
    public static class UserImportOption implements Serializable
    {
        /**
         * Existing users are updated unless this is turned off.
         */
        private boolean _updateExistingUsers = true;
        
        public void setUpdateExistingUsers(boolean updateExistingUsers)
        {
            _updateExistingUsers = updateExistingUsers;
        }
        
        public boolean updateExistingUsers()
        {
            return _updateExistingUsers;
        }
    }

    protected String _name;
    protected String _email;
    protected String _password;
    
    protected String _role;
    protected String _organization;
    protected String _displayName;
    protected String _phone;
    protected String _address;
    protected String _postCode;
    protected String _timezone;

    protected ImportType _type = ImportType.CSV;

    public ImportType getImportType()
    {
        return _type;
    }
    
    public void setImportType(ImportType type)
    {
        _type = type;
    }

    public void setName(String name)
    {
        _name = name;
    }
    
    public void setEmail(String email)
    {
        _email = email;
    }
    
    public void setPassword(String password)
    {
        _password = password;
    }
    
    public void setRole(String role)
    {
        _role = role;
    }
    
    public void setOrganization(String organization)
    {
        _organization = organization;
    }
    
    public void setDisplayName(String displayName)
    {
        _displayName = displayName;
    }
    
    public void setPhone(String phone)
    {
        _phone = phone;
    }
    
    public void setAddress(String address)
    {
        _address = address;
    }
    
    public void setPostCode(String postCode)
    {
        _postCode = postCode;
    }
    
    public void setTimezone(String timezone){
        _timezone = timezone;
    }

    public User getUser()
    {
        User user = new User();
        user.setName(_name);
        // An email is added only when one was given, and then as a single UserEmail.
        if(_email != null)
        {
            UserEmail email = new UserEmail();
            email.setEmail(_email);
            user.addEmail(email);
        }
        user.setPassword(_password);
        user.setDisplayName(_displayName);
        user.setPhone(_phone);
        // The role is fixed to end user; neither _role nor _organization is used when building the
        // user.
        user.setRole(User.ROLE_ENDUSER);
        if(_postCode != null && _postCode.trim().length() > 0)
        {
            // "123-4567" sets post code "123" and local code "4567"; a value with no hyphen sets
            // only the post code, and one with two or more hyphens sets neither.
            String[] txt = _postCode.split("-");
            if(txt.length == 2)
            {
                user.setPostCode(txt[0]);
                user.setPostLocalCode(txt[1]);
            }
            else if(txt.length == 1)
            {
                user.setPostCode(txt[0]);
            }
        }
        if(_address != null && _address.trim().length() >= 0)
        {
            user.setAddress(_address);
        }
        if(_timezone != null){
            try{
        		// The timezone text is in hours and may be fractional, so "5.5" gives 330 minutes
        		// and "-3" gives -180; text that does not parse leaves the time zone unset.
        		float timezoneOffset = Float.parseFloat(_timezone);
        		int timezoneOffsetMinutes = (int)(timezoneOffset*60);
        		TimeZoneData timeZoneDat = new TimeZoneData();
        		timeZoneDat.setOffset(timezoneOffsetMinutes);
        		user.setTimeZoneData(timeZoneDat);
            } catch (NumberFormatException nfe) {};
        } 
        
        return user;
    }
    
    public String toString()
    {
        // The password shows as "****" when set and as "null" when absent; the timezone is not
        // listed.
        return "name:" + _name + ", email:" + _email + ", password:" + (_password != null ? "****" : null) + ", role:" + _role + ", display name:" + _displayName + ", phone:" + _phone + ", address:" + _address + ", post code:" + _postCode;
    }
}
