/*
 * Form for raising a hosted plan's staff limit: it shows the current order's edition and limit,
 * offers a spinner for the new limit, and getAgents returns the chosen number for the caller to
 * submit.
 */
package com.fentenia.web.client.customer;

import com.common.client.data.HostedEdition;
import com.common.client.ui.ClientState;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.SpinnerField;
import com.fentenia.data.AccountOrder;

public class ChangePlanPanel extends FormPanel {

	private AccountOrder _order;
	private SpinnerField _agentsField;

	public ChangePlanPanel(AccountOrder order) {
		_order = order;
		buildForm();
	}
	
	private void buildForm() {
		setHeaderVisible(false);
		setFieldWidth(100);
		setLabelWidth(300);
		String tip = "You are using " + _order.getEdition() + " (Max number of staff: " + _order.getAgents() + " )";
		
		Html html = new Html("<div style='color:blue;font-weight:bold;margin-bottom:10px;'>" + tip + "</div>");
		add(html);
		
		_agentsField = new SpinnerField();
		_agentsField.setFieldLabel("Changed plan to have max number of staff");
		_agentsField.setPropertyEditorType(Integer.class);
		// The spinner cannot be typed into, so its value changes only by stepping within the range
		// set below.
		_agentsField.setEditable(false);
		// The range runs from one above the order's current agents up to the max agent count of
		// the current customer's hosted edition; e.g. an order with 5 agents gives a minimum and a
		// starting value of 6.
		_agentsField.setMinValue(_order.getAgents() + 1);
		int max = HostedEdition.getEdition(ClientState.getInstance().getCurrentCustomer().getEdition()).getMaxAgentCount();
		_agentsField.setMaxValue(max);
		_agentsField.setValue(_order.getAgents() + 1);
		add(_agentsField);
		
		Text msg = new Text("Note: All your existing subscriptions will be " +
				"cancelled first and new subscriptions will start from now.");
		msg.setStyleAttribute("color", "blue");
		add(msg);
	}

	public int getAgents() {
		// The Integer property editor makes the value numeric, so it is read here as an int.
		return _agentsField.getValue().intValue();
	}
}
