package com.allarel.task;

/**
 * A package installed by running a command over its files.
 */
@SuppressWarnings("serial")
public class EXEPackage extends SoftwarePackage
{
	private EXEInstallOptions installOptions;
	private EXEInstallOptions uninstallOptions;

	public EXEPackage()
	{
	}

	public EXEInstallOptions getInstallOptions()
	{
		return installOptions;
	}

	public void setInstallOptions(EXEInstallOptions installOptions)
	{
		this.installOptions = installOptions;
	}

	public EXEInstallOptions getUninstallOptions()
	{
		return uninstallOptions;
	}

	public void setUninstallOptions(EXEInstallOptions uninstallOptions)
	{
		this.uninstallOptions = uninstallOptions;
	}
}
