/*
 * True as soon as any child is true; later children are then not evaluated, and an empty list
 * gives false.
 */
package com.common.server.rule;

public class OrCondition implements Condition
{
    private Condition[] _conditions;

    public OrCondition(Condition... c)
    {
        _conditions = c;
    }

    public boolean isTrue()
    {
        for (Condition c : _conditions)
        {
            if (c.isTrue())
                return true;
        }
        return false;
    }
}
