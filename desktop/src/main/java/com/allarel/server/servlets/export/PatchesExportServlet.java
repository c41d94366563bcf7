/*
 * Supplies the patch-specific parts of a PDF report export. getDataSource reads the search
 * condition stored in the session under the request's export ID. It runs the patch query that
 * matches the condition's type for the request's customer and wraps a non-empty result in a
 * PatchDataSource. The other overrides return a fixed title, a dated file name and the patch
 * template path.
 */
package com.allarel.server.servlets.export;

import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.server.DaoManager;
import com.allarel.server.export.PatchDataSource;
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

public class PatchesExportServlet extends ExportTemplate {
    static Log _logger = LogFactory.getLog(PatchesExportServlet.class);

    public PatchesExportServlet() { }

    /**
     * A null list and an empty list both give null, so a data source exists only when at least one
     * patch was found.
     */
    private PatchDataSource getPatchesDataSource(List<CustomerPatchInfo> patches) { if(patches != null && patches.size() > 0) { return new PatchDataSource(patches); } return null; }

    @Override
    public JRDataSource getDataSource(HttpServletRequest request) {
        List<CustomerPatchInfo> patches = null;
        String exportID = getExportID(request);
        if(exportID != null) {
            // A search must already be stored in the session under this export ID. If none is, the
            // null condition fails on its first call inside the try, which is caught and gives
            // null.
            SimpleSearchCondition simpleSearchCondition = (SimpleSearchCondition) request.getSession().getAttribute(exportID);
            try {
                switch(simpleSearchCondition.getSearchConditionType()) {
                    case SearchConditionTypes.PATCH_NAME:
                        // Name and manufacturer searches cast the stored value to String and take
                        // the list from the result's getData(). The ALL case instead reads every
                        // patch from the software DAO.
                        patches = DaoManager.getInstance().getSearchDao(getCustomID(request)).getPatchesByName(null, (String)(simpleSearchCondition.getSearchValue())).getData();
                        return getPatchesDataSource(patches);
                    case SearchConditionTypes.PATCH_MANUFACTURER:
                        patches = DaoManager.getInstance().getSearchDao(getCustomID(request)).getPatchesByManufacturer(null, (String)(simpleSearchCondition.getSearchValue())).getData();
                        return getPatchesDataSource(patches);
                    case SearchConditionTypes.ALL:
                        patches = DaoManager.getInstance().getSoftwareDao(getCustomID(request)).getPatches();
                        return getPatchesDataSource(patches);
                    // Any other condition type falls through to the final null.
                    default:
                        break;
                }
            }catch(Exception exc) { _logger.error("error", exc); return null; }
        }
        return null;
    }
    @Override
    public String getExportTitle(HttpServletRequest request) { return "Patches"; }
    /**
     * Produces "Patches-", then the current date as eight digits in year, month, day order, then
     * ".pdf". A new SimpleDateFormat is built on each call.
     */
    @Override
    public String getDownloadFileName(HttpServletRequest request) { StringBuffer fileName = new StringBuffer("Patches"); SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); fileName.append("-").append(sdf.format(new Date())).append(".pdf"); return fileName.toString(); }
    @Override
    public String getJasperFilePath(HttpServletRequest request) { return ReportTemplate.PATCHES_REPORT_TEMPLATE_FILE; }
}
