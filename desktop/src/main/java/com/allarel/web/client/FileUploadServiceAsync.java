/*
 * Asynchronous GWT counterpart of FileUploadService, covering upload progress, existence checks
 * for script files, removal of remote scripts, and paging and editing of software packages. Each
 * call returns at once and delivers its result to the callback, with primitives boxed as Boolean
 * or Double. removeUploadProcessData takes a raw callback because the service method returns
 * nothing. Exceptions thrown by the service methods reach the callback's onFailure.
 */
package com.allarel.web.client;

import com.allarel.task.FileInfo;
import com.allarel.task.RemoteScript;
import com.allarel.task.SoftwarePackage;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface FileUploadServiceAsync {

	void getUploadProgressByID(String uuid, AsyncCallback<Double> callback);

	void isUploadCustomScriptFileExists(List<String> filenames, AsyncCallback<List<String>> callback);

	void removeCustomScripts(List<RemoteScript> scripts, AsyncCallback<Boolean> callback);

	void initUploadProcessData(List<String> filenames, AsyncCallback<Boolean> callback);

	void removeUploadProcessData(String filename, AsyncCallback callback);

	void addSoftwarePackage(SoftwarePackage pg, AsyncCallback<Boolean> callback);

	void getSoftwarePackages(PagingLoadConfig config,AsyncCallback<PagingLoadResult<SoftwarePackage>> callback);

	void removeSoftwarePackages(List<Long> ids, AsyncCallback<Boolean> callback);

	void getRemoteScripts(PagingLoadConfig config, AsyncCallback<PagingLoadResult<RemoteScript>> callback);

	void modifySoftwarePackage(SoftwarePackage pg, AsyncCallback<Boolean> callback);

	void getScriptFiles(PagingLoadConfig config, AsyncCallback<PagingLoadResult<FileInfo>> callback);

}
