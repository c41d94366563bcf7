/*
 * Compares any two Number values by converting both to double, so mixed types such as Integer and
 * Long compare directly.
 */
package com.common.server.rule;

public class NumberCondition extends ComparisionCondition<Number>
{
    public NumberCondition(Number orignal, Number target, int operator) 
    {
        super(orignal, target, operator);
    }

    public boolean isTrue()
    {
        switch(_operator)
        {
            case GE:
                // Example: original 3, target 2.5 with GT gives 3.0 > 2.5, true; if either value
                // is NaN, every operator returns false.
                return _original.doubleValue() >= _target.doubleValue();
            case GT: 
                return _original.doubleValue() > _target.doubleValue();
            case LE: 
                return _original.doubleValue() <= _target.doubleValue();
            case LT:
                return _original.doubleValue() < _target.doubleValue();
            case EQ: 
                // Compares as doubles like the ordering operators, so Integer 5 equals Long 5.
                return _original.doubleValue() == _target.doubleValue();
            default:
                return false;
        }
    }
}
