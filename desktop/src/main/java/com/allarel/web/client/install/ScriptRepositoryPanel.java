/*
 * Shows the script management panel as a deployment section, reloading its data on each
 * showContent and passing refresh on to it.
 */
package com.allarel.web.client.install;

import com.allarel.web.client.Refreshable;
import com.allarel.web.client.ScriptManagementPanel;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

public class ScriptRepositoryPanel extends SoftwareDeploymentContentPanel implements Refreshable
{
	private ScriptManagementPanel _contentPanel;
	
	public ScriptRepositoryPanel()
	{
		setLayout(new FitLayout());
		// Created once and reused; each showContent re-adds it and reloads its data.
		_contentPanel = new ScriptManagementPanel();
	}
	
	public void showContent()
	{
		removeAll();
		add(_contentPanel);
		_contentPanel.loadData();
		layout();
	}
	
	public void refresh()
	{
		_contentPanel.refresh();
	}
}
