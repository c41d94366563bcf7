/*
 * GWT RPC interface for working with the file system of an agent: listing roots, files and folder
 * trees, renaming, moving, deleting and making directories, checking which upload names already
 * exist for a task, and reading upload progress.
 */
package com.allarel.web.client;

import com.allarel.files.FileBean;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

public interface FileService extends RemoteService {
	List<FileBean> getRoots(AgentInfo agentInfo);
	Response listFiles(FileListLoadConfig config);
	Response rename(AgentInfo agentInfo, String path, String newName);
	Response move2Dir(AgentInfo agentInfo, String path, String dirPath);
	Response deleteFile(AgentInfo agentInfo, String path);
	Response mkdir(AgentInfo agentInfo, String path);
	/**
	 * With includeFiles false the tree models returned are meant to hold folders only.
	 */
	List<FileTreeModel> getFolders(AgentInfo agentInfo, String path, boolean includeFiles);
	//files表示要上传的文件名字集合
	List<String> fileExists(long taskId, String dirPath, List<String> files);
	//得到上传的进度
	UploadProgress getUploadProgress();
}
