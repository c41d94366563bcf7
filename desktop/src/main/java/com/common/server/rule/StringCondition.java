/*
 * Tests one string against another by containment, prefix, suffix or equality; an unknown code
 * gives false.
 */
package com.common.server.rule;

public abstract class StringCondition extends BinaryCondition<String>
{
    /**
     * These codes are separate from the comparison codes, and OP_CONTAINS shares the value 0 with
     * GE.
     */
    public static final short OP_CONTAINS = 0;
    public static final short OP_START_WITH = 1;
    public static final short OP_END_WITH = 2;
    public static final short OP_EQUALS = 3;
    
    public StringCondition(String original, String target, int operator)
    {
        super(original, target, operator);
    }

    public boolean isTrue()
    {
        switch(_operator)
        {
            case OP_CONTAINS:
                return _original.contains(_target);
            case OP_START_WITH: 
                // Example: original "helpdesk", target "help" with OP_START_WITH is true, but with
                // OP_END_WITH it is false.
                return _original.startsWith(_target);
            case OP_END_WITH: 
                return _original.endsWith(_target);
            case OP_EQUALS:
                return _original.equals(_target);
            default:
                return false;
        }
    }
}
