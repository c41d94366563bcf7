package com.allarel.task;

import com.allarel.web.common.PermissionConfig;

import java.util.List;

/**
 * Sets file system permissions.
 */
@SuppressWarnings("serial")
public class TaskPermission extends Task
{
	private List<PermissionConfig> permissionConfigs;

	public TaskPermission()
	{
	}

	public List<PermissionConfig> getPermissionConfigs()
	{
		return permissionConfigs;
	}

	public void setPermissionConfigs(List<PermissionConfig> permissionConfigs)
	{
		this.permissionConfigs = permissionConfigs;
	}

}
