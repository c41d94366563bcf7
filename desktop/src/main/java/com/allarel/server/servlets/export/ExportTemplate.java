/*
 * Base servlet for report downloads: doPost asks the subclass for a template path and a data
 * source, fills the template with JasperReports and streams the result. The subclass hooks build
 * their data from a session attribute named by the exportDataID parameter. Once data is found,
 * that attribute is removed before rendering, so a second request with the same ID finds nothing
 * to export.
 */
package com.allarel.server.servlets.export;

import com.common.server.ServerBundle;
import com.allarel.server.ServiceConstant;
import com.allarel.server.export.Exporter;
import com.allarel.web.common.CommunicateParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public abstract class ExportTemplate extends HttpServlet implements CommunicateParameters.ExportParameters, ServiceConstant {

	static Log _logger = LogFactory.getLog(ExportTemplate.class);

	/**
	 * Only pdf and csv, in any letter case, give an exporter; any other or missing exportType
	 * gives null, which is handed to Exporter as is.
	 */
	private JRExporter getExporterByExportType(String exportType) {
		if ("pdf".equalsIgnoreCase(exportType)) {
			return new JRPdfExporter();
		} else if ("csv".equalsIgnoreCase(exportType)) {
			return new JRCsvExporter();
		}
		return null;
	}
    
	/**
	 * GET requests are handled exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	public long getCustomID(HttpServletRequest request) {
		// Unboxes the session's CUSTOMER_ID, throwing NullPointerException if it is missing or
		// ClassCastException if it is not a Long.
		return (Long)request.getSession().getAttribute("CUSTOMER_ID");
	}

	protected String getExportID(HttpServletRequest request) {
		return request.getParameter("exportDataID");
	}

	public abstract JRDataSource getDataSource(HttpServletRequest request);
	public abstract String getExportTitle(HttpServletRequest request);

	/**
	 * Fixed report parameters: only REPORT_TITLE comes from the subclass, and CREATE_TIME is the
	 * time of the request.
	 */
	private HashMap<String, Object> getParameters(HttpServletRequest request) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("TABLE_HEADER", "Report");
		parameters.put("CREATE_TIME", new Date());
		parameters.put("DESCRIPTION", "");
		parameters.put("COPY_RIGHT", "");
		parameters.put("REPORT_TITLE", getExportTitle(request));
		return parameters;
	}

	/**
	 * Writes the text to the response body; an IOException is logged and otherwise ignored.
	 */
	private void printErrorInfo(HttpServletResponse response, String errorMsg) {
        PrintWriter out;
        try {
            out = response.getWriter();
            out.println(errorMsg);
        } catch (IOException ioe) {
			_logger.error("error", ioe);
        }
	}

	public abstract String getDownloadFileName(HttpServletRequest request);
	public abstract String getJasperFilePath(HttpServletRequest request);

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		String exportType = request.getParameter("exportType");
		String jasperFile = getJasperFilePath(request);

        // The template is checked before the data source, so no DAO query runs when there is no
        // template.
        if (jasperFile == null) {
			printErrorInfo(response, "Can't find template file.");
			return;
        }

		JRDataSource dataSource = getDataSource(request);
		if (dataSource == null) {
			// The encoding is set before printErrorInfo calls getWriter, since it has no effect
			// once the writer has been obtained.
			response.setCharacterEncoding("utf-8");
			printErrorInfo(response, ServerBundle.getMessage(request, "No_Data"));
			return;
		}
		System.out.println("=========================current export id is: " + getExportID(request));
		// The stored condition is removed only when data was found; after an empty result it stays
		// in the session and the same ID can be tried again.
		request.getSession().removeAttribute(getExportID(request));
		System.out.println("=========================the export id: " + getExportID(request) + " content has been remove!");
		Exporter exporter = new Exporter(jasperFile, getExporterByExportType(exportType));
		exporter.setDataSource(dataSource);
		exporter.setParameters(getParameters(request));
		
        OutputStream out = null;

        try {
            response.setContentType("application/octet-stream");
			// The file name comes from the subclass and is sent unquoted.
			response.setHeader("Content-Disposition", "inline; filename=" + getDownloadFileName(request));
            out = response.getOutputStream();
            exporter.export(out);
			out.flush();
            out.close();
		} catch (JRException e) {
            try {
                // Only export throws JRException here, and it runs after out has been assigned, so
                // the text goes into the same response stream.
                out.write("Export Error".getBytes());
			} catch (IOException e1) {
                _logger.error("error", e1);
			}
		} catch (IOException e) {
            _logger.error("error", e);
		}
	}
}
