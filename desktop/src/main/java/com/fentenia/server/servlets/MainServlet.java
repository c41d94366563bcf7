/*
 * Receives multipart uploads from a resolved user and, based on the "_utp" parameter, writes each
 * file part as a customer logo, a user picture or the license file. Each file handled for one of
 * these types produces an Attach record, and the list is stored in the session under "attaches".
 * User pictures are also converted in place, and a 32x32 small thumbnail is produced. A license
 * upload triggers the license to be applied. GET is handled like POST, and destroy stops the
 * ticket and email workers after the base cleanup.
 */
package com.fentenia.server.servlets;

import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.common.utils.FilePath;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketWorker;
import com.fentenia.server.mail.EmailEngine;
import com.fentenia.util.ImageAdjuster;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.apache.commons.io.IOUtils;

public class MainServlet extends ServletBase 
{

	public MainServlet() 
	{
		super();
	}

	public void init() 
	{
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
	{
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) 
	{
		String uploadType = req.getParameter("_utp");
		
		User user = null;

		try
		{
		    user = getUser(req);
		}
		catch(UnsupportedEncodingException e)
		{
			_logger.error("Encoding not supported", e);
		} 

		if (user == null)
		{
		    // Without a resolved user nothing is parsed and the response is left empty.
		    return;
		}

		long customerID = user.getCustomerID();
		
		// Only in desktop edition, the customer ID can be obtained from
		// session attribute.
		if (ServerSettings.getInstance().workingWithDesktop())
		{
			// Replaces the user's own customer ID; this requires an existing session holding a
			// Long under CUSTOMER_ID.
			customerID = (Long)req.getSession(false).getAttribute("CUSTOMER_ID");
		}

		// Create a factory for disk-based file items
		FileItemFactory itemFactory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(itemFactory);
		// Decodes part headers, including the file names, as UTF-8.
		upload.setHeaderEncoding("UTF-8");

		// Parse the request
		try 
		{
			List items = upload.parseRequest(req);

			if (items != null && items.size() > 0)
			{
				FileItem item;
				List<Attach> attaches = new ArrayList<Attach>();
				
				for (Iterator it = items.iterator(); it.hasNext();) 
				{
					item = (FileItem)it.next();

					// Form fields are skipped; only file parts are stored.
					if (!item.isFormField())
					{
						InputStream in = item.getInputStream();
						String fileName = item.getName(); // it could be full path if using IE
				        
						// A file input submitted without a file has an empty name and is skipped.
						if (fileName != null && fileName.length() != 0)
						{
					        // extract file name from possible full path
							fileName = FilenameUtils.getName(fileName);
					        // getExtension returns "" for a name without a dot, which leaves the
					        // target name without an extension; for example, "photo" gives
					        // "thumb".
					        String extName = FilenameUtils.getExtension(fileName);
					       
					        if (extName != null && extName.length() > 0)
					        {
					       		extName = "." + extName;
					        }
					        
					        FileOutputStream out = null;
					        String nFileName = "";
					        Attach attach = null;
					        
							// Write the uploaded file to the system.
					        if ("logo".equals(uploadType))
							{
								// get a target file name with extention
								if (!isImageExtension(extName))
								{
									// A logo with any extension other than the five image types,
									// matched without regard to case, is stored as plain "logo".
									extName = "";
								}
						        nFileName = "logo" + extName;
						        out = new FileOutputStream(ServerConfig.getInstance().getCustomWebDataPath(customerID) + "/" + nFileName);
							}
					        else if ("user_picture".equals(uploadType))
					        {
					        	// get a target file name with extention
						        nFileName = "thumb" + extName;
						        out = new FileOutputStream(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + nFileName);
					        }
					        else if ("upload_license".equals(uploadType))
					        {
					        	attach = new Attach();
								attach.setID(Dao.nextID());
								
					        	// get a target file name
								nFileName = "license.txt";
								attach.setName(nFileName);
								
								out = new FileOutputStream(ServerConfig.getInstance().getWebHome() + "WEB-INF/conf/" + nFileName);
					        }
					        
				        	// For an unknown upload type no stream is opened, so the content is
				        	// not written and no Attach is produced.
				        	if (out != null)
				        	{
				        		IOUtils.copy(in, out);						        		
				        	}
				        	
				        	if ("logo".equals(uploadType))
							{								
				        		attach = new Attach();
								attach.setID(Dao.nextID());
								
				        		// Records the logo path under the customer's base directory rather
				        		// than the absolute path it was written to.
				        		attach.setName(FilePath.getBaseDirectory(customerID) + "/" + nFileName);
							}
					        else if ("user_picture".equals(uploadType))
					        {
					        	attach = new Attach();
								attach.setID(Dao.nextID());
								
					        	attach.setName(FilePath.getBaseDirectory(customerID) + "/" + FilePath.getBaseDirectory(user.getId(), 3) + "/" + nFileName);
					        	//resize big image
					        	ImageAdjuster imgAdjuster;
					        	
					        	// main picture
					        	imgAdjuster = new ImageAdjuster(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + nFileName);
		    					// The first pass converts the saved picture onto itself with the
		    					// adjuster's default size; the second pass, at 32x32, writes the
		    					// small thumbnail alongside it.
		    					imgAdjuster.setTargetName(imgAdjuster.getSourceName());
		    					imgAdjuster.convert();
		    					
		    					// small thumbnail
		    					imgAdjuster.setWidth(32);
		    					imgAdjuster.setHeight(32);
								// Taken from the uploaded name rather than from extName, without
								// the dot; a name with no dot makes lastIndexOf return -1, so the
								// whole name becomes the suffix.
								extName = fileName.substring(fileName.lastIndexOf(".") + 1);
		    					imgAdjuster.setTargetName(ServerConfig.getInstance().getUserWebDataPath(user) + "/" + "thumb_sm." + extName);
		    					imgAdjuster.convert();
					        }
					        else if ("upload_license".equals(uploadType))
					        {
					        	// Runs after the content has been copied to
					        	// WEB-INF/conf/license.txt, so the newly written file is the one
					        	// applied.
					        	CommonServlet.applyLicense();					        	
					        }
							
							if (attach != null)
							{
					            attaches.add(attach);
							}
							
				        	if (out != null)
				        	{
						        out.close();
				        	}
				        	
							in.close();
							// Releases the storage the disk item factory used for this part.
							item.delete();
						}
					}
				}
				
			    HttpSession session = req.getSession(false);

			    if (session == null)
			    {
			    	// A session is created only when the request has none, so the list can always
			    	// be stored.
			    	session = CommonServlet.createSession(req);
			    }

		        // Replaces any earlier list, so only the files from this request are kept.
		        session.setAttribute("attaches", attaches);
			}
		} 
		catch(FileUploadException e) 
		{
			_logger.error("FileUploadException", e);
		} 
		catch(IOException e) 
		{
			_logger.error("IO error", e);
		}
	}

	/**
	 * Expects the extension with its leading dot, as built above; a null or empty value returns
	 * false.
	 */
	private static boolean isImageExtension(String extName)
	{
		return ".png".equalsIgnoreCase(extName) || ".jpg".equalsIgnoreCase(extName)
			|| ".jpeg".equalsIgnoreCase(extName) || ".gif".equalsIgnoreCase(extName)
			|| ".bmp".equalsIgnoreCase(extName);
	}

	/**
	 * Stops the background workers.
	 */
	@Override
	public void destroy() 
	{		
		super.destroy();
		
		TicketWorker.getInstance().stop();
		EmailEngine.getInstance().stop();
	}

}
