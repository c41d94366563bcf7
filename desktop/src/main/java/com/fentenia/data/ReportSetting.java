/*
 * A report setting that adds a list of DataSeries to the fields of ReportSettingBase; the list
 * starts null.
 */
package com.fentenia.data;

import java.util.List;

public class ReportSetting extends ReportSettingBase
{
	private List<DataSeries> _dataseries;

	public List<DataSeries> getDataseries()
	{
		return _dataseries;
	}

	public void setDataseries(List<DataSeries> dataseries)
	{
		_dataseries = dataseries;
	}
}
