package com.allarel.files;

import java.io.Serializable;
import java.util.Date;

/**
 * A file or folder on an agent's computer, as the agent lists it; size in bytes.
 */
public class FileBean implements Serializable
{
	private String _name;

	private String _path;

	private boolean _directory;

	private boolean _children;

	private long _size;

	private Date _lastModified;

	public FileBean()
	{
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getPath()
	{
		return _path;
	}

	public void setPath(String path)
	{
		_path = path;
	}

	public boolean isDirectory()
	{
		return _directory;
	}

	public void setDirectory(boolean directory)
	{
		_directory = directory;
	}

	/**
	 * True when the folder holds anything; always false for a file.
	 */
	public boolean hasChildren()
	{
		return _children;
	}

	public void setChildren(boolean children)
	{
		_children = children;
	}

	public long getSize()
	{
		return _size;
	}

	public void setSize(long size)
	{
		_size = size;
	}

	public Date getLastModified()
	{
		return _lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		_lastModified = lastModified;
	}
}
