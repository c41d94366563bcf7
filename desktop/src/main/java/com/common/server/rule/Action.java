/*
 * A unit of work that a Rule runs when its condition holds.
 */
package com.common.server.rule;

import java.io.Serializable;

public interface Action extends Serializable
{
    public void perform();
}
