package com.allarel.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A package installed from one MSI file with msiexec.
 */
@SuppressWarnings("serial")
public class MSIPackage extends SoftwarePackage
{
	private String filename;
	private FileInfo msiFile;
	private MSIInstallOptions installOptions;
	private MSIInstallOptions uninstallOptions;

	public MSIPackage()
	{
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public FileInfo getMsiFile()
	{
		return msiFile;
	}

	public void setMsiFile(FileInfo msiFile)
	{
		this.msiFile = msiFile;
	}

	public MSIInstallOptions getInstallOptions()
	{
		return installOptions;
	}

	public void setInstallOptions(MSIInstallOptions installOptions)
	{
		this.installOptions = installOptions;
	}

	public MSIInstallOptions getUninstallOptions()
	{
		return uninstallOptions;
	}

	public void setUninstallOptions(MSIInstallOptions uninstallOptions)
	{
		this.uninstallOptions = uninstallOptions;
	}

	/**
	 * The MSI file is the only file to download.
	 */
	@Override
	public List<FileInfo> getRemoteFiles()
	{
		List<FileInfo> files = new ArrayList<FileInfo>();
		if (msiFile != null)
		{
			files.add(msiFile);
		}
		return files;
	}
}
