/*
 * Compares two dates with the ComparisionCondition operator codes; any other code gives false.
 */
package com.common.server.rule;

import java.util.Date;

public class DateCondition extends ComparisionCondition<Date>
{
    public DateCondition(Date orignal, Date target, int operator) 
    {
        super(orignal, target, operator);
    }

    public boolean isTrue()
    {
        switch(_operator)
        {
            case GE:
                // Example: original Jan 2, target Jan 1; compareTo is positive, so GE and GT are
                // true.
                return _original.compareTo(_target) >= 0;
            case GT: 
                return _original.compareTo(_target) > 0;
            case LE: 
                return _original.compareTo(_target) <= 0;
            case LT:
                return _original.compareTo(_target) < 0;
            case EQ: 
                // Equality uses equals, which for Date means the same millisecond.
                return _original.equals(_target);
            default:
                return false;
        }
    }

}
