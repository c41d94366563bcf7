/*
 * Configures the shared deployment summary panel for access control. It sets the heading, gives
 * the deploy type codes to filter on, names the chart image URL, and supplies its own task grid in
 * place of a default one.
 */
package com.allarel.web.client.dashboard;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.TaskGridCellRenderCreator;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;

import java.util.ArrayList;
import java.util.List;

public class RestrictionSummaryPanel extends DeploymentSummaryBasePanel {

    public RestrictionSummaryPanel() {
        setHeadingHtml(AppGlobal.getConstants().access_control_summary());
    }

    /**
     * Returns five codes in this order: 8, 9, 4, 6, 7; a new list is built on every call.
     */
    public List<Short> getDeployTypes() {
        ArrayList<Short> types = new ArrayList<Short>();
        types.add((short) 8);
        types.add((short) 9);
        types.add((short) 4);
        types.add((short) 6);
        types.add((short) 7);
        return types;
    }

    /**
     * The grid has four columns: task type, status drawn by the deploy status renderer, creator,
     * and last-modified time in AppGlobal's date-time format. The type column expands to fill the
     * remaining width.
     */
    public Grid<BeanModel> createDeploymentGrid(ListStore<BeanModel> store) {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig columnConfig = new ColumnConfig("type", AppGlobal.getConstants().task(), 120);
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("status", AppGlobal.getConstants().status(), 80);
        columnConfig.setRenderer(TaskGridCellRenderCreator.createDeployGridCellStatusRender());
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("owner", AppGlobal.getConstants().created_by(), 120);
        configs.add(columnConfig);

        columnConfig = new ColumnConfig("lastModified", AppGlobal.getConstants().last_modified(), 140);
        columnConfig.setDateTimeFormat(AppGlobal.DATE_TIME_FORMAT);
        configs.add(columnConfig);

        Grid<BeanModel> grid = new Grid<BeanModel>(store, new ColumnModel(configs));
        grid.setAutoExpandColumn("type");
        grid.setLoadMask(true);
        grid.setStripeRows(true);
        return grid;
    }

    public String getChartImgURL() {
        return "restrictionDeploymentChart.hd";
    }
}
