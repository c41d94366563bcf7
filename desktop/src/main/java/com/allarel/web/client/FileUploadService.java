package com.allarel.web.client;

import com.allarel.task.FileInfo;
import com.allarel.task.RemoteScript;
import com.allarel.task.SoftwarePackage;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;

import java.util.List;

/**
 * Synchronous GWT RPC interface for uploads, scripts and software packages; it must stay in step
 * with FileUploadServiceAsync.
 */
public interface FileUploadService extends RemoteService{
	
	/**
	 * Key name for a package identifier, shared by client and server.
	 */
	public static final String PACKAGE_ID = "package_id";
	
	 /**
	   * 获取文件上传的进度
	   * 
	   * @return the file upload progress
	   */
	  public double getUploadProgressByID(String uuid);

	  /**
	   * Checks if is file exists.
	   * 
	   * @param filenames
	   *          the filenames
	   */
	  public List<String> isUploadCustomScriptFileExists(List<String> filenames);
	  /**
	   * 删除远程的文件
	   * 
	   * @param scripts    the scripts to remove
	   * @return true, if successfully removed
	   */
	  public boolean removeCustomScripts(List<RemoteScript> scripts);
	  /**
	   * 初始化pool中需要的数据.参数表示要上传的文件名字,集合
	   * 
	   * @param filenames the filenames
	   */
	  public boolean initUploadProcessData(List<String> filenames);
	  /**
	   * Removes the file upload progress data.
	   * 移除pool中的数据
	   * @param filename the filename
	   */
	  public void removeUploadProcessData(String filename);
	  
	  /**
	   * add and modify may throw; on the async side the exception arrives through onFailure.
	   */
	  public boolean addSoftwarePackage(SoftwarePackage pg) throws Exception;
	  
	  public boolean modifySoftwarePackage(SoftwarePackage pg) throws Exception;
	  
	  /**
	   * These three return one page selected by the offset and limit in the load config.
	   */
	  public PagingLoadResult<SoftwarePackage> getSoftwarePackages(PagingLoadConfig config);
	  
	  public boolean removeSoftwarePackages(List<Long> ids);
	  
	  public PagingLoadResult<RemoteScript> getRemoteScripts(PagingLoadConfig config);
	  
	  public PagingLoadResult<FileInfo> getScriptFiles(PagingLoadConfig config);
 
}
