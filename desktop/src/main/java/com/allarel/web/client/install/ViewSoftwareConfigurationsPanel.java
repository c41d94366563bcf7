/*
 * Shows the grid built by GridCreator.createInstallGrid in a paged view, with a toolbar that opens
 * InstallSoftwareWizardPanel in a modal window or removes the selected grid rows. The constructor
 * creates the grid around the paging toolbar, showContent lays them out, and postShowContent
 * requests the first page. A successful wizard run or removal reloads the current page through the
 * paging toolbar.
 */
package com.allarel.web.client.install;

import com.common.client.ui.UIUtils;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.allarel.web.client.GridCreator;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.RemoveDeploymentSelectionAction;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;

public class ViewSoftwareConfigurationsPanel extends SoftwareDeploymentContentPanel implements Refreshable {
    private static final int PAGING_LIMIT = 50;

    private Grid<BeanModel> _taskGrid;
    /**
     * Created when the field is initialised, so it already exists when the constructor hands it to
     * GridCreator.
     */
    private PagingToolBar _pagingToolBar = new PagingToolBar(PAGING_LIMIT);

    public ViewSoftwareConfigurationsPanel() {        
        UIUtils.setRefreshButtonText(_pagingToolBar);
        _taskGrid = GridCreator.createInstallGrid(_pagingToolBar);
    }

    /**
     * Builds a new content panel on each call and runs layout() so the added panel is sized at
     * once.
     */
    public void showContent() {
        ContentPanel panel = new ContentPanel();
        panel.setHeaderVisible(false);
        panel.setLayout(new FitLayout());
        panel.add(_taskGrid);
        panel.setTopComponent(createToolBar());
        panel.setBottomComponent(_pagingToolBar);
        add(panel);
        layout();
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {

                final Window w = new Window();
                w.setSize(800, 500);
                w.setLayout(new FitLayout());
                w.setStyleName("task-wizard");
                w.setModal(true);
                w.setHeadingHtml(DesktopConstants.INSTANCE.task_for_installing_uninstalling_software());
                // The wizard reports its outcome through these overrides. Success closes the
                // window and reloads the page, failure shows an alert and leaves the window open,
                // and cancel just closes it.
                w.add(new InstallSoftwareWizardPanel() {
                    @Override
                    public void doOnSucceeded() {
                        w.hide();
                        if (_pagingToolBar != null) {
                            _pagingToolBar.refresh();
                        }
                    }

                    @Override
                    public void doOnFailured() {
                        MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_update(), null);
                    }

                    @Override
                    public void onCancel(String currentID) {
                        w.hide();
                    }
                });
                w.show();
            }
        });
        toolBar.add(addItem);

        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        // The removal action is given the grid so it can act on its selection; doOnSuccess then
        // reloads the current page.
        removeItem.addSelectionListener(new RemoveDeploymentSelectionAction<ButtonEvent>(_taskGrid) {
            @Override
            public void doOnSuccess() {
                _pagingToolBar.refresh();
            }
        });
        toolBar.add(removeItem);
        UIUtils.attachHelp(toolBar, "doc/help/deploy/deploy.html");
        return toolBar;
    }

    public void refresh() {
        _pagingToolBar.refresh();
    }

    /**
     * Requests page one at offset zero, which resets any page the user had moved to.
     */
    public void postShowContent() {
        _pagingToolBar.first();
        
    }
}
