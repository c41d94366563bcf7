/*
 * Declares a form panel subclass that adds no fields or behaviour.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.form.FormPanel;

public class TicketsAssignPanel extends FormPanel {

}
