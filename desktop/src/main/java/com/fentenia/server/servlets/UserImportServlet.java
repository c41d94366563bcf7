/*
 * Imports users from uploaded CSV files for the signed-in user's customer. `doPost` resolves the
 * customer, parses the multipart request and, for each file part, runs `UserImporter` with a
 * delimiter and an update flag taken from request parameters, then bulk-adds the resulting users.
 * The outcome is reported through an `Attach`: its name is a status code, its display name holds
 * the importer's error text, and it is stored in the session under `attaches`. `doGet` simply
 * calls `doPost`.
 */
package com.fentenia.server.servlets;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.data.UserImportCsv;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.UserImporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public class UserImportServlet extends ServletBase {

	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		this.doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		User user = null;
		try {
			// If `getUser` fails on encoding, the error is logged and `user` stays null, so
			// nothing is imported.
			user = getUser(req);
		} catch (UnsupportedEncodingException e) {
			_logger.error("Encoding not supported", e);
		}
		if (user == null) {
			return;
		}
		long customerID = user.getCustomerID();
		// In desktop mode the customer comes from the session's `CUSTOMER_ID` instead of the user,
		// which needs an existing session.
		if(ServerSettings.getInstance().workingWithDesktop())
			customerID = (Long)req.getSession(false).getAttribute("CUSTOMER_ID");
		FileItemFactory itemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(itemFactory);
		upload.setHeaderEncoding("UTF-8");
		try {
			List items = upload.parseRequest(req);
			if (items != null && items.size() > 0) {
				Attach attach = null;
				for (Object item1 : items) {					
					FileItem item = (FileItem) item1;
					// Form fields are skipped, and so are file parts with no file name.
					if (!item.isFormField()) {
						InputStream in = item.getInputStream();
						String fileName = item.getName();
						if (fileName == null || fileName.length() == 0)
							continue;
						fileName = FilenameUtils.getName(fileName);
						String extName = FilenameUtils.getExtension(fileName);
						if (extName != null && extName.length() > 0) {
							extName = "." + extName;
						}

						attach = new Attach();
						attach.setID(Dao.nextID());

						StringBuffer errBuffer = new StringBuffer();
						UserImportCsv.UserImportCsvOption csvImportOption = new UserImportCsv.UserImportCsvOption();
						
						// Existing users are updated only when the parameter is exactly "true".
						boolean updateExistingUsers = "true".equals(req.getParameter("update_existing_users"));
						
						// gets delimiter
						String delimiterStr = req.getParameter("delimiter");
						if (delimiterStr != null && delimiterStr.length() > 0) {
							// Only the first character counts, so ";;" means ";". Without the
							// parameter the option keeps its default.
							int delimiterChar = delimiterStr.charAt(0);
							csvImportOption.setDelimiterChar(delimiterChar);
						}
						
						csvImportOption.setUpdateExistingUsers(updateExistingUsers);
						
						List<User> userList = UserImporter.getInstance(customerID).doImport(in, errBuffer, csvImportOption);
						// Errors and imported users can both be present, for example when some
						// rows fail and others parse.
						boolean errorOccurred = (errBuffer.length() > 0);
						if (errorOccurred) {
							attach.setDisplayName(errBuffer.toString());
						}
						// `bulkAddUsers` runs only when at least one user was parsed. The status
						// is `import_user_failed` with no users, `import_user_partly_failed` with
						// users plus errors, and `import_user_succeed` otherwise.
						if (userList.size() == 0) {
							attach.setName("import_user_failed");
						} else {
							DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(userList, updateExistingUsers);
							attach.setName(errorOccurred ? "import_user_partly_failed" : "import_user_succeed");
						}
						in.close();
						// `delete` frees the storage that `DiskFileItemFactory` used for this
						// part.
						item.delete();
					}
				}
				// `attach` is replaced for each file part, so the session list holds only the last
				// file's result. Nothing is stored when no file part was processed.
				HttpSession session = req.getSession(false);
				if(session != null) {
					if(attach != null) {
						List<Attach> attaches = new ArrayList<>();
						attaches.add(attach);
						session.setAttribute("attaches", attaches);
					}
				}
			}
		} catch (FileUploadException e) {
			_logger.error("FileUploadException", e);
		} catch (IOException e) {
			_logger.error("IO error", e);
		}
	}

}
