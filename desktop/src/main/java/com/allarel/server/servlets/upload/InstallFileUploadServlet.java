/*
 * Stores uploaded install files for a customer package and records each file against that package
 * through the file DAO. The package ID comes from the id request parameter, or a new one is
 * generated when it is -1. That ID selects the directory customerID/packages/id/ under the
 * customers directory and is sent back as plain text after the upload.
 */
package com.allarel.server.servlets.upload;

import com.common.server.Dao;
import com.common.utils.SimpleIDGenerator;
import com.allarel.server.DaoManager;
import com.allarel.server.ServerConfig;
import com.allarel.server.file.FileDao;
import com.allarel.task.FileInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;

public class InstallFileUploadServlet extends FileUploadServlet {
    private SimpleIDGenerator _idGenerator = new SimpleIDGenerator();

    public InstallFileUploadServlet() { }

    @Override
    public String getFileSavePath(String basePath, HttpServletRequest request) {
        // The base doPost rejects requests without a customer ID before calling this, so the
        // unboxing has a value.
        long customerID = getCustomID(request);
        // The id parameter must be present and numeric; -1 asks Dao.nextID() for a new package ID.
        long id = Long.parseLong(request.getParameter("id"));
        if(id == -1) { id = Dao.nextID(); }
        // Kept on the request because record and this class's doPost read it later in the same
        // request, which needs this method to run first, as the base doPost arranges.
        request.setAttribute("package_id", id);
        String dir = customerID + "/packages/" + id + "/";
        return ServerConfig.getInstance().getCustomersDir() + dir;
    }

    @Override
    public boolean record(long customerID, List uploadItems, HttpServletRequest request) {
        String owner = request.getParameter("owner");
        // A missing or blank owner makes record return false, so the base stops before any file is
        // written.
        if(owner == null || owner.trim().length() < 1) { return false; }
        long pid = (Long) request.getAttribute("package_id");
        String dir = customerID + "/packages/" + pid + "/";
        for(Object o : uploadItems) {
            FileItem item = (FileItem) o;
            if(!item.isFormField()) {
                // File parts with no name are skipped and not recorded.
                if(item.getName() == null) { continue; }
                FileDao dao = DaoManager.getInstance().getFileDao(customerID);
                FileInfo file = new FileInfo();
                file.setDirectory(dir);
                file.setName(FilenameUtils.getName(item.getName()));
                file.setUploader(owner);
                file.setTime(new Date());
                try{
                    dao.addPackageFile(file, pid);
                }catch(SQLException e) { _logger.error("", e); return false; }
            }
        }
        return true;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        super.doPost(request, response);
        response.setContentType("text/plain");
        // Prints the package ID, including one newly generated for -1.
        response.getWriter().print(request.getAttribute("package_id"));
    }
}
