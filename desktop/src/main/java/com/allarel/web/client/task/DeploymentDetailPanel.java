/*
 * Builds a read-only view of one Deployment as stacked, styled ContentPanel sections: general
 * details, tasks, targets, schedule and a status details grid, appended to this container in that
 * order. The constructor stores the deployment, builds every section and lays them out at once, so
 * the view reflects the deployment as it was then; showing changes means building a new panel.
 * Static helpers make label/value rows that other classes can reuse, and fillPanelStyle gives
 * every section the same header colors and body padding.
 */
package com.allarel.web.client.task;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskTarget;
import com.allarel.task.TaskTriggerData;
import com.allarel.task.TaskTriggerDataDaily;
import com.allarel.task.TaskTriggerDataMonthly;
import com.allarel.task.TaskTriggerDataNow;
import com.allarel.task.TaskTriggerDataOnce;
import com.allarel.task.TaskTriggerDataWeekly;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.inventory.model.TargetModel;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.Time;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeploymentDetailPanel extends LayoutContainer
{
    /**
     * Set once in the constructor and read by every build step; the built widgets do not follow
     * later changes to it.
     */
    private Deployment _deployment;

    public DeploymentDetailPanel(Deployment deployment)
    {
        _deployment = deployment;

        init();
        // All sections are added before layout runs, so the first layout already includes them.
        buildUI();
        layout();
    }

    private void init()
    {

    }

    /**
     * The order of these calls is the top-to-bottom order of the sections, because each one
     * appends its panel to this container.
     */
    private void buildUI()
    {
        buildGeneralInfoPanel();
        buildTasksInfoPanel();
        buildTargetsInfoPanel();
        buildScheduleInfoPanel();
        buildStatusDetailsPanel();
    }

    /**
     * The detail grid is built from the deployment id alone. loadData runs last, after the grid's
     * header style and size are set and it sits inside its container.
     */
    private void buildStatusDetailsPanel()
    {
        ContentPanel container = new ContentPanel();
        container.setHeadingHtml(AppGlobal.getConstants().status_details());
        fillPanelStyle(container);

        TasksDetailInfoPanel tdip = new TasksDetailInfoPanel(_deployment.getId());
        tdip.getHeader().setStyleAttribute("background", "rgb(217, 225, 237)");
        tdip.setWidth("100%");
        tdip.setHeight(200);
        container.add(tdip);
        add(container);

        tdip.loadData();
    }

    /**
     * Shared row container with a spacing of 1, used by every row built here.
     */
    public static HorizontalPanel createHorizonPanel()
    {
        HorizontalPanel panel = new HorizontalPanel();
        panel.setSpacing(1);
        return panel;
    }

    /**
     * Task heading row: the blue color replaces the #15428b that getLabelField sets but keeps its
     * bold weight and 140 width. A null widget is simply not added.
     */
    private static Widget getTitleField(String fieldLabel, Widget widget)
    {
        HorizontalPanel panel = createHorizonPanel();
        LabelField labelField = getLabelField(fieldLabel);
        labelField.setStyleAttribute("color", "blue");
        panel.add(labelField);
        if (widget != null)
            panel.add(widget);
        panel.setStyleName("detail-row");
        return panel;
    }

    /**
     * The fixed width of 140 keeps values in different rows lined up in one column.
     */
    public static LabelField getLabelField(String fieldLabel)
    {
        LabelField labelField = new LabelField(fieldLabel);
        labelField.setStyleAttribute("font-weight", "bold");
        labelField.setStyleAttribute("color", "#15428b");
        labelField.setWidth(140);
        return labelField;
    }

    /**
     * Label/value row whose value is plain text in a LabelField; it carries the same detail-row
     * style name as task heading rows.
     */
    public static Widget getLabelField(String fieldLabel, String valueLabel)
    {
        HorizontalPanel panel = createHorizonPanel();
        panel.add(getLabelField(fieldLabel));
        panel.add(new LabelField(valueLabel));
        panel.setStyleName("detail-row");
        return panel;
    }

    /**
     * Widgets that are not ContentPanels pass through unchanged.
     */
    private void fillPanelStyle(Widget panel)
    {
        if (panel instanceof ContentPanel)
        {
            ContentPanel cp = (ContentPanel) panel;
            cp.setStyleName("deploy-detail-panel");
            cp.setBodyStyle("padding:5px");
            cp.setBodyBorder(false);
            cp.getHeader().setStyleAttribute("background", "#00659c");
            cp.getHeader().setStyleAttribute("color", "white");
        }
    }

    private void buildGeneralInfoPanel()
    {
        ContentPanel container = new ContentPanel();
        container.setLayout(new FitLayout());
        container.setHeadingHtml("<div align=center>Details</div>");
        fillPanelStyle(container);

        container.setLayout(new RowLayout());

        container.add(getLabelField(AppGlobal.getConstants().name(), _deployment.getName()));
        container.add(getLabelField(AppGlobal.getConstants().creator(), _deployment.getOwner()));
        // Formatted with a fixed pattern in the browser's time zone, not with the locale's date
        // format.
        container.add(getLabelField(AppGlobal.getConstants().last_modified(),
                DateTimeFormat.getFormat("yyyy-MM-dd HH:mm:ss").format(_deployment.getLastModified())));

        Html html = new Html();
        // The renderer receives both the raw status code and the label from DeployModel.getStatus,
        // so this view names statuses the same way DeployModel does.
        html.setHtml(TaskGridCellRenderCreator.createGridCellStatus(_deployment.getStatus(),
                DeployModel.getStatus(_deployment.getStatus())));

        // The status row is assembled by hand because its value is an Html widget, and
        // getLabelField(String, String) only accepts plain text.
        HorizontalPanel hp = createHorizonPanel();
        hp.add(getLabelField(AppGlobal.getConstants().status()));
        hp.add(html);
        container.add(hp);

        container.add(getLabelField(AppGlobal.getConstants().description(), _deployment.getDescription()));
        add(container);
    }

    private void buildTasksInfoPanel()
    {
        ContentPanel taskPanel = new ContentPanel();
        taskPanel.setHeadingHtml(AppGlobal.getConstants().tasks_and_tools());
        taskPanel.setLayout(new RowLayout());
        fillPanelStyle(taskPanel);

        Task task;
        Component panel;

        // For each task, adds a heading row with the task name, then the task's detail panel when
        // TaskDetailInfoCreator returns one. A dashed divider follows every task except the last,
        // so with three tasks, dividers follow only the first and second.
        for (int i = 0; i < _deployment.getTasks().size(); i++)
        {
            task = _deployment.getTasks().get(i);
            taskPanel.add(getTitleField(task.getTaskName(), null));
            panel = TaskDetailInfoCreator.createTaskDetailInfoPanel(task);
            if (panel != null)
            {
                taskPanel.add(panel);
            }

            if (i < _deployment.getTasks().size() - 1)
            {
                Html html = new Html();
                html.setHtml("<div style=\"border-bottom:1px dashed; " //$NON-NLS-1$ 
                    + "height:1px; margin:10px 0px;\" />"); //$NON-NLS-1$
                taskPanel.add(html);
            }
            if (i % 2 == 0)
                taskPanel.setStyleAttribute("background", "#f1f4f8");
        }

        add(taskPanel);
    }

    private void buildTargetsInfoPanel()
    {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(AppGlobal.getConstants().targets());
        fillPanelStyle(panel);
        panel.setLayout(new RowLayout());

        // Adds two rows per target, type first and then details. A deployment without targets
        // leaves this section with only its heading.
        for (TaskTarget taskTarget : _deployment.getTargets())
        {
            panel.add(getLabelField(AppGlobal.getConstants().target_type(), TargetModel
                .getTargetType(taskTarget)));
            panel.add(getLabelField(AppGlobal.getConstants().target_details(), TargetModel
                .getTargetDetail(taskTarget)));
        }


        add(panel);
    }

    /**
     * Either part may be null and is then left out. A date plus a start time of 9:05 gives the
     * date as yyyy-MM-dd, a space, then 09:05. With no date only 09:05 remains, and with both null
     * the result is empty. The hour and minute go through a GXT Time so DateTimeFormat can format
     * them as a Date.
     */
    private String getStartTimeDisplayText(Date date, TaskTriggerData.TaskStartTime startTime)
    {
        StringBuffer sb = new StringBuffer();
        if (date != null)
            sb.append(DateTimeFormat.getFormat("yyyy-MM-dd")
                .format(date))
                .append(" "); //$NON-NLS-1$

        if (startTime != null)
        {
            Time time = new Time(startTime.getHour(), startTime.getMinute());
            sb.append(DateTimeFormat.getFormat("HH:mm").format(time.getDate()));
        }

        return sb.toString();
    }

    private void buildScheduleInfoPanel()
    {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(AppGlobal.getConstants().schedule());
        fillPanelStyle(panel);

        HorizontalPanel hp = createHorizonPanel();
        hp.add(getLabelField(AppGlobal.getConstants().schedule_type()));

        // Exact class tests choose one branch. The type row is added only inside a branch, so a
        // trigger of any other class leaves the section with just its heading.
        TaskTriggerData ttd = _deployment.getTriggerData();

        if (ttd.getClass() == TaskTriggerDataNow.class)
        {
            hp.add(new LabelField(AppGlobal.getConstants().run_now()));
            panel.add(hp);
        }
        else if (ttd.getClass() == TaskTriggerDataOnce.class)
        {
            hp.add(new LabelField(AppGlobal.getConstants().once()));
            panel.add(hp);

            TaskTriggerDataOnce ttdo = (TaskTriggerDataOnce) ttd;
            panel.add(getLabelField(AppGlobal.getConstants().start_time(),
                getStartTimeDisplayText(ttdo.getStartDate(), ttd.getStartTime())));
        }
        else if (ttd.getClass() == TaskTriggerDataDaily.class)
        {
            hp.add(new LabelField(AppGlobal.getConstants().daily()));
            panel.add(hp);
            TaskTriggerDataDaily daily = (TaskTriggerDataDaily) ttd;
            panel.add(getLabelField(AppGlobal.getConstants().start_time(),
                getStartTimeDisplayText(daily.getStartDate(), ttd.getStartTime())));

            String period = "unknown";
            // Perform modes other than EVERY_DAY and WEEKDAYS leave the value as unknown.
            switch (daily.getPerformMode())
            {
                case TaskTriggerDataDaily.EVERY_DAY:
                    period = "everyday";
                    break;
                case TaskTriggerDataDaily.WEEKDAYS:
                    period = "weekday";
                    break;
            }
            panel.add(getLabelField(AppGlobal.getConstants().perform_days(), period));
        }
        else if (ttd.getClass() == TaskTriggerDataWeekly.class)
        {
            hp.add(new LabelField(AppGlobal.getConstants().weekly()));
            panel.add(hp);

            // Weekly and monthly schedules pass a null date, so their start time shows only as
            // HH:mm.
            panel.add(getLabelField(AppGlobal.getConstants().start_time(),
                getStartTimeDisplayText(null, ttd.getStartTime())));

            TaskTriggerDataWeekly weekly = (TaskTriggerDataWeekly) ttd;
            panel.add(getLabelField(AppGlobal.getConstants().apply_days(),
                TaskTriggerDataWeekly.getAppliesDays(weekly.getApplies(), ", ")));
        }
        else if (ttd.getClass() == TaskTriggerDataMonthly.class)
        {
            hp.add(new LabelField(AppGlobal.getConstants().monthly()));
            panel.add(hp);

            panel.add(getLabelField(AppGlobal.getConstants().start_time(),
                getStartTimeDisplayText(null, ttd.getStartTime())));

            TaskTriggerDataMonthly ttdm = (TaskTriggerDataMonthly) ttd;
            panel.add(getLabelField(AppGlobal.getConstants().execute_months(),
                ttdm.getAppliesMonths(", ")));

            // Only the first-weekday and day-of-month modes add a row; any other mode shows just
            // the start time and months.
            switch (ttdm.getPerformOnMode())
            {
                case TaskTriggerDataMonthly.FIRST_WEEKDAY:
                {
                    // The single first day is wrapped in a one-element list so the weekly day
                    // formatter, which takes a list, can name it.
                    List<Integer> intArr = new ArrayList<>();
                    intArr.add(ttdm.getFirstDay());
                    panel.add(getLabelField(AppGlobal.getConstants()
                        .first_day_on(), TaskTriggerDataWeekly.getAppliesDays(intArr, " ")));
                    break;
                }
                case TaskTriggerDataMonthly.DAY_OF_MONTH:
                {
                    panel.add(getLabelField(AppGlobal.getConstants().day(),
                        ttdm.getDay() + ""));//$NON-NLS-1$
                    break;
                }
            }
        }

        add(panel);
    }

    public Deployment getDeployment()
    {
        return _deployment;
    }
}
