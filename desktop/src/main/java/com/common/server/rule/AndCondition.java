/*
 * True only when every child condition is true; evaluation stops at the first false, and an empty
 * list gives true.
 */
package com.common.server.rule;

public class AndCondition implements Condition
{
    private Condition[] _conditions;
    public AndCondition(Condition... c)
    {
        _conditions = c;
    }
    
    public boolean isTrue()
    {
        for(Condition c : _conditions)
        {
            if(!c.isTrue())
                return false;
        }
        return true;
    }
}
