/*
 * Export servlet for advanced search results; ExportTemplate.doPost calls these hooks for the
 * rows, title, download name and template. The AdvanceSearchCondition is read from the session
 * under the request's exportDataID parameter.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.InventoryObject;
import com.allarel.server.DaoManager;
import com.allarel.server.export.AdvanceSearchDataSource;
import com.allarel.server.export.ReportTemplate;
import com.allarel.web.client.search.AdvanceSearchCondition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;

public class AdvanceSearchResultExportServlet extends ExportTemplate {

	public JRDataSource getDataSource(HttpServletRequest request) {
		String exportID = getExportID(request);
		if (exportID != null ){
			// The attribute must be an AdvanceSearchCondition; any other type throws
			// ClassCastException, which doPost does not catch.
			AdvanceSearchCondition asc = (AdvanceSearchCondition) request.getSession().getAttribute(exportID);
			List<InventoryObject> list = DaoManager.getInstance().getAdvanceSearchDao(getCustomID(request)).search(asc);
			// Null or empty results return null, so doPost sends the No_Data message instead of an
			// empty report.
			if (list != null && list.size() > 0) {
				return new AdvanceSearchDataSource(list);
			}
		}
		return null;
	}

    @Override
	public String getExportTitle(HttpServletRequest request) {
		return "Advanced Search";
	}

	@Override
	public String getDownloadFileName(HttpServletRequest request) {
		// Gives names like Advance-Search-Results-yyyyMMdd.pdf, using the server's current date in
		// its default time zone.
		StringBuffer fileName = new StringBuffer();
		fileName.append("Advance-Search-Results");
		// A new SimpleDateFormat is made per call because instances are not thread-safe and
		// servlet calls run concurrently.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		fileName.append("-").append(sdf.format(new Date())).append(".pdf");
		return fileName.toString();
	}

	@Override
	public String getJasperFilePath(HttpServletRequest request) {
		return ReportTemplate.DEVICES_REPORT_TEMPLATE_FILE;
    }
}
