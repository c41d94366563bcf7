/*
 * Saves uploaded files to the update file path from ServerConfig, ignoring the context base path,
 * and record accepts every upload without storing anything.
 */
package com.allarel.server.servlets.upload;

import com.allarel.server.ServerConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UpdateFileUploadServlet extends FileUploadServlet {
    public UpdateFileUploadServlet() { }

    @Override
    public String getFileSavePath(String basePath, HttpServletRequest request) { return ServerConfig.getInstance().getUpdateFilePath(); }

    @Override
    public boolean record(long customID, List uploadItems, HttpServletRequest request) { return true; }
}
