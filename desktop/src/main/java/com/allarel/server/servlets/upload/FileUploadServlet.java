/*
 * Provides the shared multipart upload flow that subclasses adapt by choosing the target directory
 * and recording the upload. doPost rejects requests with no customer in the session, creates the
 * directory via getFileSavePath, parses the parts and lets record veto the upload. It then copies
 * each file part to disk under its client base name. While copying it can publish a
 * percent-complete value into the session under an uploadID form value, matched to files by
 * position. GET requests take the same path.
 */
package com.allarel.server.servlets.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

abstract public class FileUploadServlet extends HttpServlet {
    static Log _logger = LogFactory.getLog(FileUploadServlet.class);

    public FileUploadServlet() { }

    protected Long getCustomID(HttpServletRequest request) {
        // Null when the session lacks CUSTOMER_ID; a stored value must be a Long.
        if(request.getSession().getAttribute("CUSTOMER_ID") == null) { return null; }
        return (Long) request.getSession().getAttribute("CUSTOMER_ID");
    }
    /**
     * Synchronized on the instance. It hands the web application's real root path to the subclass
     * and creates the returned directory with its parents if needed. Because it runs before
     * record, subclasses can leave request attributes here for record to read.
     */
    protected synchronized String createFileSavePath(HttpServletRequest request) {
        String basePath = getServletContext().getRealPath("/");
        String fileSavePath = getFileSavePath(basePath, request);
        File folder = new File(fileSavePath);
        if(!folder.exists() || !folder.isDirectory()) { folder.mkdirs(); }
        return fileSavePath;
    }
    /**
     * Called once per upload, before parsing; basePath is the real path of the context root.
     */
    abstract public String getFileSavePath(String basePath, HttpServletRequest request);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException { doPost(request, response); }

    /**
     * Called after parsing and before any file is copied. Returning false sends "Failed to save
     * data." and ends the request with nothing written to the save directory.
     */
    abstract public boolean record(long customID, List uploadItems, HttpServletRequest request);
    /**
     * True only when the session holds a customer ID. doPost has already required one, so in that
     * flow it is true unless a subclass overrides it.
     */
    public boolean isNeedUploadProgress(HttpServletRequest request) { return getCustomID(request) != null; }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        Long customID = getCustomID(request);
        if(customID == null) {
            response.getOutputStream().print("Customer does not exist.");
            response.getOutputStream().flush();
            response.getOutputStream().close();
            return;
        }
        try{
            String fileSavePath = createFileSavePath(request);
            List items = upload.parseRequest(request);
            if(!record(customID, items, request)) { response.getOutputStream().println("Failed to save data."); response.getOutputStream().close(); return; }
            // find upload IDs of all files
            List<String> uploadIDList = new ArrayList<>();
            List<FileItem> files = new ArrayList<>();
            for (Object element : items) {
                FileItem item = (FileItem) element;
                if (!item.isFormField()) { files.add(item); }
                else {
                    // IDs are kept in form order; later the i-th ID is paired with the i-th file
                    // part.
                    if ("uploadID".equals(item.getFieldName())) { uploadIDList.add(item.getString()); }
                }
            }
            boolean isNeedUploadProgress = isNeedUploadProgress(request);
            for (int i = 0; i < files.size(); i++) {
                FileItem item = files.get(i);
                if(!item.isFormField()) {
                    String uploadID = null;
                    if(!uploadIDList.isEmpty()) { uploadID = uploadIDList.get(i); }
                    int n;
                    long completedSize = 0;
                    InputStream in = item.getInputStream();
                    // FilenameUtils.getName drops any directory part of the client-supplied name,
                    // so only the base name is joined to the save path. An existing file with that
                    // name is overwritten.
                    FileOutputStream out = new FileOutputStream(fileSavePath + File.separatorChar + FilenameUtils.getName(item.getName()));
                    byte[] buffer = new byte[1024];
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        if (isNeedUploadProgress && uploadID != null) {
                            completedSize += n;
                            // Recomputed after every 1024-byte chunk. For a 3000-byte file the
                            // stored values are 34 (1024/3000), 68 (2048/3000), then 100.
                            request.getSession().setAttribute(uploadID, calculatePercent(completedSize, item.getSize()));
                        }
                    }
                    in.close();
                    out.close();
                    // An empty file never enters the copy loop, so completedSize stays 0 and 100
                    // is stored directly to mark it done.
                    if (isNeedUploadProgress && uploadID != null && completedSize == 0) { request.getSession().setAttribute(uploadID, 100L); }
                    // Removes the part's temporary storage once it has been copied.
                    item.delete();
                }
            }
        }catch(FileUploadException ex) {
            _logger.error("Upload error", ex);
            throw new ServletException(ex);
        }
    }

    /**
     * Gives 100 as soon as completedSize reaches totalSize, which also covers a totalSize of 0
     * without dividing by it. Otherwise the ratio is rounded: 1 of 3 bytes is 33.33, giving 33.
     */
    protected long calculatePercent(long completedSize, long totalSize) {
        if (completedSize >= totalSize) { return 100; }
        double d1 = completedSize + 0D;
        double d2 = totalSize + 0D;
        return Math.round(d1 / d2 * 100.0);
    }
}
