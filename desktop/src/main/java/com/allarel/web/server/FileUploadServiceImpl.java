package com.allarel.web.server;

import com.allarel.server.DaoManager;
import com.allarel.server.ServerConfig;
import com.allarel.server.file.FileDao;
import com.allarel.task.EXEPackage;
import com.allarel.task.FileInfo;
import com.allarel.task.MSIPackage;
import com.allarel.task.RemoteScript;
import com.allarel.task.SoftwarePackage;
import com.allarel.web.client.FileUploadService;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class FileUploadServiceImpl extends RemoteServiceBase implements FileUploadService {

	static Log _logger = LogFactory.getLog(FileUploadServiceImpl.class);

	@Override
	public double getUploadProgressByID(String id) {
		Serializable value = (Serializable) (getThreadLocalRequest().getSession().getAttribute(id));
		System.out.println("value: " + value);
		if (value == null) {
			return 100;
		}
		double newValue = Double.valueOf(value.toString());
		if (newValue == 0) {
			return 0;
		}
		if (newValue >= 100) {
			getThreadLocalRequest().getSession().removeAttribute(id);
			System.out.println("remove ==============");
		}
		System.out.println("session id:" + id + " Value is: " + newValue);
		return newValue;

	}

	@Override
	public List<String> isUploadCustomScriptFileExists(List<String> fileNames) {
		List<String> exists = new ArrayList<String>();
		for (String filename : fileNames) {
			StringBuffer filePath = new StringBuffer();
			String scriptsDir = ServerConfig.getInstance().getCustomScriptsDir(getCustomerID());
			filePath.append(scriptsDir).append(filename);
			File f = new File(filePath.toString());
			try {
				if (isInsideDir(scriptsDir, f) && f.exists()) {
					exists.add(filename);
				}
			} catch (IOException e) {
				_logger.error("", e);
			}
		}
		return exists;
	}

	@Override
	public boolean removeCustomScripts(List<RemoteScript> scriptNameList) {
		System.out.println("remove custom script" + scriptNameList.size());
		try {
			FileDao dao = DaoManager.getInstance().getFileDao(getCustomerID());
			for (RemoteScript script : scriptNameList) {
				FileInfo file = (FileInfo) script.getFiles().get(0);
				dao.removeScript(file);
				dao.removeFile(file);
				String scriptsDir = ServerConfig.getInstance().getCustomScriptsDir(getCustomerID());
				String filePath = scriptsDir + file.getName();
				File f = new File(filePath);
				if (isInsideDir(scriptsDir, f)) {
					f.delete();
				} else {
					_logger.error("Script file is outside of the scripts directory: " + filePath);
				}
			}
			return true;
		} catch (Exception exc) {
			_logger.error("", exc);
		}
		return false;
	}

	private static boolean isInsideDir(String baseDir, File f) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	@Override
	public boolean initUploadProcessData(List<String> uploadIDs) {
		for (String uploadID : uploadIDs) {
			getThreadLocalRequest().getSession(false).setAttribute(uploadID, 0);
		}
		return true;
	}

	@Override
	public void removeUploadProcessData(String uploadID) {
		getThreadLocalRequest().getSession(false).removeAttribute(uploadID);
		System.out.println("remove upload attribute finish.");
	}

	@Override
	public boolean addSoftwarePackage(SoftwarePackage pack) throws Exception {
		try {
			pack.setCreator((String) getSession().getAttribute("USER_NAME"));
			String dir = getCustomerID() + "/packages/" + pack.getId() + "/";
			if (pack instanceof MSIPackage) {
				((MSIPackage) pack).getMsiFile().setDirectory(dir);
			} else if (pack instanceof EXEPackage) {
				List<FileInfo> files = pack.getRemoteFiles();
				for (FileInfo f : files) {
					f.setDirectory(dir);
				}
			}
			return DaoManager.getInstance().getFileDao(getCustomerID()).addSoftwarePackage(pack);
		} catch (Exception e) {
			_logger.error("", e);
		}
		return false;
	}

	@Override
	public boolean modifySoftwarePackage(SoftwarePackage pack) throws Exception {
		try {
			pack.setCreator((String) getSession().getAttribute("USER_NAME"));
			String dir = getCustomerID() + "/packages/" + pack.getId() + "/";
			if (pack instanceof MSIPackage) {
				((MSIPackage) pack).getMsiFile().setDirectory(dir);
			} else if (pack instanceof EXEPackage) {
				List<FileInfo> files = pack.getRemoteFiles();
				for (FileInfo f : files) {
					f.setDirectory(dir);
				}
			}
			return DaoManager.getInstance().getFileDao(getCustomerID()).modifySoftwarePackage(pack);
		} catch (Exception e) {
			_logger.error("", e);
		}
		return false;
	}

	@Override
	public PagingLoadResult<SoftwarePackage> getSoftwarePackages(PagingLoadConfig config) {
		try {
			return DaoManager.getInstance().getFileDao(getCustomerID()).getSoftwarePackages(config);
		} catch (Exception e) {
			_logger.error("", e);
		}
		return null;
	}

	@Override
	public boolean removeSoftwarePackages(List<Long> ids) {
		try {
		return DaoManager.getInstance().getFileDao(getCustomerID()).removeSoftwarePackage(ids);
		} catch (SQLException e) {
			_logger.error("", e);
		} catch (IOException e) {
			_logger.error("", e);
		}
		return false;
	}

	@Override
	public PagingLoadResult<RemoteScript> getRemoteScripts(PagingLoadConfig config) {
		try {
			return DaoManager.getInstance().getFileDao(getCustomerID()).getRemoteScripts(config);
		} catch (Exception e) {
			_logger.error("", e);
		}
		return null;
	}

	@Override
	public PagingLoadResult<FileInfo> getScriptFiles(PagingLoadConfig pagingLoadConfig) {
		try {
			return DaoManager.getInstance().getFileDao(getCustomerID()).getScriptFiles(pagingLoadConfig);
		} catch (Exception e) {
			_logger.error("", e);
		}
		return null;
	}
}
