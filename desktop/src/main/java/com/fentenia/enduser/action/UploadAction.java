/*
 * Handles attachment uploads and removals as a Struts action, keeping the uploaded temporary
 * attachments in a session list stored under ATTACHMENTS_KEY. execute picks the path: "act=remove"
 * deletes an entry, a request with no bound file is read as a raw body, and otherwise the
 * multipart file bound through the setters is used. Both upload paths give the attachment a new ID
 * from Dao.nextID, write it through TicketFile.createTempFile, append it to the session list and
 * print that ID as the key. Removal later finds an entry by that key, drops it and deletes its
 * file.
 */
package com.fentenia.enduser.action;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.TempAttach;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.TicketFile;
import com.opensymphony.xwork2.ActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts2.ServletActionContext;

public class UploadAction extends BaseAction{
	
	/**
	 * Session attribute holding the List of uploaded attachments; the "key" sent to the client is
	 * an entry's ID, which executeRemoveAttach later matches.
	 */
	public final static String ATTACHMENTS_KEY = "attachments";
	
	/**
	 * Stays null when the request was not a multipart upload, and execute relies on that to choose
	 * the raw-body path.
	 */
	private File attach;
	private String attachFileName;
	private String attachContentType;

	/**
	 * Exposed through getRemoveResult after the "remove" result: "succeed" or "failed".
	 */
	private String removeResult;
	
	public String execute(){
		HttpServletRequest request = ServletActionContext.getRequest();
		HttpServletResponse response = ServletActionContext.getResponse();
		String act = request.getParameter("act");
		// The remove check comes first, so a remove request is never treated as an upload.
		if("remove".equals(act)){
			//remove attachFile
			return executeRemoveAttach(request, response);
		} else if(this.attach == null){//for ajax
			return executeAjaxUpload(request, response);
		} else {//for iframe upload
			return executeFormUpload(request, response);
		}
	}
	
	public void setAttach(File uploadFile) {
		this.attach = uploadFile;
	}
	
	public void setAttachFileName(String uploadFileName) {
		this.attachFileName = uploadFileName;
	}
	
	public void setAttachContentType(String attachContentType) {
		this.attachContentType = attachContentType;
	}
	
	/**
	 * this method for ajax upload file
	 */
	private String executeAjaxUpload(HttpServletRequest request, HttpServletResponse response){
		PrintWriter writer = null;	
		InputStream is = null;
		FileOutputStream fos = null;
		// The display name comes from a request header, since a raw body carries no file name; it
		// is null when the header is absent.
		String fileName = request.getHeader("X-File-Name");
		try {
			writer = response.getWriter();
		} catch (IOException e1) {
			_logger.error("", e1);
		}
		try{
			is = request.getInputStream();
			Attach attach = new TempAttach();
			attach.setID(Dao.nextID());
			attach.setDisplayName(fileName);
			// The returned attachment replaces the local one, and its ID is the key reported
			// below.
			attach = TicketFile.createTempFile((TempAttach)attach, is, null);
		    //save file name to attachments
			List<Attach> attaches = (ArrayList<Attach>)ActionContext.getContext().getSession().get(ATTACHMENTS_KEY);
			if(attaches == null){
				attaches = new ArrayList<Attach>();
				ActionContext.getContext().getSession().put(ATTACHMENTS_KEY, attaches);
			}
			attaches.add(attach);
			
			response.setStatus(200);
			assert writer != null;
			// Body looks like {success: true, key: 12345}, with unquoted keys.
			writer.print("{success: true, key: " + attach.getID() + "}");
		}catch( FileNotFoundException fnfe ){
			response.setStatus(500);
			assert writer != null;
			writer.print("{success: false}");
			fnfe.printStackTrace();
		}catch( IOException ioe ){
			response.setStatus(500);
			assert writer != null;
			writer.print("{success: false}");
		    _logger.error("", ioe);
		}finally{//close the stream
			try {
			 if( fos != null ) fos.close();
		    if( is != null ) is.close();
			}catch( IOException ioe ){
				_logger.error("", ioe);
		
			}
		}
		
		writer.flush();
		writer.close();
		return "success";
	}
	
	/**
	 * method for iframe upload file
	 */
	private String executeFormUpload(HttpServletRequest request, HttpServletResponse response){
		PrintWriter writer = null;	
		try {
			writer = response.getWriter();
		} catch (IOException e) {
			_logger.error("", e);
		}
		try{
			Attach attach = new TempAttach();
			attach.setID(Dao.nextID());
			attach.setDisplayName(attachFileName);
			// Same steps as the raw-body path, but the data comes from the multipart file and its
			// name from the framework's setAttachFileName.
			attach = TicketFile.createTempFile((TempAttach)attach, new FileInputStream(this.attach), null);
			// save file name to attachments
			List<Attach> attaches = (ArrayList<Attach>) ActionContext
					.getContext().getSession().get(ATTACHMENTS_KEY);
			if (attaches == null) {
				attaches = new ArrayList<Attach>();
				ActionContext.getContext().getSession()
						.put(ATTACHMENTS_KEY, attaches);
			}
			attaches.add(attach);

			response.setStatus(200);
			assert writer != null;
			writer.print("{success: true, key: " + attach.getID() + "}");
		}catch( IOException ioe ){
			assert writer != null;
			writer.print("{success: false}");
			ioe.printStackTrace();
		}
		
		writer.flush();
		writer.close();
		return "success";
	}
	
	public String getRemoveResult() {
		return removeResult;
	}

	private String executeRemoveAttach(HttpServletRequest request, HttpServletResponse response) {
		try {
			String key = request.getParameter("key");
			List<Attach> attaches = (List<Attach>)ActionContext.getContext().getSession().get(ATTACHMENTS_KEY);
			
			// A missing or non-numeric key throws here and is caught below, giving "failed".
			long id = Long.parseLong(key);
			if(attaches != null && attaches.size()>0){
				for(Attach attach : attaches){
					if(id == attach.getID()){
						// The loop breaks right after removing, so iteration never resumes over
						// the modified list, which would throw ConcurrentModificationException.
						attaches.remove(attach);
						String path = ServerConfig.getInstance().getServerDataPath();
						// The path is the server data path followed directly by the stored name,
						// with no separator added.
						File f = new File(path + attach.getName());
						// delete the temp file
						if(FileUtils.deleteQuietly(f)){
						}
						break;
					}
				}
			}
			// Also set when no entry matched the key.
			removeResult = "succeed";
		} catch (Exception e) {
			e.printStackTrace();
			_logger.error("", e);
			removeResult = "failed";
		}
		return "remove";
	}

}
