/*
 * Configures the shared deployment summary panel for software deployment: it sets the heading,
 * filters on the single deploy type code 2, and uses softwareDeploymentChart.hd as its chart
 * image.
 */
package com.allarel.web.client.dashboard;

import com.allarel.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

public class SoftwareDeploymentSummaryPanel extends DeploymentSummaryBasePanel {

    public SoftwareDeploymentSummaryPanel() {
        setHeadingHtml(AppGlobal.getConstants().software_deployment_summary());
    }

    public List<Short> getDeployTypes() {
        ArrayList<Short> types = new ArrayList<Short>();
        types.add((short) 2);
        return types;
    }

    public String getChartImgURL() {
        return "softwareDeploymentChart.hd";
    }
}
