/*
 * Holds two operands and an operator code; each subclass decides what the codes mean.
 */
package com.common.server.rule;

public abstract class BinaryCondition <T> implements Condition
{
    protected T _original;
    protected T _target;
    protected int _operator;
    
    public BinaryCondition(T orignal, T target, int operator)
    {
        _original = orignal;
        _target = target;
        _operator = operator;
    }
}
