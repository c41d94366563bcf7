/*
 * Adds an apply-to-all flag to an alert script so the GXT bean model layer can handle it, and
 * getBean copies the script fields back into a plain AlertScript.
 */
package com.allarel.web.common;

import com.extjs.gxt.ui.client.data.BeanModelTag;

public class AlertScriptModel extends AlertScript implements BeanModelTag
{
	private boolean applyToAll;
	
	public AlertScriptModel()
	{
		
	}
	
	/**
	 * Copies every AlertScript field by hand but leaves out applyToAll; a field added to
	 * AlertScript must be copied here too or it is dropped.
	 */
	public AlertScript getBean()
	{
		AlertScript script = new AlertScript();
		script.setId(this.getId());
		
		script.setAgentId(this.getAgentId());
		script.setName(this.getName());
		script.setDescription(this.getDescription());
		script.setScriptFile(this.getScriptFile());
		script.setFileId(this.getFileId());
		script.setComparator(this.getComparator());
		script.setValue(this.getValue());
		script.setAlertMessage(this.getAlertMessage());
		script.setIntervalInMinutes(this.getIntervalInMinutes());
		script.setStatus(this.getStatus());
		
		return script;
	}

	public boolean isApplyToAll()
	{
		return applyToAll;
	}

	public void setApplyToAll(boolean applyToAll)
	{
		this.applyToAll = applyToAll;
	}

}
