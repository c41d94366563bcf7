/*
 * Carries the agent and the directory path for a file listing request, as a GXT list load config,
 * so it can be passed to FileService.listFiles.
 */
package com.allarel.web.client;

import com.allarel.web.common.AgentInfo;
import com.extjs.gxt.ui.client.data.BaseListLoadConfig;

public class FileListLoadConfig extends BaseListLoadConfig {
	private AgentInfo _agentInfo;
	private String _path;
	
	public AgentInfo getAgentInfo() {
		return _agentInfo;
	}
	public void setAgentInfo(AgentInfo agentInfo) {
		_agentInfo = agentInfo;
	}
	public String getPath() {
		return _path;
	}
	public void setPath(String path) {
		_path = path;
	}

}
