/*
 * Export servlet for device search results: it reads the SimpleSearchCondition stored under the
 * export ID and picks a DAO query by its condition type. Name, manufacturer and IP searches use
 * the search DAO, while the all-devices and device-type lookups use the inventory DAO. Each
 * non-empty list is wrapped in a DevicesDataSource, and ExportTemplate.doPost renders it with the
 * device template under the title and file name given here.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.server.DaoManager;
import com.allarel.server.SearchDao;
import com.allarel.server.export.DevicesDataSource;
import com.allarel.server.export.ReportTemplate;
import com.allarel.web.client.search.SearchTypes.SearchConditionTypes;
import com.allarel.web.client.search.SimpleSearchCondition;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class DeviceExportServlet extends ExportTemplate {
    
    /**
     * Hides the inherited ExportTemplate._logger, so errors are logged under this class's name.
     */
    static Log _logger = LogFactory.getLog(DeviceExportServlet.class);
    
    /**
     * Turns null and empty lists into null, so the base class reports no data rather than
     * rendering an empty report.
     */
    private DevicesDataSource getDevicesDataSource(List<Device> devices) {
        if (devices != null && devices.size() > 0) {
            return new DevicesDataSource(devices);
        }
        return null;
    }
    
    @Override
    public JRDataSource getDataSource(HttpServletRequest request) {
        String exportID = getExportID(request);
        if (exportID != null) {
            // If the attribute is missing, the condition is null and the switch throws
            // NullPointerException, which the catch turns into a logged error and a null result.
            SimpleSearchCondition simpleSearchCondition = (SimpleSearchCondition) request.getSession().getAttribute(exportID);
            try {
                List<Device> devices;
                switch (simpleSearchCondition.getSearchConditionType()) {
                    case SearchConditionTypes.DEVICE_NAME: {
                        SearchDao dao = DaoManager.getInstance().getSearchDao(getCustomID(request));
                        // The search value is cast to String; a value of another type throws
                        // ClassCastException, which is caught below.
                        PagingLoadResult<Device> result = dao.getDevicesByDeviceName(null, (String) simpleSearchCondition.getSearchValue());
                        devices = result.getData();
                        return getDevicesDataSource(devices);
                    }
                    case SearchConditionTypes.DEVICE_MANUFACTURER: {
                        SearchDao dao = DaoManager.getInstance().getSearchDao(getCustomID(request));
                        devices = dao.getDevicesByManufacturer(null, (String) simpleSearchCondition.getSearchValue()).getData();
                        return getDevicesDataSource(devices);
                    }
                    case SearchConditionTypes.ALL:
                        // The ALL case ignores the search value and calls getDevices on the
                        // inventory DAO.
                        devices = DaoManager.getInstance().getInventoryDao(getCustomID(request)).getDevices();
                        return getDevicesDataSource(devices);

                    case SearchConditionTypes.DEVICE_TYPE:
                        // For this case the search value must be a DeviceType object, not a
                        // string.
                        DeviceType deviceType = (DeviceType) simpleSearchCondition.getSearchValue();
                        devices = DaoManager.getInstance().getInventoryDao(getCustomID(request)).getDeviceByType(deviceType, null).getData();
                        return getDevicesDataSource(devices);
                    case SearchConditionTypes.IP:
                        devices = DaoManager.getInstance().getSearchDao(getCustomID(request)).getDevicesByIP(null, (String) simpleSearchCondition.getSearchValue()).getData();
                        return getDevicesDataSource(devices);
                    // Any other condition type produces no data.
                    default:
                        return null;
                }
            } catch (Exception exc) {
                _logger.error("error", exc);
                return null;
            }
        }
        return null;
    }
    
    /**
     * doPost passes this string as the REPORT_TITLE report parameter.
     */
    public String getExportTitle(HttpServletRequest request) {
        return "Devices";
    }
    
    /**
     * Gives names like Devices-yyyyMMdd.pdf from the server's current date.
     */
    public String getDownloadFileName(HttpServletRequest request) {
        StringBuffer fileName = new StringBuffer("Devices");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        fileName.append("-").append(sdf.format(new Date())).append(".pdf");
        return fileName.toString();
    }
    
    public String getJasperFilePath(HttpServletRequest request) {
        return ReportTemplate.DEVICES_REPORT_TEMPLATE_FILE;
    }
}
