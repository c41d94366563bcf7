/*
 * Keeps one recorder per customer ID in a static map, creating it lazily under the class lock, and
 * points the inherited record handling at that customer's scripts directory. The records file path
 * is built from that directory, and the directory is created on demand whenever the path is asked
 * for, so later writes have a folder to land in.
 */
package com.allarel.server.records;

import com.allarel.server.ServerConfig;
import com.allarel.web.common.UploadFileRecord;

import java.io.File;
import java.util.HashMap;

public class UploadScriptFileRecorder extends UploadFileRecorder {

	public static final String RECORD_FILE_NAME = "Records.xml";

	/**
	 * Shared by all callers and only touched inside the synchronized getInstance, so two threads
	 * asking for the same customer get the same recorder.
	 */
	private static HashMap<Long, UploadScriptFileRecorder> _uploadFileRecorders = new HashMap<Long, UploadScriptFileRecorder>();

	private long _customerID;

	private UploadScriptFileRecorder(String serverBasePath, long customerID) {
		// Assigned before init() so that any overridden method reached from init already sees the
		// customer ID.
		_customerID = customerID;
		init();
	}

	public synchronized static UploadScriptFileRecorder getInstance(
			String serverBasePath, long customerID) {

		UploadScriptFileRecorder recorder;
		if (_uploadFileRecorders.containsKey(customerID)) {
			recorder = _uploadFileRecorders.get(customerID);
		} else {
			recorder = new UploadScriptFileRecorder(serverBasePath, customerID);
			_uploadFileRecorders.put(customerID, recorder);
		}

		return recorder;
	}

	@Override
	public String getRecordSavePath() {
		String path = ServerConfig.getInstance().getCustomScriptsDir(
				_customerID);
		System.out.println("script path is  :" + path);
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The file name is joined by plain concatenation, with no separator added.
		return path + RECORD_FILE_NAME;
	}

	@Override
	public Class getFileRecordClass() {
		return UploadFileRecord.class;
	}

}
