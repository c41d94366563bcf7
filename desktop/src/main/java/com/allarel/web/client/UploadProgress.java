package com.allarel.web.client;

import java.io.Serializable;

/**
 * Progress of the browser's upload to UploadServlet.hd, kept in the session by the servlet and
 * read back with FileService.getUploadProgress.
 */
public class UploadProgress implements Serializable {
	private long _bytesRead;
	private long _contentLength;
	private int _currentItem;

	public UploadProgress() {
	}

	public long getBytesRead() {
		return _bytesRead;
	}

	public void setBytesRead(long bytesRead) {
		_bytesRead = bytesRead;
	}

	/**
	 * Total size of the request, -1 when the browser did not tell it.
	 */
	public long getContentLength() {
		return _contentLength;
	}

	public void setContentLength(long contentLength) {
		_contentLength = contentLength;
	}

	/**
	 * Number of the form item being read, counted from 1.
	 */
	public int getCurrentItem() {
		return _currentItem;
	}

	public void setCurrentItem(int currentItem) {
		_currentItem = currentItem;
	}
}
