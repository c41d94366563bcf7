/*
 * This is the async twin of ReportService that the client calls through
 * ServiceProvider.getReportService. Each method returns void and reports back through its
 * callback.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.ReportSettingBase;

import java.util.ArrayList;

public interface ReportServiceAsync {
	void getReportSettings(AsyncCallback<ArrayList<ReportSettingBase>> callback);
	/**
	 * Void mirrors the void returns of saveReportSetting and deleteReportSetting, so onSuccess
	 * only signals that the call finished.
	 */
	void saveReportSetting(ReportSettingBase reportSetting,AsyncCallback<Void> callback);
	void deleteReportSetting(ReportSettingBase reportSetting,AsyncCallback<Void> callback);
	void getReportData(ReportSettingBase reportSetting, AsyncCallback<BasePagingLoadResult<BaseModel>> callback);
}
