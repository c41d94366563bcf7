/*
 * Splits a task view into a subclass-supplied top widget and a detail area. buildContent puts the
 * top widget into the split panel and listens for row clicks on the subclass's grid. Each click
 * shows a deployment detail panel, in a vertically scrolling container, in the secondary slot.
 */
package com.allarel.web.client.task;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.web.client.comm.SplitPanel;

public abstract class TaskContentPanelWithDetail extends TaskContentPanel {

    private SplitPanel _splitPanel;
    
    public TaskContentPanelWithDetail() {
        super();
        this.setLayout(new FitLayout());

        _splitPanel = new SplitPanel();
        this.add(_splitPanel);
    }

    protected abstract Widget createTopWidget();
    
    /**
     * Rows must be BeanModels that wrap a DeployModel, because the click handler casts to that
     * type.
     */
    protected abstract Grid getGrid();

    @Override
    protected void buildContent() {
        _splitPanel.setMainWidget(createTopWidget());
        getGrid().addListener(Events.RowClick, new Listener<GridEvent<BeanModel>>() {

            public void handleEvent(GridEvent<BeanModel> be) {
                // A negative row index means the click did not land on a data row, so it is
                // ignored.
                if (be.getRowIndex() >= 0) {
                    DeployModel deployModel = (DeployModel) be.getGrid().getStore().getAt(be.getRowIndex()).getBean();
                    LayoutContainer container = new LayoutContainer();
                    container.setScrollMode(Style.Scroll.AUTOY);

                    container.add(new DeploymentDetailPanel(deployModel.getDeployment()));

                    // Each click replaces the previous detail view with a new one.
                    _splitPanel.setSecondaryWidget(container);
                }
            }
        });
    }

}
