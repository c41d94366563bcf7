/*
 * Extends DeploymentChartBaseServlet and overrides getDeployTypes to supply a fixed set of six
 * deploy type codes.
 */
package com.allarel.server.servlets.chart;

import java.util.ArrayList;
import java.util.List;

public class RestrictionDeploymentChartServlet extends DeploymentChartBaseServlet {

    public List<Short> getDeployTypes() {
        // A new list is built on every call, so a caller may change it without affecting later
        // calls.
        List<Short> types = new ArrayList<Short>();
        types.add((short) 8);
        types.add((short) 5);
        types.add((short) 9);
        types.add((short) 4);
        types.add((short) 6);
        types.add((short) 7);
        return types;
    }
}
