/*
 * Base for sections in the deployment screen's center; the host calls showContent after adding one
 * and postShowContent after layout.
 */
package com.allarel.web.client.install;

import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

public abstract class SoftwareDeploymentContentPanel extends LayoutContainer
{
	public SoftwareDeploymentContentPanel()
	{
		setLayout(new FitLayout());
	}
	
	public abstract void showContent();
	
	public void postShowContent()
	{
		
	}
}
