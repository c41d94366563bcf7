package com.allarel.web.client;

import com.extjs.gxt.ui.client.data.BeanModelTag;

/**
 * One tool of tools.xml as shown in the task picker. The picker's template reads the bean
 * properties actionName and actImg.
 */
public class ActionIconModel implements BeanModelTag, Comparable<ActionIconModel> {
	private String _name;
	private String _displayName;
	private String _icon;

	public ActionIconModel() {
	}

	/**
	 * The tool's Name in tools.xml; ActionSettingPanelProvider picks the settings panel by it.
	 */
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * The DisplayName of tools.xml is a key of DesktopConstants; text that is no key is shown as it
	 * is.
	 */
	public void setDisplayName(String displayName) {
		_displayName = displayName == null ? null : AppGlobal.getString(displayName);
	}

	public void setIcon(String icon) {
		_icon = icon;
	}

	public String getActionName() {
		return _displayName;
	}

	public String getActImg() {
		return _icon;
	}

	/**
	 * Orders the tools by their display name.
	 */
	public int compareTo(ActionIconModel o) {
		String a = _displayName == null ? "" : _displayName;
		String b = o._displayName == null ? "" : o._displayName;
		return a.compareToIgnoreCase(b);
	}
}
