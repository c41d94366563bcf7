/*
 * Defines operator codes 0 to 4 for ordering and equality, which DateCondition and NumberCondition
 * interpret.
 */
package com.common.server.rule;

public abstract class ComparisionCondition<T> extends BinaryCondition<T>
{
    public static final int GE = 0; // >=
    public static final int GT = 1; // >
    public static final int LE = 2; // <=
    public static final int LT = 3; // <
    public static final int EQ = 4; // ==
    
    public ComparisionCondition(T orignal, T target, int operator)
    {
        super(orignal, target, operator);
    }

}
