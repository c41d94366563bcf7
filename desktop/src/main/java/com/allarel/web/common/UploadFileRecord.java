/*
 * Records one uploaded file's name, uploader and upload time as a serializable bean, with
 * constants that name upload folders and agent installer files. Records are equal when their file
 * names match.
 */
package com.allarel.web.common;

import java.io.Serializable;
import java.util.Date;

public class UploadFileRecord implements Serializable
{
	/**
	 * Fixed names for upload locations and installer files; this class does not use them.
	 */
	public final static String CUSTOMERS = "customers";
	public final static String AGENT = "agent";
	public final static String AGENT_FILE = "agent_installer.exe";
	public final static String AGENT_DOWNLOAD_HTML = "agent_installer.html";
	public final static String PROGRAMS = "programs";
	public final static String CUSTOM_SCRIPTS = "scripts";

	private String _fileName;
	private String _uploader;
	private Date _uploadTime;

	public UploadFileRecord()
	{

	}

	public UploadFileRecord(String fileName, String uploader, Date uploadTime)
	{
		setFileName(fileName);
		setUploader(uploader);
		setUploadTime(uploadTime);
	}

	public String getFileName()
	{
		return _fileName;
	}

	public void setFileName(String fileName)
	{
		this._fileName = fileName;
	}

	public String getUploader()
	{
		return _uploader;
	}

	public void setUploader(String uploader)
	{
		this._uploader = uploader;
	}

	public Date getUploadTime()
	{
		return _uploadTime;
	}

	public void setUploadTime(Date uploadTime)
	{
		this._uploadTime = uploadTime;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof UploadFileRecord))
			return false;

		UploadFileRecord compareObj = (UploadFileRecord) obj;
		// Calls equals on the other record's name, so a null name there throws
		// NullPointerException; uploader and upload time are ignored.
		return compareObj.getFileName().equals(this.getFileName());
	}

}
