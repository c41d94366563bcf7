/*
 * Inverts the wrapped condition, evaluating it on each call.
 */
package com.common.server.rule;

public class NotCondition  implements Condition
{
    private Condition _condition;
    
    public NotCondition(Condition condition)
    {
        _condition = condition;
    }
    
    @Override
    public boolean isTrue()
    {
        return !_condition.isTrue();
    }
}
