package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskCustomScript;
import com.allarel.task.TaskEnvPath;
import com.allarel.task.TaskEnvVariable;
import com.allarel.task.TaskFirewallConfig;
import com.allarel.task.TaskHarddiskCheck;
import com.allarel.task.TaskHarddiskClean;
import com.allarel.task.TaskHarddiskDefrag;
import com.allarel.task.TaskIEConfig;
import com.allarel.task.TaskPermission;
import com.allarel.task.TaskPowerScheme;
import com.allarel.task.TaskRegistry;
import com.allarel.web.client.tool.SystemToolConfig;
import com.allarel.web.client.tool.SystemToolHarddiskCheckConfigurationPanel;
import com.allarel.web.client.tool.SystemToolHarddiskCleanConfigurationPanel;
import com.allarel.web.client.tool.SystemToolHarddiskDeFragConfigurationPanel;

/**
 * Gives the settings panel of a tool: by the Name of its item in tools.xml when a task is added, or
 * by the task's type when an added task is edited. Unknown names and types give null.
 */
public class ActionSettingPanelProvider {
	// Names of the items in tools.xml; the disk tools use the keys of SystemToolConfig.
	public static final String CUSTOM_SCRIPT = "custom_script";
	public static final String ENVIRONMENT_VARIABLES = "environment_variables";
	public static final String PATH = "path";
	public static final String FIREWALL = "firewall";
	public static final String IE_SETTINGS = "ie_settings";
	public static final String REGISTRY = "registry";
	public static final String SERVICES = "services";
	public static final String FILE_PERMISSIONS = "file_permissions";
	public static final String POWER_MANAGEMENT = "power_management";
	public static final String MS_OFFICE = "ms_office";
	public static final String MS_OUTLOOK = "ms_outlook";
	public static final String SECURITY_POLICIES = "security_policies";

	public static ActionSettingPanel getSettingPanel(String toolName) {
		if (CUSTOM_SCRIPT.equals(toolName)) {
			return new CustomScriptSettingPanel();
		} else if (ENVIRONMENT_VARIABLES.equals(toolName)) {
			return new EnvVarSettingPanel();
		} else if (PATH.equals(toolName)) {
			return new PathSettingPanel();
		} else if (FIREWALL.equals(toolName)) {
			return new FirewallSettingPanel();
		} else if (IE_SETTINGS.equals(toolName)) {
			return new IESettingPanel();
		} else if (REGISTRY.equals(toolName)) {
			return new RegistrySettingPanel();
		} else if (SERVICES.equals(toolName)) {
			return new ServicesSettingPanel();
		} else if (FILE_PERMISSIONS.equals(toolName)) {
			return new PermissionMgmtSettingPanel();
		} else if (POWER_MANAGEMENT.equals(toolName)) {
			return new PowerMgmtSettingPanel();
		} else if (SystemToolConfig.HARD_DISK_CHECK.equals(toolName)) {
			return new SystemToolHarddiskCheckConfigurationPanel();
		} else if (SystemToolConfig.HARD_DISK_CLEAN.equals(toolName)) {
			return new SystemToolHarddiskCleanConfigurationPanel();
		} else if (SystemToolConfig.HARD_DISK_DEFRGMENT.equals(toolName)) {
			return new SystemToolHarddiskDeFragConfigurationPanel();
		} else if (MS_OFFICE.equals(toolName)) {
			return new MSOfficeSettingPanel();
		} else if (MS_OUTLOOK.equals(toolName)) {
			return new MSOutLookSettingPanel();
		} else if (SECURITY_POLICIES.equals(toolName)) {
			return new SecurityPoliciesSettingPanel();
		}
		return null;
	}

	/**
	 * A panel filled with the task's settings.
	 */
	public static ActionSettingPanel getSettingPanel(Task task) {
		if (task instanceof TaskCustomScript) {
			return new CustomScriptSettingPanel(task);
		} else if (task instanceof TaskEnvVariable) {
			return new EnvVarSettingPanel(task);
		} else if (task instanceof TaskEnvPath) {
			return new PathSettingPanel(task);
		} else if (task instanceof TaskFirewallConfig) {
			return new FirewallSettingPanel(task);
		} else if (task instanceof TaskIEConfig) {
			return new IESettingPanel(task);
		} else if (task instanceof TaskRegistry) {
			return new RegistrySettingPanel(task);
		} else if (task instanceof com.allarel.task.TaskService) {
			return new ServicesSettingPanel(task);
		} else if (task instanceof TaskPermission) {
			return new PermissionMgmtSettingPanel(task);
		} else if (task instanceof TaskPowerScheme) {
			return new PowerMgmtSettingPanel(task);
		} else if (task instanceof TaskHarddiskCheck) {
			return new SystemToolHarddiskCheckConfigurationPanel(task);
		} else if (task instanceof TaskHarddiskClean) {
			return new SystemToolHarddiskCleanConfigurationPanel();
		} else if (task instanceof TaskHarddiskDefrag) {
			return new SystemToolHarddiskDeFragConfigurationPanel(task);
		}
		return null;
	}
}
