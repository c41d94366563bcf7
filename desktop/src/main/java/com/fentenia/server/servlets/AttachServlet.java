/*
 * Serves attachment files over HTTP: GET streams one stored attachment, or packs all attachments
 * of a ticket or comment into a zip, and POST accepts multipart uploads and stores each file as a
 * draft, temp or ticket attachment. Both handlers first resolve the user through getUser and stop
 * without a body when it is null. Single downloads pass through isInsideFolder before reading from
 * the server data path, while createZip and getFileName build a zip whose entry names are unique.
 * Uploads hand each file to TicketFile and leave the resulting attachment list in the session
 * under attaches or attaches_<index> for later requests.
 */
package com.fentenia.server.servlets;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.AttachProgress;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.TempAttach;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.CharUtils;

/**
 * 附件服务。
 *
 * 将上传文件传到工单服务器，或者从服务器下载文件。
 */
public class AttachServlet extends ServletBase {

	/**
	 * Reads attachType, download and the id parameters; each early return below leaves the
	 * response without a body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String userAgent = request.getHeader("user-agent");
		// The IE flag picks the URL-encoded filename form of Content-Disposition further down;
		// user agents that also contain Opera are excluded.
		boolean ie = userAgent != null && userAgent.contains("MSIE") && !userAgent.contains("Opera");

		User user = this.getUser(request);
		if (user == null)
			return;

		String attachType = request.getParameter("attachType");
		// download=all selects the zip branch, and any other value or none downloads the single
		// attachment named by attachID.
		boolean downloadAll = "all".equals(request.getParameter("download"));
        if (downloadAll) {
        	// Only the ticket and comment types produce a zip here; any other attachType in this
        	// branch writes nothing.
        	if ("ticket".equals(attachType)) {
        		// Long.parseLong throws NumberFormatException on a missing or non-numeric
        		// ticketID, and it is not caught in doGet.
        		long ticketId = Long.parseLong(request.getParameter("ticketID"));
        		List<TicketAttach> attaches = DaoManager.getInstance().
        				getTicketDao(user.getCustomerID()).getTicketAttaches(ticketId);

        		// Copied into a List<Attach> because createZip takes the common supertype and a
        		// List<TicketAttach> is not assignable to it.
        		List<Attach> l = new ArrayList<Attach>();
        		l.addAll(attaches);

        		response.setContentType("application/octet-stream");
        		// The zip is named after the numeric id, e.g. ticket 42 downloads as 42.zip.
        		response.setHeader("Content-Disposition", "attachment; filename=" +
        				FilenameUtils.getName(ticketId + ".zip"));

        		OutputStream os = response.getOutputStream();
				createZip(os, l);

				os.flush();
				os.close();
        	}
        	else if ("comment".equals(attachType)) {
        		long commentId = Long.parseLong(request.getParameter("commentID"));
        		List<CommentAttach> attaches = DaoManager.getInstance().
        				getTicketDao(user.getCustomerID()).getCommentAttaches(commentId);

        		// Comment zips use application/x-zip while ticket zips use
        		// application/octet-stream.
        		response.setContentType("application/x-zip");

        		List<Attach> l = new ArrayList<Attach>();
        		l.addAll(attaches);

        		response.setHeader("Content-Disposition", "attachment; filename=" +
        				FilenameUtils.getName(commentId + ".zip"));

        		final OutputStream os = response.getOutputStream();
				createZip(os, l);

				os.flush();
				os.close();
        	}
        }
        else {
    		// Ticket and comment attachments come from the DAO by id, while draft and temp
    		// attachments are built from request parameters, their stored path URL-decoded from
    		// the draft or temp parameter.
    		long attachID = Long.parseLong(request.getParameter("attachID"));
    		Attach attach = null;

    		if ("ticket".equals(attachType)) {
    			attach = DaoManager.getInstance().getTicketDao(user.getCustomerID()).
    					getTicketAttach(attachID);
			}
    		else if ("comment".equals(attachType)) {
    			attach = DaoManager.getInstance().getTicketDao(user.getCustomerID()).
    					getCommentAttach(attachID);
    		}
			else if ("draft".equals(attachType)) {
				attach = new DraftAttach();
				attach.setID(attachID);
				attach.setName(URLDecoder.decode(request.getParameter("draft"), "UTF-8"));
			    attach.setDisplayName(request.getParameter("displayName"));
			}
    		else if ("temp".equals(attachType)) {
    			attach = new TempAttach();
    			attach.setID(attachID);
        		attach.setName(URLDecoder.decode(request.getParameter("temp"), "UTF-8"));
        		attach.setDisplayName(request.getParameter("displayName"));
    		}

    		// An unknown attachType, or a DAO lookup that yields null, ends the request here.
    		if (attach == null)
    			return;

    		String dataPath = ServerConfig.getInstance().getServerDataPath() + "/";
    		String file = dataPath + attach.getName();
        	File f = new File(file);
        	// The resolved file must lie within the data folder, so a name with .. segments cannot
        	// read outside it; this check runs before the existence test.
        	if (!isInsideFolder(new File(dataPath), f))
        		return;
        	if (!f.exists())
        		return;

        	response.setCharacterEncoding("UTF-8");

        	String name = FilenameUtils.getName(attach.getName());
        	String extName = FilenameUtils.getExtension(name);
        	// Stored gzip names follow AC_<id>.gz or DR_AC_<id>.gz, e.g. attachment 7 matches
        	// AC_7.gz or DR_AC_7.gz; an uploaded file that merely ends in .gz does not match.
        	String s = "AC_" + attach.getID() + ".gz";
        	String ds = "DR_" + s;
	        String displayName = attach.getDisplayName();

	        // gzip-stored attachments are sent unchanged with a gzip content encoding
	        if ("gz".equalsIgnoreCase(extName) && (s.equalsIgnoreCase(name) ||
	        		ds.equalsIgnoreCase(name))) { //gzip
	        	response.addHeader("Content-Encoding", "gzip");
	        }
	        response.setContentType("application/octet-stream");
	        // Ticket and comment downloads get a quoted filename: IE receives it URL-encoded,
	        // other clients get the UTF-8 bytes reread as ISO-8859-1 so the header carries the raw
	        // UTF-8 byte sequence. Draft and temp downloads use the display name as given,
	        // unquoted.
	        if (!("temp".equals(attachType) || "draft".equals(attachType))){
	        	String fileName = URLEncoder.encode(displayName,"utf-8");
		        if (ie){
		        	 response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		        } else {
		        	response.setHeader("Content-Disposition", "attachment; filename=\"" +
		        			new String(displayName.getBytes("UTF-8"), "ISO-8859-1") + "\"");
		        }
	        } else{
	        	response.setHeader("Content-Disposition", "attachment; filename=" + displayName);
	        }

	        InputStream is = null;
	        try {
	        	is = new FileInputStream(file);
	        	// Copies in 1 KB chunks until read returns -1; the finally block closes the file
	        	// even when writing to the client throws.
	        	byte[] bytes = new byte[1024];
	        	int read;
	        	OutputStream os = response.getOutputStream();
	    		while ((read = is.read(bytes)) != -1) {
	    			os.write(bytes, 0, read);
	    		}

	    		os.flush();
	    		os.close();
			} finally {
				if (is != null)
					is.close();
			}
        }
	}

	/**
	 * Compares canonical paths, which resolves .. segments and symbolic links. The separator is
	 * appended to the base so a sibling such as /data2 does not count as inside /data, while the
	 * folder itself does count.
	 */
	private static boolean isInsideFolder(File folder, File f) throws IOException {
		String base = folder.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * 将附件打包为zip写入输出流。
	 */
	private void createZip(OutputStream os, List<Attach> attaches)
			throws IOException {
		// All entries go into this one stream; closing it at the end writes the zip central
		// directory.
		ZipOutputStream zos = new ZipOutputStream(os);
		List<String> nameArray = new ArrayList<String>();

		for (Attach attach : attaches) {
			String fileName = ServerConfig.getInstance().getServerDataPath() + "/" +
					attach.getName();
			String name = FilenameUtils.getName(attach.getName());
			String extName = FilenameUtils.getExtension(name);
			String s = "AC_" + attach.getID() + ".gz";
	        String displayName = attach.getDisplayName();

	        // 将displayName中非ASCII字符全部转换为下划线
	        int len = displayName.length();
	        StringBuilder builder = new StringBuilder();
	        // isAsciiPrintable also rejects control characters, e.g. a display name of two Chinese
	        // characters plus .pdf becomes __.pdf.
	        for (int i = 0; i < len; i++) {
	        	char c = displayName.charAt(i);
	        	if (CharUtils.isAsciiPrintable(c))
	        		builder.append(c);
	        	else
	        		builder.append("_");
	        }
	        displayName = builder.toString();

	        // 在zip包中有文件重名，自动为其新名字加上“_n”后缀来区分，n为该文件重名后序号
			String newName = getFileName(nameArray, displayName);
			// getFileName already returns a name absent from nameArray; recording it here is what
			// gives later duplicates their suffixes.
			if (!nameArray.contains(newName)) {
				nameArray.add(newName);
			}

			// Files stored as AC_<id>.gz are inflated while copying so the zip entry holds the
			// original content; DR_ names do not match this test and are copied as stored.
			if ("gz".equalsIgnoreCase(extName) && s.equalsIgnoreCase(name)) { //gzip
				zos.putNextEntry(new ZipEntry(newName));
				final GZIPInputStream gzis = new GZIPInputStream(
						new FileInputStream(fileName));
				IOUtils.copy(gzis, zos);
				gzis.close();
			}
			else {
				zos.putNextEntry(new ZipEntry(newName));
				FileInputStream is = new FileInputStream(fileName);
				IOUtils.copy(is, zos);
				is.close();
			}
		}

		zos.close();
	}

	/*
	 * 在zip包中有文件重名，自动为其新名字加上“_n”后缀来区分，n为该文件重名后序号
	 */
	private String getFileName(List<String> nameArray, String name){
		String newName = name;
		int i = 0;

		String baseName = FilenameUtils.getBaseName(name);
        String extName = FilenameUtils.getExtension(name);

		// Tries _1, _2 and so on until the name is unused, e.g. with a.txt and a_1.txt taken,
		// a.txt becomes a_2.txt; a name with no extension, such as readme, becomes readme_1. with
		// a trailing dot.
		while (nameArray.contains(newName)) {
			newName = baseName + "_" + (++i) + "." + extName;
		}

		return newName;
    }

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		// _utp selects the storage kind: upload_draft, upload_temp, or anything else, including
		// absent, for a ticket attachment.
		String uploadType = req.getParameter("_utp");
		User user = null;
		try {
			user = this.getUser(req);
		} catch (UnsupportedEncodingException e3) {
			_logger.error ("Encoding not supported", e3) ;
		}
		if (user == null)
			return;

		long customerID = user.getCustomerID();
		// In desktop mode the customer id comes from the session rather than the user, which
		// requires an existing session holding CUSTOMER_ID; otherwise a NullPointerException
		// follows.
		if (ServerSettings.getInstance().workingWithDesktop())
			customerID = (Long) req.getSession(false).getAttribute("CUSTOMER_ID");
		// DiskFileItemFactory keeps small items in memory and writes larger ones to temporary
		// files, which item.delete() later removes.
		FileItemFactory itemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(itemFactory);
		upload.setHeaderEncoding("UTF-8");
		try {
			//page index
			String formIndex = req.getParameter("index");

			List items = upload.parseRequest(req);
			if ( items!=null && items.size() > 0 ) {

				// A session is created when missing because both progress and results are handed
				// back through it.
				HttpSession session = req.getSession(false);
			    if (session == null)
			    	session = CommonServlet.createSession(req);

				List<Attach> attaches = new ArrayList<Attach>();

				// newId is shared by all files in the request, so every file lands under one draft
				// or ticket id, taken from did or tid on the first file or freshly generated, in
				// which case createNew is set.
				long newId = -1;
				boolean createNew = false;
				for (Object item1 : items) {
				    FileItem item = (FileItem) item1;

				    if (!item.isFormField()) {
						InputStream in = item.getInputStream();
						String fileName = item.getName();
						if (fileName != null && fileName.length() != 0) {
							// Strips any client-side directory part, e.g. C:\docs\a.txt becomes
							// a.txt.
							fileName = FilenameUtils.getName(fileName);
							String extName = FilenameUtils.getExtension(fileName);
							if (extName != null && extName.length() > 0)
								extName = "." + extName;
							final long size = item.getSize();
							Attach attach = null;

							if ("upload_draft".equals(uploadType)) {
								attach = new DraftAttach();
								attach.setID(Dao.nextID());
								attach.setDisplayName(fileName);
								String did = req.getParameter("did");

								if (newId == -1 && did != null) {
									try {
										newId = Long.parseLong(did);
									} catch (NumberFormatException e) {
										_logger.error("get ticket id from request error", e);
									}
								}

								if (newId == -1) {
									createNew = true;
									newId = Dao.nextID();
								}

								attach = TicketFile.createDraftFile(customerID,
										(DraftAttach) attach, newId, in);
							}
							else if ("upload_temp".equals(uploadType)) {
								attach = new TempAttach();
								attach.setID(Dao.nextID());
								attach.setDisplayName(fileName);

								// With a form index an AttachProgress with total set to the item
								// size is put in the session before the copy and passed to
								// createTempFile.
								if (formIndex != null) {
									AttachProgress progress = new AttachProgress();
									progress.setTotal(size);
									progress.setCompleted(0L);
									session.setAttribute("attach_"+formIndex, progress);
									attach = TicketFile.createTempFile((TempAttach) attach, in, progress);
								} else {
									attach = TicketFile.createTempFile((TempAttach) attach, in, null);
								}
							}
							else {
								attach = new TicketAttach();
								attach.setID(Dao.nextID());
								attach.setDisplayName(fileName);
								String tid = req.getParameter("tid");

								if (newId == -1 && tid != null) {
									try {
										newId = Long.parseLong(tid);
									} catch (NumberFormatException e) {
										_logger.error("get ticket id from request error", e);
									}
								}

								if (newId == -1) {
									createNew = true;
									newId = Dao.nextID();
								}
								((TicketAttach) attach).setTicketId(newId);
								attach = TicketFile.createAttachFile(customerID, attach, newId, in);
							}

							// A null result from TicketFile drops that file from the list.
							if (attach != null)
								attaches.add(attach);

							// Closing the stream and deleting the item frees any temporary file
							// the factory created.
							in.close();
							item.delete();
						}
					}
				}

				// With a form index the list goes to attaches_<index>, e.g. index 3 stores
				// attaches_3; without one, a generated id is appended as the last element only
				// when at least one file was stored. Either way any earlier list under that name
				// is replaced.
				String sessionParamName = "attaches";
				if (formIndex != null) {
					sessionParamName += "_"+formIndex;
				} else if (createNew && newId > 0 && attaches.size() > 0) {
					// extra entry carrying the newly generated id
					Attach attach = new Attach();
					attach.setID(newId);
					attaches.add(attach);
				}
				session.setAttribute(sessionParamName, attaches);
			}
		} catch (FileUploadException e1) {
			_logger.error ("FileUploadException", e1) ;
		} catch (IOException e) {
			_logger.error ("IO error", e) ;
		}
	}
}
