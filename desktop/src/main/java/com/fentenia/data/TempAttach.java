/*
 * Attach subtype with no members of its own; it only gives such attachments a separate type.
 */
package com.fentenia.data;

public class TempAttach extends Attach
{
}
