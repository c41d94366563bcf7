package com.allarel.task;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A package of the software repository, stored as XStream XML in software_package_t.config_c.
 * Its files come from the repository (uploaded under customers/&lt;cid&gt;/packages/&lt;id&gt;/) or from a UNC path.
 */
@SuppressWarnings("serial")
public class SoftwarePackage implements Serializable, BeanModelTag
{
	public enum PackageType
	{
		MSI("MSI"), EXECUTABLE("EXE");

		private String string;

		private PackageType(String string)
		{
			this.string = string;
		}

		public String getString()
		{
			return string;
		}
	}

	public enum FileSource
	{
		Repository, UNCPath
	}

	private long id = -1;
	private String name;
	private String version;
	private String description;
	private String creator;
	private Date time;
	private FileSource fileSource;
	private List<FileInfo> remoteFiles;

	public SoftwarePackage()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public Date getTime()
	{
		return time;
	}

	public void setTime(Date time)
	{
		this.time = time;
	}

	public FileSource getFileSource()
	{
		return fileSource;
	}

	public void setFileSource(FileSource fileSource)
	{
		this.fileSource = fileSource;
	}

	/**
	 * The files the agent downloads to install the package.
	 */
	public List<FileInfo> getRemoteFiles()
	{
		return remoteFiles;
	}

	public void setRemoteFiles(List<FileInfo> remoteFiles)
	{
		this.remoteFiles = remoteFiles;
	}

	/**
	 * Package type shown in the repository grid.
	 */
	public String getType()
	{
		return this instanceof MSIPackage ? PackageType.MSI.getString() : PackageType.EXECUTABLE.getString();
	}
}
