/*
 * Accepts an uploaded license file, writes it as license.txt in WEB-INF/conf under the configured
 * server base path, then calls CommonServlet.applyLicense. It reuses the base class's directory
 * creation, upload-ID pairing and progress reporting but replaces doPost. As a result it does not
 * check for a customer ID and does not call record. Progress values are stored only when the
 * session holds a customer ID.
 */
package com.allarel.server.servlets.upload;

import com.common.server.CommonServlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class LicenseUploadServlet extends FileUploadServlet {
    public LicenseUploadServlet() { }

    @Override
    public String getFileSavePath(String basePath, HttpServletRequest request) { return CommonServlet.getConfig().getServerBasePath() + "WEB-INF/conf"; }

    @Override
    public boolean record(long customID, List uploadItems, HttpServletRequest request) { return true; }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // no need to record file into database
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try{
            String fileSavePath = createFileSavePath(request);
            List items = upload.parseRequest(request);
            // find upload IDs of all files
            List<String> uploadIDList = new ArrayList<>();
            List<FileItem> files = new ArrayList<>();
            for (Object element : items) {
                FileItem item = (FileItem) element;
                if (!item.isFormField()) { files.add(item); }
                else {
                    if ("uploadID".equals(item.getFieldName())) { uploadIDList.add(item.getString()); }
                }
            }
            // False when the session has no customer ID, and then no progress values are stored.
            boolean isNeedUploadProgress = isNeedUploadProgress(request);
            for (int i = 0; i < files.size(); i++) {
                FileItem item = files.get(i);
                if(!item.isFormField()) {
                    String uploadID = null;
                    if(!uploadIDList.isEmpty()) { uploadID = uploadIDList.get(i); }
                    int n;
                    long completedSize = 0;
                    InputStream in = item.getInputStream();
                    // Every file part is written to the same license.txt, so with several parts
                    // the last one copied is what remains. The client file name is not used.
                    FileOutputStream out = new FileOutputStream(fileSavePath + "/license.txt");
                    byte[] buffer = new byte[1024];
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (isNeedUploadProgress && uploadID != null) {
                            completedSize += n;
                            request.getSession().setAttribute(uploadID, calculatePercent(completedSize, item.getSize()));
                        }
                    }
                    in.close();
                    out.close();
                    // An empty upload skips the copy loop, so 100 is stored directly.
                    if (isNeedUploadProgress && uploadID != null && completedSize == 0) { request.getSession().setAttribute(uploadID, 100L); }
                    item.delete();
                }
            }
            // Runs once, after all parts are written, and only if parsing and copying raised no
            // exception.
            CommonServlet.applyLicense();
        }catch(FileUploadException ex) {
            // Parse errors are logged and rethrown, so applyLicense is not reached.
            _logger.error("Upload error", ex);
            throw new ServletException(ex);
        }
    }
}
