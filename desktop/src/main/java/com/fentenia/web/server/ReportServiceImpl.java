/*
 * GWT RPC service that manages a customer's saved report settings and turns chart data kept in the
 * session into table rows. The settings calls get a ReportDao for the session's CUSTOMER_ID (-1
 * when absent) and pass straight through to it. Read failures are logged and yield null, while
 * save and delete failures are logged and rethrown unchecked, so the RPC call fails. getReportData
 * reads no database: it converts the time series stored in the session under report_ds into one
 * row per period.
 */
package com.fentenia.web.server;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ReportDao;
import com.fentenia.web.client.ReportService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

public class ReportServiceImpl extends RemoteServiceBase implements
        ReportService {

    public ArrayList<ReportSettingBase> getReportSettings() {
        ReportDao dao = DaoManager.getInstance().getReportDao(getCustomerIDFromSession());
        try {
            return dao.getReportSettings();
        } catch (SQLException e) {
            _logger.error("", e);
        } catch (IOException e) {
            _logger.error("", e);
        } catch (ClassNotFoundException e) {
            _logger.error("", e);
        }
        return null;
    }

    public void saveReportSetting(ReportSettingBase setting) {

        ReportDao dao=DaoManager.getInstance().getReportDao(getCustomerIDFromSession());

        try {
            dao.saveReportSetting(setting);
        } catch (SQLException e) {
            _logger.error("", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            _logger.error("", e);
            throw new RuntimeException(e);
        }
    }

    public void deleteReportSetting(ReportSettingBase setting) {
        ReportDao dao=DaoManager.getInstance().getReportDao(getCustomerIDFromSession());
        try {
            dao.deleteReportSetting(setting);
        } catch (SQLException e) {
            _logger.error("", e);
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public BasePagingLoadResult<BaseModel> getReportData(
            ReportSettingBase setting) {


        ArrayList<BaseModel> list = new ArrayList<BaseModel>();


        // Expects an existing session holding a non-empty List<TimeSeries> under report_ds. The
        // first series fixes the row count and the dates, so every other series needs at least as
        // many items, aligned by index.
        List<TimeSeries> series = (List<TimeSeries>) this.getThreadLocalRequest().getSession(false).getAttribute("report_ds");

        TimeSeries firstSeries=series.get(0);
        int itemCount = firstSeries.getItemCount();
        for (int index = 0; index < itemCount; index++) {

                BaseModel model=new BaseModel();

                model.set("date", firstSeries.getDataItem(index).getPeriod().getStart());
                // With nested values off, GXT stores a key containing dots as a plain property
                // name rather than as a path into nested models.
                model.setAllowNestedValues(false);
                for (TimeSeries timeSeries : series) {

                    TimeSeriesDataItem dataItem = timeSeries.getDataItem(index);
                    // Each series key, cast to String, becomes a column name. For example, series
                    // "Open" and "Closed" give rows with date, Open and Closed values.
                    String key = (String) timeSeries.getKey();
                    model.set(key, dataItem.getValue());
                }

                list.add(model);
            }

        // All rows go back in a single result.
        return new BasePagingLoadResult(list);
    }
}
