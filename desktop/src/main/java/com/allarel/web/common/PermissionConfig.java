package com.allarel.web.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * File system permissions to grant or deny a user on a path.
 */
@SuppressWarnings("serial")
public class PermissionConfig implements Serializable
{
	private List<Integer> permissions = new ArrayList<Integer>();

	private String filePath;
	private String user;
	private int action;

	public PermissionConfig()
	{
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public List<Integer> getPermissions()
	{
		return permissions;
	}

	public void addPermissions(List<Integer> permissions)
	{
		this.permissions.addAll(permissions);
	}

}
