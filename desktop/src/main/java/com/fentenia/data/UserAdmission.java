/*
 * Holds the self-registration setting and two lists of WBData entries, one white list and one
 * black list. Each WBData keeps an id (-1 until set), a value, and a type code that defaults to
 * white. A WBData's own type and the list it is placed in are set separately, and nothing here
 * keeps them in agreement.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

public class UserAdmission implements Serializable
{
    public static class WBData implements Serializable
    {
        public static final int TYPE_WHITE = 0;
        public static final int TYPE_BLACK = 1;
        
        private long _id = -1;
        private String _value;
        private int _type = TYPE_WHITE;
        
        public void setId(long id)
        {
            _id = id;
        }
        
        public long getId()
        {
            return _id;
        }
        
        public void setValue(String value)
        {
            // Values are lowercased on the way in, so "ABC" is stored as "abc" and mixed-case
            // input always ends up in one form; null stays null.
            if(value != null)
                _value = value.toLowerCase();
            else
                _value = null;
        }
        
        public String getValue()
        {
            return _value;
        }
        
        public void setType(int type)
        {
            _type = type;
        }
        
        public int getType()
        {
            return _type;
        }
    }
    
    private boolean _enableRegister;
    
    private List<WBData> _whiteList;
    private List<WBData> _blackList;
    
    public void setWhiteList(List<WBData> whiteList)
    {
        _whiteList = whiteList;
    }
    
    public void setBlackList(List<WBData> blackList)
    {
        _blackList = blackList;
    }
    
    public List<WBData> getWhiteList()
    {
        return _whiteList;
    }
    
    public List<WBData> getBlackList()
    {
        return _blackList;
    }
    
    public void setEnableRegister(boolean enableReigster)
    {
        _enableRegister = enableReigster;
    }
    
    public boolean enableRegister()
    {
        return _enableRegister;
    }
}
