/*
 * Relays files between browsers and agents over cometd, using Synchronized2AgentCallBase to pair a
 * request with the agent's later reply by call ID. For action=request it asks an agent for a file
 * and, when the agent posts it back as multipart "uploadFromAgent", streams it into the original
 * response. For a browser multipart "uploadFromBrowser", the files are held in a FilesPack keyed
 * by call ID while the agent is told to fetch each one with action=upload; the pack is dropped
 * when the call finishes. action=alertScript serves files from the agent files directory, and GET
 * is handled like POST.
 */
package com.allarel.server.servlets;

import com.allarel.server.FilesPack;
import com.allarel.server.ServerConfig;
import com.allarel.server.SyncCall;
import com.allarel.server.Synchronized2AgentCallBase;
import com.allarel.server.servlets.cometd.DesktopService;
import com.allarel.web.client.UploadProgress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class UploadServlet extends HttpServlet {
	static Log _logger = LogFactory.getLog(UploadServlet.class);

	/**
	 * Maps a call ID to the FilesPack of one browser upload. It is filled by one request and read
	 * by the agent's later requests on other threads.
	 */
	private Map<String, Object> _filePacks = new Hashtable<String, Object>();
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override 
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException { 
		// Set before the first getParameter, because parameters are decoded on first access.
		request.setCharacterEncoding("UTF-8"); //setting request encoding
		
		final String action = request.getParameter("action");
		System.out.println("action: " + request.getParameter("action"));
		
		if ("request".equals(action)) {
			final String agent = request.getParameter("agent");
			System.out.println("agent: " + agent);
			final String file = request.getParameter("file");
			System.out.println("file: " + file);
			// The agent's multipart reply carries this id as callID, which is how it reaches this
			// request's postWait.
			final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			SyncCall call = new SyncCall() {
				@Override
				public void preWait() {
					HashMap<String, String> msg = new HashMap<String, String>();
					msg.put("action", "download");
					msg.put("file", file);
					HashSet<String> targets = new HashSet<String>();
					targets.add(agent);
					msg.put("callID", id);
					DesktopService.sendMessage(msg, targets, null); 
				}
				@Override
				protected void postWait(Object o) {
					System.out.println("o: " + o);
					if (o instanceof List) {
						for (Object item1: (List)o) {
							FileItem item = (FileItem) item1;
							System.out.println("name: " + item.getName());
							if (!item.isFormField()) {
		        			    try {
		        			    	response.setContentType("application/octet-stream");
		        			        response.setCharacterEncoding("UTF-8"); //setting response encoding
		        			    	// The UTF-8 bytes are reread as ISO-8859-1, so each byte
		        			    	// becomes one header character; "é" becomes two.
		        			    	response.setHeader("Content-Disposition", "inline; filename=\"" + new String(item.getName().getBytes("UTF-8"), "ISO-8859-1") + "\"");
		        			        response.addHeader("Content-Length", "" + item.getSize());        					
									InputStream input = item.getInputStream();
									OutputStream out = response.getOutputStream();
									byte[] buf = new byte[10240]; //buffer size
									int len;

									// Copies in 10240-byte chunks until read returns 0 or -1.
									while ((len=input.read(buf))>0) {
										out.write(buf, 0, len);
									}									
							    } catch (Exception e) {
							        _logger.error("upload request error", e);
								}	
							}
		        		}
					} else if (o instanceof String && "can_not_read".equals(o)) {
	    				response.setContentType("text/plain");
	    				try {
							response.getWriter().println("This file is can not be read. ");
	    				} catch (IOException e) {
							_logger.error("error", e);
						}
					}
				} 
			};
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30000);
		} else if ("upload".equals(action)) {
			// An agent fetches one browser-uploaded file by call ID and name; an unknown name
			// writes nothing.
			String callID = request.getParameter("callID");
			String file = request.getParameter("file");
			System.out.println("file:::::::::::: " + file);
			FilesPack pack = (FilesPack) _filePacks.get(callID);
			FileItem item = pack.getFileItem(file);
			if (item != null) {
	    		response.setContentType("application/octet-stream");
	    		response.setHeader("Content-Disposition", "inline; filename=" + item.getName());
	    		response.addHeader("Content-Length", "" + item.getSize());        					
				InputStream in = item.getInputStream();
				OutputStream out = response.getOutputStream();

				byte[] buf = new byte[10240]; //buffer size
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} else if ("alertScript".equals(action)) {
			// an agent fetches the script file of its script alert (AlertScript.getFileId())
			String file = request.getParameter("file");
			// getName strips any directory part, so "../x/a.sh" becomes "a.sh" and only files
			// directly in the agent files directory are reachable. String.valueOf turns a null
			// into "null", so the File is built before the null check.
			File script = new File(ServerConfig.getInstance().getAgentFilesDir(), FilenameUtils.getName(String.valueOf(file)));
			if (file == null || !script.isFile()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setContentType("application/octet-stream");
			FileUtils.copyFile(script, response.getOutputStream());
		} else if (action == null){
			// A multipart request carries its action as a form field, not as a query parameter.
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			upload.setProgressListener(new ProgressListener() {
			    public void update(long read, long total, int current) {
					UploadProgress progress = new UploadProgress();
					progress.setBytesRead(read); 
					progress.setContentLength(total);
					progress.setCurrentItem(current);
			        // Progress is stored in the session under "pregress", so readers must use that
			        // spelling.
			        request.getSession(true).setAttribute("pregress", progress);
			    }
			});
			try {
				List items = upload.parseRequest(request);
				Map<String, String> map = new HashMap<String, String>();
				List<FileItem> files = new ArrayList<FileItem>();
				for (Object o: items) {
					FileItem item = (FileItem) o;
					if (item.isFormField()) {
						// If a field name repeats, the last value wins.
						map.put(item.getFieldName(), item.getString("UTF-8")); // Retrieve UTF-8 encoding string
						System.out.println("name: " + item.getFieldName());
						System.out.println("value: " + item.getString("UTF-8")); // Retrieve UTF-8 encoding string
					}
					else {
						System.out.println("file: " + item.getName());
						files.add(item);
					}
				}
				
				String multipart_action = map.get("action");
				System.out.println("multipart_action: " + multipart_action);
				if ("uploadFromAgent".equals(multipart_action)) {
					String callID = map.get("callID");
					System.out.println("callID: " + callID);
					String errorMsg = map.get("msg");
					// When the agent sends a msg field, its text is returned instead of the files.
					if (errorMsg != null) {
						Synchronized2AgentCallBase.INSTANCE.returned(callID, errorMsg);
					} else {
						Synchronized2AgentCallBase.INSTANCE.returned(callID, files);
					}
				}
				else if ("uploadFromBrowser".equals(multipart_action)) {
					System.out.println("uploadFromBrowser");
					final HashMap<String, String> msg = new HashMap<String, String>();
					msg.put("action", "upload");
					msg.put("path", map.get("path"));
					final HashSet<String> targets = new HashSet<String>();
					targets.add(map.get("agent"));
					final String id = Synchronized2AgentCallBase.INSTANCE.generateID();
					msg.put("callID", id);
					
					FilesPack pack = new FilesPack(id);
					for (FileItem item : files) {
						// Names are cut to their base name. Two files with the same name share one
						// "f_" key in the message and one pack entry.
						String name = FilenameUtils.getName(item.getName());
						msg.put("f_" + name, name);
						pack.addFileItem(name, item);
					}

					// Registered before the agent is messaged, so its upload requests can find the
					// pack.
					this._filePacks .put(id, pack);
					SyncCall call = new SyncCall() {
						@Override
						public void preWait() {
							DesktopService.sendMessage(msg, targets, null); 
						}
						@Override
						protected void postWait(Object value) {
							// Once the wait ends, the pack is gone and later upload requests for
							// this id find nothing.
							_filePacks.remove(id);
						}
					};
					Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, call, 30000);
				}
			} catch (FileUploadException ex) {
				_logger.error("upload error", ex);
				// Parse failures are logged and rethrown to the container.
				throw new ServletException(ex);
			}		
		}
	} 
}
