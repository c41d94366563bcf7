package com.allarel.task;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An uploaded script; the grid shows name, uploader and time of its file.
 */
@SuppressWarnings("serial")
public class RemoteScript implements Serializable, BeanModelTag
{
	private List<FileInfo> files;

	public RemoteScript()
	{
	}

	public List<FileInfo> getFiles()
	{
		return files;
	}

	public void setFiles(List<FileInfo> files)
	{
		this.files = files;
	}

	public String getFilename()
	{
		return files == null || files.isEmpty() ? null : files.get(0).getName();
	}

	public String getUploader()
	{
		return files == null || files.isEmpty() ? null : files.get(0).getUploader();
	}

	public Date getTime()
	{
		return files == null || files.isEmpty() ? null : files.get(0).getTime();
	}

}
