/*
 * Deployment summary panel for tasks: it sets its heading and gives the base panel a chart image
 * address and a deploy-type list whose only entry is the short value 0.
 */
package com.allarel.web.client.dashboard;

import com.allarel.web.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * @n: task deployment summary report.
 */
public class TasksDeploymentPanel extends DeploymentSummaryBasePanel {

    public TasksDeploymentPanel() {
        this.setHeadingHtml(AppGlobal.getConstants().tasks_summary());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChartImgURL() {
        return "tasksDeploymentChart.hd";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Short> getDeployTypes() {
        ArrayList<Short> types = new ArrayList<Short>();
        types.add(Short.valueOf((short) 0));
        return types;
    }
}
