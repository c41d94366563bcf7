/*
 * Wraps a Group so a GXT bean model can show its name through getGroupName. setGroup must run
 * before that getter.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Group;

import java.io.Serializable;

public class ModelGroup implements Serializable, BeanModelTag {
	private Group	_group;

	public ModelGroup() {
	}

	public void setGroup(Group group) {
		this._group = group;
	}

	public Group getGroup() {
		return this._group;
	}

	public String getGroupName() {
		return this._group.getName();
	}
}
