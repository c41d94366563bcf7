/*
 * Stores uploaded scripts in the customer's script directory from ServerConfig. Each file part is
 * recorded through the file DAO as both a file and a script, with directory customerID/scripts/,
 * its base name, the owner parameter as uploader and the current time.
 */
package com.allarel.server.servlets.upload;

import com.allarel.server.DaoManager;
import com.allarel.server.ServerConfig;
import com.allarel.server.file.FileDao;
import com.allarel.task.FileInfo;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

public class ScriptUploadServlet extends FileUploadServlet {
    public ScriptUploadServlet() { }

    @Override
    public String getFileSavePath(String basePath, HttpServletRequest request) {
        // The base doPost has already rejected requests without a customer, so the unboxing gets a
        // value.
        long customID = getCustomID(request);
        return ServerConfig.getInstance().getCustomScriptsDir(customID);
    }

    @Override
    public boolean record(long customerID, List uploadItems, HttpServletRequest request) {
        String owner = request.getParameter("owner");
        // A missing or blank owner rejects the upload before any file reaches disk.
        if(owner == null || owner.trim().length() < 1) { return false; }
        String dir = customerID + "/scripts/";
        for(Object o : uploadItems) {
            FileItem item = (FileItem) o;
            if(!item.isFormField()) {
                FileDao dao = DaoManager.getInstance().getFileDao(customerID);
                FileInfo file = new FileInfo();
                file.setDirectory(dir);
                file.setName(FilenameUtils.getName(item.getName()));
                file.setUploader(owner);
                file.setTime(new Date());
                try{
                    // Both calls use the same FileInfo. An SQLException from either returns false,
                    // making the base reply "Failed to save data."
                    dao.addFile(file);
                    dao.addScript(file);
                }catch(SQLException e) { _logger.error("", e); return false; }
            }
        }
        return true;
    }
}
