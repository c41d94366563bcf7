/*
 * Wraps a FileBean as a GXT model, copying its name, size, type and last-modified time into
 * properties. The type is the directory label for folders, otherwise the text after the last dot
 * ("a.tar.gz" gives "gz"), or the generic file label when there is no dot.
 */
package com.allarel.web.client;

import com.allarel.files.FileBean;
import com.extjs.gxt.ui.client.data.BaseModel;

public class FileModel extends BaseModel {
	private FileBean _fileBean = new FileBean();
	
	public FileModel(FileBean fileBean) {
		_fileBean = fileBean;
		set("name", _fileBean.getName());
		set("size", _fileBean.getSize());
		set("type", getType());
		set("lastModified", _fileBean.getLastModified());
	}
	
	private String getType() {
		String name = _fileBean.getName();
		if(_fileBean.isDirectory())
			return AppGlobal.getConstants().directory();
		
		int index = name.lastIndexOf(".");
		if(index >= 0)
			return name.substring(index + 1);
		return AppGlobal.getConstants().file();
	}

	public FileBean getFileBean() {
		return _fileBean;
	}
	
}
