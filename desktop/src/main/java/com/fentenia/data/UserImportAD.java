/*
 * Builds an imported user from directory attributes that are fed one at a time to addValue, which
 * maps each known attribute onto the shared import fields. The nested option class carries the
 * settings for connecting to the directory server. The constructor marks the import type as AD.
 */
package com.fentenia.data;

import java.io.Serializable;

public class UserImportAD extends UserImportBase
{
    public static class UserImportAdOption extends UserImportOption implements Serializable
    {
        private String _server;
        private String _userName;
        private String _domain;
        private String _password;
        
        public void setServer(String server)
        {
            _server = server;
        }
        
        public String getServer()
        {
            return _server;
        }
        
        public void setUserName(String adminName)
        {
            _userName = adminName;
        }
        
        public String getUserName()
        {
            return _userName;
        }
        
        public void setDomain(String domain)
        {
            _domain = domain;
        }
        
        public String getDomain()
        {
            return _domain;
        }
        
        public void setPassword(String password)
        {
            _password = password;
        }
        
        public String getPassword()
        {
            return _password;
        }
    }
    
    /**
     * addValue handles every name listed here except "name" and "department".
     */
    public static final String[] REQUIRED_ATTRIBUTES = new String[] 
    {
        "name", "sAMAccountName", "sn", "givenName", "mail", // email
        "telephoneNumber", "homePhone", "mobile", "otherTelephone", "otherHomePhone", "otherMobile", // phone
        "department", // organization
    };
    
    public UserImportAD()
    {
        super();
        _type = ImportType.AD;
    }
    
    public void addValue(String attributeName, String attributeValue)
    {
        // Works from the display name built so far, so the order of calls matters: sn "Lee" then
        // givenName "Ann" gives "Lee Ann", while the reverse order gives " AnnLee".
        String displayName = _displayName == null ? "" : _displayName;
        if("sAMAccountName".equals(attributeName))
        {
            setName(attributeValue);
            // The account name also becomes the initial password.
            setPassword(attributeValue);
        }
        else if("sn".equals(attributeName))
        {
            displayName += "" + attributeValue; // last name is added without a leading space
        }
        else if("givenName".equals(attributeName))
        {
            displayName += " " + attributeValue;
        }
        else if("mail".equals(attributeName))
        {
            setEmail(attributeValue);
        }
        else if("telephoneNumber".equals(attributeName) || "homePhone".equals(attributeName) || "mobile".equals(attributeName) ||
                "otherTelephone".equals(attributeName) || "otherHomePhone".equals(attributeName) || "otherMobile".equals(attributeName))
        {
            // Every phone attribute is appended with a comma separator, so "1" then "2" gives "1,
            // 2".
            if(_phone == null)
                _phone = attributeValue;
            else
                _phone += ", " + attributeValue;
        }
        
        // Runs for every attribute, even unknown ones, and writes back the same text in that case;
        // because a null start is turned into "", the display name is non-null after any call.
        setDisplayName(displayName);
    }
}
