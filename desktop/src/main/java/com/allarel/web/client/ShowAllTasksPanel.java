/*
 * Shows tasks in a paged grid, with a toolbar to add tasks through a wizard and to remove selected
 * ones. createTopWidget builds the paging toolbar, the grid fed by it, and the action toolbar. A
 * successful wizard, a removal, a periodic tick and the refresh method all reload the grid through
 * _pagingToolBar.refresh. postShowContent loads the first page when the content is shown.
 */
package com.allarel.web.client;

import com.common.client.ui.PeriodField;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.task.TaskContentPanelWithDetail;
import com.allarel.web.client.task.TaskWizardWindow;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.PagingToolBar;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public class ShowAllTasksPanel extends TaskContentPanelWithDetail {
    /**
     * Rows per page for the paging toolbar.
     */
    private static final int PAGE_LIMIT = 50;
    private Grid<BeanModel> _taskGrid;
    private PagingToolBar _pagingToolBar;

    protected Widget createTopWidget() {
        ContentPanel panel = new ContentPanel();
        panel.setHeaderVisible(false);
        _pagingToolBar = new PagingToolBar(PAGE_LIMIT);
        UIUtils.setRefreshButtonText(_pagingToolBar);
        // Both inserts go two items from the end, counted after each insert. With n items the
        // separator lands at n-2 and the period field at n-1, so the order is separator, period
        // field, then the last two original items.
        _pagingToolBar.insert(new SeparatorToolItem(), _pagingToolBar.getItemCount() - 2);
        _pagingToolBar.insert(new PeriodField() {
            @Override
            public void doExecuteSchedule() {
                // Each scheduled tick reloads the current page.
                _pagingToolBar.refresh();
            }
        }, _pagingToolBar.getItemCount() - 2);
        _taskGrid = GridCreator.createDeployGrid(_pagingToolBar);
        _taskGrid.addListener(Events.Resize, new Listener<GridEvent>() {
            @Override
            public void handleEvent(GridEvent be) {
                // Redraws the view, header included, whenever the grid is resized.
                _taskGrid.getView().refresh(true);
            }
        });
        panel.setLayout(new FitLayout());
        panel.add(_taskGrid);
        // createToolBar must run after _taskGrid is assigned, since the remove action receives the
        // grid when it is constructed.
        panel.setTopComponent(createToolBar());
        panel.setBottomComponent(_pagingToolBar);

        return panel;
    }

    protected Grid getGrid() {
        return _taskGrid;
    }

    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        Button addItem = new Button(AppGlobal.getConstants().add());
        addItem.setIconStyle("icon-add");
        addItem.addSelectionListener(new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                createWizard();
            }
        });
        toolBar.add(addItem);
        Button removeItem = new Button(AppGlobal.getConstants().remove());
        removeItem.setIconStyle("icon-delete");
        removeItem.addSelectionListener(new RemoveDeploymentSelectionAction<ButtonEvent>(_taskGrid) {
            @Override
            public void doOnSuccess() {
                _pagingToolBar.refresh();
            }
        });
        toolBar.add(removeItem);
        UIUtils.attachHelp(toolBar, "doc/help/tasks/tasks.html");
        return toolBar;
    }

    private void createWizard() {
        TaskWizardWindow wizardWindow = new TaskWizardWindow(AppGlobal.getConstants().add_task_wizard()) {
            @Override
            public void doOnSucceeded() {
                _pagingToolBar.refresh();
            }

            // A result of "succeed" reloads the grid; any other string shows the failed-to-save
            // alert.
            public void onSuccess(String result) {
                if ("succeed".equals(result))
                    _pagingToolBar.refresh();
                else
                    MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_save(), null);
            }

            public void doOnFailured() {
                MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_save(), null);
            }
        };
        wizardWindow.show();
    }

    public List<BeanModel> getTasks() {
        // Returns only the selected rows, not the whole page.
        return _taskGrid.getSelectionModel().getSelectedItems();
    }

    @Override
    public void postShowContent() {
        // Loads the first page each time the content is shown.
        _pagingToolBar.first();
    }

    public void refresh() {
        _pagingToolBar.refresh();
    }
}
