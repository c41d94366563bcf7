/*
 * Extends DeploymentChartBaseServlet and overrides getDeployTypes to return a new list holding
 * only code 0.
 */
package com.allarel.server.servlets.chart;

import java.util.ArrayList;
import java.util.List;

public class TasksDeploymentChartServlet extends DeploymentChartBaseServlet{

    public List<Short> getDeployTypes() {
        List<Short> types = new ArrayList<Short>();
        types.add((short) 0);
        return types;
    }
}
