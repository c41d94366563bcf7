/*
 * A test that is evaluated fresh on each call to isTrue.
 */
package com.common.server.rule;

public interface Condition
{
    public boolean isTrue();
}
