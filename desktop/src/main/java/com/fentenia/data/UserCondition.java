/*
 * Condition whose value type is User, with no members of its own.
 */
package com.fentenia.data;

public class UserCondition extends Condition<User>
{

}
