/*
 * Provides an abstract one-field form for naming a group, optionally prefilled from an existing
 * group. Pressing Enter in the field validates the name, builds a Group and sends it through the
 * main service's addGroup call. A non-null reply triggers done(), which each subclass supplies to
 * react to success.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.event.dom.client.KeyCodes;
import com.fentenia.data.Group;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public abstract class AddGroupPanel extends FormPanel {
	private TextField<String> _groupNameField;
	/**
	 * Existing group being edited, or null; when set, its ID is copied into the built group.
	 */
	private Group _group;

	public AddGroupPanel() {
		this(null);
	}

	public AddGroupPanel(Group group) {
		_group = group;
		setHeaderVisible(false);
		setFrame(true);
		_groupNameField = new TextField<String>();
		_groupNameField.setFieldLabel(AppGlobal.getAppConstants().labelGroupName());
		_groupNameField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
					Group group = getGroup();
					if (group == null)
						return;
					doSubmit(group);
				}
			}
		});
		add(_groupNameField);
		initData();
	}

	private void initData() {
		if (_group == null)
			return;
		_groupNameField.setValue(_group.getName());
	}

	public abstract void done();

	public void doSubmit(Group group) {
		ServiceProvider.getInstance().getMainService()
				.addGroup(group, new LogoutCallback<Group>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void doSuccess(Group group) {
						// A null reply is shown as a failure alert; done() runs only for a
						// non-null group.
						if (group == null)
							AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						else {
							done();
						}
					}
				});
	}

	public Group getGroup() {
		String groupName = _groupNameField.getValue();
		// Blank or whitespace-only names show an alert and return null, which stops the Enter
		// handler from submitting.
		if (groupName == null || groupName.trim().length() <= 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().groupNameRequired());
			return null;
		}
		Group group = new Group();
		group.setName(groupName);
		if (_group != null)
			group.setID(_group.getID());
		return group;
	}
}
