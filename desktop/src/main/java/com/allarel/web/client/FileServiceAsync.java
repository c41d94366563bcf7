/*
 * Asynchronous GWT counterpart of FileService. Each method has the same parameters plus an
 * AsyncCallback, and the return type moves into the callback's type parameter. Calls return at
 * once, and the result, or any failure, reaches the callback later, so code that needs the result
 * must run inside that callback.
 */
package com.allarel.web.client;

import com.allarel.files.FileBean;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface FileServiceAsync {

	void getRoots(AgentInfo agentInfo, AsyncCallback<List<FileBean>> callback);

	void listFiles(FileListLoadConfig config, AsyncCallback<Response> callback);

	void rename(AgentInfo agentInfo, String path, String newName, AsyncCallback<Response> callback);

	void move2Dir(AgentInfo agentInfo, String path, String dirPath, AsyncCallback<Response> callback);

	void deleteFile(AgentInfo agentInfo, String path, AsyncCallback<Response> callback);

	void mkdir(AgentInfo agentInfo, String path, AsyncCallback<Response> callback);

	void getFolders(AgentInfo agentInfo, String path, boolean includeFiles, AsyncCallback<List<FileTreeModel>> callback);

	void fileExists(long taskId, String dirPath, List<String> files, AsyncCallback<List<String>> callback);

	void getUploadProgress(AsyncCallback<UploadProgress> callback);
	
}
