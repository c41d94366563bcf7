/*
 * Hosts the task area as a border layout with a navigation list and one content panel, which is
 * swapped whenever a navigation entry is selected. Each Select event passes through a GWT split
 * point, reads the chosen entry's key and rebuilds the content for that key. On first render the
 * first entry is selected in code, so content appears without a click. refresh is forwarded to
 * whichever content panel is current.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ListViewModel;
import com.allarel.web.client.Refreshable;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.ShowAllTasksPanel;
import com.allarel.web.client.TaskServiceAsync;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.ListViewEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ListView;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.user.client.Element;

public class TaskPanel extends LayoutContainer implements Refreshable {
    /**
     * Keys compared against each navigation model's value in rebuildContent; index i here pairs
     * with index i in NAV_TEXTS.
     */
    public static final String[] NAV_IDS = { "all-tasks", "remote-shutdown", "wake-on-lan" };
    public static final String[] NAV_TEXTS = {
        AppGlobal.getConstants().configuration_tasks(),
        AppGlobal.getConstants().remote_shutdown(),
        AppGlobal.getConstants().wake_on_lan()
    };
    private TaskServiceAsync _service;
    private TaskNavPanel _taskNav;
    private TaskContentPanel _taskContent;

    public TaskPanel() {
        setLayout(new BorderLayout());
        this._taskNav = new TaskNavPanel();
        add(this._taskNav, TaskNavPanel.getStyleData());
        this._service = ServiceProvider.getInstance().getTaskService();

        ListView<ListViewModel> taskNavList = this._taskNav.getNavList();
        final Listener<ListViewEvent> dataListListener = new Listener<ListViewEvent>() {
            public void handleEvent(final ListViewEvent event) {
                // Content building runs behind a code split point; if that fragment fails to load,
                // the app's broken-state display is shown instead.
                GWT.runAsync(new RunAsyncCallback() {
                    public void onFailure(Throwable throwable) {
                        AppGlobal.showBroken();
                    }

                    public void onSuccess() {
                        ListView list = event.getListView();
                        // The model at the event's index supplies the key, and its value is
                        // matched against NAV_IDS to choose the panel.
                        ListViewModel selectModel = (ListViewModel)list.getStore().getAt(event.getIndex());
                        TaskPanel.this.rebuildContent(selectModel.getValue());
                    }
                });
            }
        };
        taskNavList.addListener(Events.Select, dataListListener);
    }

    private void rebuildContent(String navListKey) {
        // The old panel is removed first so that only one content panel occupies the layout at a
        // time.
        if (this._taskContent != null) {
            remove(this._taskContent);
        }

        if (NAV_IDS[0].equals(navListKey)) {
            this._taskContent = new ShowAllTasksPanel();
        } else if (NAV_IDS[1].equals(navListKey))
            this._taskContent = new TaskRemoteShutdownPanel(this._service);
        else if (NAV_IDS[2].equals(navListKey)) {
            this._taskContent = new WakeOnLanPanel();
        }

        if (this._taskContent != null) {
            // buildContent must run before postShowContent, because the remote-shutdown panel's
            // postShowContent uses a toolbar created while building; layout() runs between them,
            // once the panel is attached.
            this._taskContent.buildContent();
            add(this._taskContent, TaskContentPanel.getStyleData());
            layout();

            this._taskContent.postShowContent();
        }
    }

    @Override
    public void refresh() {
        this._taskContent.refresh();
    }

    @Override
    protected void onRender(Element parent, int index) {
        super.onRender(parent, index);

        // Runs only on first render: selecting index 0 without keeping other selections and firing
        // Select by hand drives the same listener, so the all-tasks view loads first.
        if (this._taskContent == null) {
            ListView<ListViewModel> taskNavList = this._taskNav.getNavList();
            taskNavList.getSelectionModel().select(0, false);
            ListViewEvent e = new ListViewEvent(taskNavList);
            e.setIndex(0);
            taskNavList.fireEvent(Events.Select, e);
        }
    }
}
