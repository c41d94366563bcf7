package com.allarel.server.servlets.chart;

import java.util.ArrayList;
import java.util.List;

public class RemoteShutdownDeploymentChartServlet extends DeploymentChartBaseServlet {

    public List<Short> getDeployTypes() {
        List<Short> types = new ArrayList<Short>();
        types.add((short) 1);
        return types;
    }
}
