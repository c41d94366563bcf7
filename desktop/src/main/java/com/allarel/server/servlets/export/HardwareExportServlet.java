/*
 * Export servlet for hardware component results: it reads the SimpleSearchCondition stored under
 * the export ID and runs a name, manufacturer or all-hardware query. Non-empty component lists
 * become a HardwareDataSource, which ExportTemplate.doPost renders with the hardware template
 * under the title and file name given here.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.Component;
import com.allarel.server.DaoManager;
import com.allarel.server.export.HardwareDataSource;
import com.allarel.server.export.ReportTemplate;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class HardwareExportServlet extends ExportTemplate {
    
    /**
     * Hides ExportTemplate's _logger, so errors here are logged under this class's name.
     */
    static Log _logger = LogFactory.getLog(HardwareExportServlet.class);
    
    /**
     * Null or empty lists become null, which doPost reports as no data.
     */
    private HardwareDataSource getHardwareDataSource(List<Component> hardwares) {
        if (hardwares != null && hardwares.size() > 0) {
            return new HardwareDataSource(hardwares);
        }
        return null;
    }
    
    public JRDataSource getDataSource(HttpServletRequest request) {
        List<Component> hardwares = null;
        String exportID = getExportID(request);
        HardwareDataSource hardwareDataSource;
        if (exportID != null) {
            // A missing attribute leaves the condition null; the switch then throws
            // NullPointerException, which the catch logs before returning null.
            SimpleSearchCondition simpleSearchCondition = (SimpleSearchCondition) request.getSession().getAttribute(exportID);
            try {
                switch (simpleSearchCondition.getSearchConditionType()) {
                    case SearchConditionTypes.COMPONENT_NAME:
                        // The search value is cast to String; a value of another type throws
                        // ClassCastException, which is caught below.
                        hardwares = DaoManager.getInstance().getSearchDao(getCustomID(request)).getHardwaresByName(null, (String) simpleSearchCondition.getSearchValue()).getData();
                        return getHardwareDataSource(hardwares);
                    case SearchConditionTypes.COMPONENT_MANUFACTURER:
                        hardwares = DaoManager.getInstance().getSearchDao(getCustomID(request)).getHardwaresByManufacturer(null, (String) simpleSearchCondition.getSearchValue()).getData();
                        return getHardwareDataSource(hardwares);
                    // Only ALL breaks out of the switch, and every other case returns directly, so
                    // hardwareDataSource is always assigned when the return after the try is
                    // reached.
                    case SearchConditionTypes.ALL:
                        hardwares = DaoManager.getInstance().getInventoryDao(getCustomID(request)).getHardwares();
                        hardwareDataSource = getHardwareDataSource(hardwares);
                        break;
                    // Any other condition type produces no data.
                    default:
                        return null;
                }
            } catch (Exception exc) {
                _logger.error("error", exc);
                return null;
            }
            return hardwareDataSource;
        }
        return null;
    }
    
    public String getExportTitle(HttpServletRequest request) {
        return "Hardwares";
    }
    
    /**
     * Gives names like Hardwares-yyyyMMdd.pdf from the server's current date.
     */
    public String getDownloadFileName(HttpServletRequest request) {
        StringBuffer fileName = new StringBuffer("Hardwares");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        fileName.append("-").append(sdf.format(new Date())).append(".pdf");
        return fileName.toString();
    }
    
    public String getJasperFilePath(HttpServletRequest request) {
        return ReportTemplate.HARDWARE_REPORT_TEMPLATE_FILE;
    }
}
