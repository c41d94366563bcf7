/*
 * Configures the shared deployment summary panel for remote shutdown: it sets the heading, filters
 * on the single deploy type code 1, and points the chart at remoteShutdownDeploymentChart.hd.
 */
package com.allarel.web.client.dashboard;

import com.allarel.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

public class RemoteShutdownSummaryPanel extends DeploymentSummaryBasePanel {

    public RemoteShutdownSummaryPanel() {
        setHeadingHtml(AppGlobal.getConstants().remote_shutdown_summary());
    }

    public List<Short> getDeployTypes() {
        ArrayList<Short> types = new ArrayList<Short>();
        types.add((short) 1);
        return types;
    }

    public String getChartImgURL() {
        return "remoteShutdownDeploymentChart.hd";
    }
}
