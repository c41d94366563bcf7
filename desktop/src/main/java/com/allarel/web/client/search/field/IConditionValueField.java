/*
 * Common way for value widgets to hand back their typed, serializable input.
 */
package com.allarel.web.client.search.field;

import java.io.Serializable;

public interface IConditionValueField {

	Serializable getInputValue();
}
