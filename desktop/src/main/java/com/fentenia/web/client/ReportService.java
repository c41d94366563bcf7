/*
 * Declares the synchronous GWT RPC interface for listing, saving, deleting and running report
 * settings, paired with ReportServiceAsync.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.google.gwt.user.client.rpc.RemoteService;
import com.fentenia.data.ReportSettingBase;

import java.util.ArrayList;

public interface ReportService extends RemoteService {
	ArrayList<ReportSettingBase> getReportSettings();
	void saveReportSetting(ReportSettingBase reportSetting);
	void deleteReportSetting(ReportSettingBase reportSetting);
	/**
	 * Returns one paged result of generic BaseModel rows for the given setting.
	 */
	BasePagingLoadResult<BaseModel> getReportData(ReportSettingBase reportSetting);
}
