/*
 * Supplies the software-specific parts of a PDF report export. It finds the search condition saved
 * in the session under the request's export ID and runs the matching software query for the
 * request's customer. A non-empty result is wrapped in a SoftwareDataSource. The title, the dated
 * file name and the software template path come from the remaining overrides.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.server.DaoManager;
import com.allarel.server.export.ReportTemplate;
import com.allarel.server.export.SoftwareDataSource;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SoftwareExportServlet extends ExportTemplate {
    static Log _logger = LogFactory.getLog(SoftwareExportServlet.class);

    public SoftwareExportServlet() { }

    /**
     * Returns null for both a null list and an empty one; only a list holding at least one entry
     * is wrapped.
     */
    private SoftwareDataSource getSoftwareDataSource(List<CustomerSoftwareInfo> softwares) { if(softwares != null && softwares.size() > 0) { return new SoftwareDataSource(softwares); } return null; }

    @Override
    public JRDataSource getDataSource(HttpServletRequest request) {
        List<CustomerSoftwareInfo> softwares = null;
        String exportID = getExportID(request);
        if(exportID != null) {
            // The condition must have been put in the session under this export ID earlier. A
            // missing one makes the switch call fail inside the try, and the catch turns that into
            // a logged error and null.
            SimpleSearchCondition simpleSearchCondition = (SimpleSearchCondition) request.getSession().getAttribute(exportID);
            try {
                switch(simpleSearchCondition.getSearchConditionType()) {
                    case SearchConditionTypes.SOFTWARE_NAME:
                        // Search by name or manufacturer casts the stored value to String and
                        // unwraps the list with getData(). The ALL case reads the full list
                        // straight from the software DAO.
                        softwares = DaoManager.getInstance().getSearchDao(getCustomID(request)).getSoftwaresByName(null, (String)(simpleSearchCondition.getSearchValue())).getData();
                        return getSoftwareDataSource(softwares);
                    case SearchConditionTypes.SOFTWARE_MANUFACTURER:
                        softwares = DaoManager.getInstance().getSearchDao(getCustomID(request)).getSoftwaresByManufacturer(null, (String)(simpleSearchCondition.getSearchValue())).getData();
                        return getSoftwareDataSource(softwares);
                    case SearchConditionTypes.ALL:
                        softwares = DaoManager.getInstance().getSoftwareDao(getCustomID(request)).getSoftwares();
                        return getSoftwareDataSource(softwares);
                    // Unknown condition types leave the switch and reach the final null.
                    default:
                        break;
                }
            }catch(Exception exc) { _logger.error("error", exc); return null; }
        }
        return null;
    }
    @Override
    public String getExportTitle(HttpServletRequest request) { return "Software"; }
    /**
     * The file name uses the plural "Softwares", unlike the title. It is followed by a dash, the
     * current date as eight digits (year, month, day) and ".pdf".
     */
    @Override
    public String getDownloadFileName(HttpServletRequest request) { StringBuffer fileName = new StringBuffer("Softwares"); SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); fileName.append("-").append(sdf.format(new Date())).append(".pdf"); return fileName.toString(); }

    @Override
    public String getJasperFilePath(HttpServletRequest request) { return ReportTemplate.SOFTWARE_REPORT_TEMPLATE_FILE; }
}
