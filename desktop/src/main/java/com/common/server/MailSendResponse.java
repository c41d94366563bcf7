/*
 * Result of a send: it starts as success with no message, and MailSender sets it to false with a
 * short key or exception text.
 */
package com.common.server;

public class MailSendResponse
{
    private boolean _succeed = true;
    private String _message = null;
    
    public void setSucceed(boolean b)
    {
        _succeed = b;
    }
    
    public boolean isSucceed()
    {
        return _succeed;
    }
    
    public void setMessage(String message)
    {
        _message = message;
    }
    
    public String getMessage()
    {
        return _message;
    }
}
