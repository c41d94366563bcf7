package com.allarel.server.records;

import com.fentenia.server.ObjectXMLConvertor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Records of uploaded files, kept as XStream XML (a list of getFileRecordClass() objects) in the
 * file getRecordSavePath() names.
 */
public abstract class UploadFileRecorder {

	static Log _logger = LogFactory.getLog(UploadFileRecorder.class);

	private List<Object> _records = new ArrayList<Object>();

	public abstract Class getFileRecordClass();

	public abstract String getRecordSavePath();

	/**
	 * Loads the stored records; a missing or unreadable file leaves the list empty, and elements of
	 * another class are skipped.
	 */
	protected void init() {
		File file = new File(getRecordSavePath());
		if (!file.exists()) {
			return;
		}
		try {
			Object stored = ObjectXMLConvertor.getInstance().fromXML(FileUtils.readFileToString(file, "UTF-8"));
			if (stored instanceof List) {
				for (Object record : (List<?>) stored) {
					if (getFileRecordClass().isInstance(record)) {
						_records.add(record);
					}
				}
			}
		} catch (Exception e) {
			_logger.error("cannot read " + file, e);
		}
	}
}
