/*
 * Export servlet that builds a device report from property search conditions stored in the session
 * under the export ID. It inherits the title and file name of AdvanceSearchResultExportServlet and
 * replaces only the data source and the template.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.Device;
import com.allarel.server.DaoManager;
import com.allarel.server.export.DevicesDataSource;
import com.allarel.server.export.ReportTemplate;
import com.allarel.web.client.search.PropertySearchCondition;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;

public class AdvanceSearchByPropertyResultExportServlet extends AdvanceSearchResultExportServlet {

    public JRDataSource getDataSource(HttpServletRequest request) {
        String exportID = getExportID(request);
        if (exportID != null) {
            @SuppressWarnings("unchecked")
            List<PropertySearchCondition> conditionList = (List<PropertySearchCondition>) request.getSession().getAttribute(exportID);
            // The DAO is chosen by the customer ID held in the session, and the result's data list
            // is taken.
            List<Device> list = DaoManager.getInstance().getAdvanceSearchDao(getCustomID(request)).searchComputers(null, conditionList).getData();
            // A null or empty result gives null, which ExportTemplate.doPost answers with the
            // No_Data message.
            if (list != null && list.size() > 0) {
                return new DevicesDataSource(list);
            }
        }
        return null;
    }

    public String getJasperFilePath(HttpServletRequest request) {
        return ReportTemplate.DEVICES_REPORT_TEMPLATE_FILE;
    }
}
