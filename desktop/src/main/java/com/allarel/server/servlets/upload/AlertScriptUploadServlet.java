/*
 * Accepts multipart uploads of alert scripts for a customer who is set in the session. Each file
 * part is stored in the agent files directory under a generated numeric name that keeps the
 * client's extension. Form fields are ignored and nothing is written to a database. The generated
 * name is sent back as plain text so the client learns where its file went.
 */
package com.allarel.server.servlets.upload;

import com.common.utils.SimpleIDGenerator;
import com.allarel.server.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AlertScriptUploadServlet extends HttpServlet {
    static Log _logger = LogFactory.getLog(AlertScriptUploadServlet.class);

    /**
     * Static, so every instance of this servlet draws IDs from the same generator.
     */
    static final SimpleIDGenerator ID_GENERATOR = new SimpleIDGenerator();

    public AlertScriptUploadServlet() { }

    public static long nextId() { return ID_GENERATOR.nextID(); }

    protected Long getCustomID(HttpServletRequest request) {
        // Null when the session has no CUSTOMER_ID; any stored value must be a Long for the cast.
        if(request.getSession().getAttribute("CUSTOMER_ID") == null) { return null; }
        return (Long) request.getSession().getAttribute("CUSTOMER_ID");
    }

    /**
     * Synchronized on the servlet instance. The configured directory is created with its parents
     * when it is not already present as a directory.
     */
    protected synchronized String getSavePath() {
        String path = ServerConfig.getInstance().getAgentFilesDir();
        File folder = new File(path);
        if(!folder.exists() || !folder.isDirectory()) { folder.mkdirs(); }
        return path;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Long customID = getCustomID(request);
        // With no customer, a message is written and the stream closed before any upload is
        // parsed.
        if(customID == null) {
            response.getOutputStream().print("Customer does not exist.");
            response.getOutputStream().flush();
            response.getOutputStream().close();
            return;
        }
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try{
            String fileSavePath = getSavePath();
            List items = upload.parseRequest(request);
            for(Object element : items) {
                FileItem item = (FileItem) element;
                if(!item.isFormField()) {
                    long id = nextId();
                    String fileName = item.getName();
                    String ext = FilenameUtils.getExtension(fileName);
                    InputStream in = item.getInputStream();
                    // For example, ID 42 with client name alert.sh gives 42.sh, while a name with
                    // no extension gives "42." because getExtension returns an empty string. The
                    // name is appended to the save path with no separator, so the configured
                    // directory string must end with one.
                    String f =id+"."+ext;
                    FileOutputStream out = new FileOutputStream(fileSavePath+f);
                    IOUtils.copy(in, out);
                    in.close();
                    out.close();
                    // Frees the temporary storage DiskFileItemFactory kept for this part once its
                    // content is copied.
                    item.delete();
                    response.setContentType("text/plain");
                    // One name is printed for each file part, with nothing placed between names.
                    response.getWriter().print(f);
                }
            }
        }catch(FileUploadException ex) {
            // Parse failures are logged and rethrown as ServletException; IOExceptions from
            // copying propagate as declared.
            _logger.error("Upload error", ex);
            throw new ServletException(ex);
        }
    }
}
