package com.allarel.task;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;

/**
 * A file of the server's repository (package file or script); directory ends with a separator.
 */
@SuppressWarnings("serial")
public class FileInfo implements Serializable, BeanModelTag
{
	private String name;
	private String directory;
	private Date time;
	private String uploader;

	public FileInfo()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public String getUploader()
	{
		return uploader;
	}

	public void setUploader(String uploader)
	{
		this.uploader = uploader;
	}

}
