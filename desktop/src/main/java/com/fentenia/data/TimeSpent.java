/*
 * Records one time entry: an amount, an OPERATOR_ code saying whether it sets, adds to or
 * subtracts from a total, a reason, an optional linked comment id (-1 when none) and a date.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

public class TimeSpent implements Serializable
{
    public static final int OPERATOR_ASSIGN = 0;
    public static final int OPERATOR_ADD = 1;
    public static final int OPERATOR_SUBTRACT = 2;
    /**
     * setOperator accepts any int; only 0–2 have constants.
     */
    private int _operator = OPERATOR_ASSIGN;
    private int _time = 0;
    private String _reason;
    private long _commentId = -1;
    private Date _date;
    
    public void setTime(int time)
    {
        _time = time;
    }
    
    public int getTime()
    {
        return _time;
    }
    
    public void setReason(String reason)
    {
        _reason = reason;
    }
    
    public String getReason()
    {
        return _reason;
    }
    
    public void setCommentId(long commentId)
    {
        _commentId = commentId;
    }
    
    public long getCommentId()
    {
        return _commentId;
    }
    
    public void setOperator(int operator)
    {
        _operator = operator;
    }
    
    public int getOperator()
    {
        return _operator;
    }
    
    public void setDate(Date date)
    {
        _date = date;
    }
    
    public Date getDate()
    {
        return _date;
    }
}
