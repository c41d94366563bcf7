/*
 * Pairs a condition with an action.
 */
package com.common.server.rule;

import java.io.Serializable;

public  class Rule implements Serializable
{
    private Condition _condition;
    private Action _action;
    
    public Rule(Condition condition, Action action)
    {
        _condition = condition;
        _action = action;
    }
    
    public void execute()
    {
        // The condition is re-evaluated on every call, so repeated calls may perform the action
        // several times.
        if(_condition.isTrue())
        {
            _action.perform();
        }
    }
}
