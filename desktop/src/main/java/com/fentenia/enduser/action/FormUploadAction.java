/*
 * Receives a file posted under the field name qqfile. Following the Struts upload naming
 * convention, the stored file, its client file name and its content type are set through the three
 * qqfile setters before execute, which returns success.
 */
package com.fentenia.enduser.action;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormUploadAction extends BaseAction
{
	private File file;
	private String uploadFileName;
	private String uploadContentType;
	
	public String execute()
	{
		return SUCCESS;
	}
	
	@SuppressWarnings("unused")
	private String executeFormUpload(HttpServletRequest request, HttpServletResponse response)
	{
		return SUCCESS;
	}

	public void setQqfile(File file) {
		this.file = file;
	}

	public void setQqfileFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public void setQqfileContentType(String uploadContentType) {
		this.uploadContentType = uploadContentType;
	}

}
