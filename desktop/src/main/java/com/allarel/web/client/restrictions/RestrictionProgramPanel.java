/*
 * Lists software restriction deployments, meaning type 4 rows whose first task is a
 * TaskRestrictProgram, with columns for program name, operation, status, owner and last modified.
 * The first two columns are not sortable. Its Add window wraps an ExePanel form, and on submit the
 * entered executable name and chosen action become one TaskRestrictProgram sent as a type 4
 * deployment. After success the window refreshes this panel's current page.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRestrictProgram;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.common.RestrictionProgram;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class RestrictionProgramPanel extends RestrictionPanel {

    @Override
    List<String> getUnsortableColumns() {
        List<String> list = new ArrayList<String>();
        list.add("programName");
        list.add("operation");
        return list;
    }

    /**
     * NAMES and DISPLAY_NAMES are parallel by index. Five entries use all five widths defined in
     * the base grid.
     */
    public static final String[] NAMES = new String[]{
        "programName", "operation", "status", "owner", "lastModified"
    };
    public static final String[] DISPLAY_NAMES = new String[]{
        AppGlobal.getConstants().program_name(),
        AppGlobal.getConstants().operation(),
        AppGlobal.getConstants().status(),
        AppGlobal.getConstants().created_by(),
        AppGlobal.getConstants().last_modified()
    };

    String[] getColumnNames() {
        return NAMES;
    }

    String[] getColumnDisplayNames() {
        return DISPLAY_NAMES;
    }

    boolean isInstanceof(Object obj) {
        return obj instanceof TaskRestrictProgram;
    }

    DeployModel createTaskModel(Deployment d) {
        return new DeployModelRestrictionProgram(d);
    }

    /**
     * Must equal getDeploymentType below, or deployments added here would not be listed by this
     * panel.
     */
    short getType() {
        return 4;
    }

    /**
     * Each call builds a new window and form, so the form opens empty with the allow radio
     * preselected.
     */
    Window getRestrictionWindow() {
        ExePanel exePanel = new ExePanel();
        Window window = new AddRestrictionWindow<ExePanel>(exePanel) {
            @Override
            public List<Task> getTasks(ExePanel p) {
                List<Task> tasks = new ArrayList<Task>();
                TaskRestrictProgram tp = new TaskRestrictProgram();
                RestrictionProgram rp = new RestrictionProgram();
                rp.setAction(p.getRestrictionAction());
                // The raw text of the required field becomes the program name.
                rp.setProgramName(p.getExes());
                tp.setRestrictionProgram(rp);
                tasks.add(tp);
                return tasks;
            }

            @Override
            public short getDeploymentType() {
                return 4;
            }

            public void doOnSuccess() {
                RestrictionProgramPanel.this.refresh();
            }
        };
        window.setHeadingHtml(AppGlobal.getConstants().software_restriction_settings());
        return window;
    }

    private static class ExePanel extends AddRestrictionPanel {

        private TextField<String> _field =
                createField(AppGlobal.getConstants().executable_file_name(), false);
        private RadioGroup _restrictionActionRadioGroup = new RadioGroup();
        private Radio _allowRunRadio = new Radio();
        private Radio _disallowRunRadio = new Radio();

        /**
         * The form uses label width 200 and field width 350, holding the name field above the
         * action radios.
         */
        public ExePanel() {
            FormLayout layout = new FormLayout();
            layout.setLabelWidth(200);
            layout.setDefaultWidth(350);
            setLayout(layout);
            init();
            _field.setEmptyText(AppGlobal.getMessages().program_file_to_be_disallowed());
            add(_field);
            add(_restrictionActionRadioGroup);
        }

        public String getExes() {
            return _field.getValue();
        }

        private void init() {
            setVerticalRadioGroup(_restrictionActionRadioGroup,
                    AppGlobal.getConstants().action(),
                    _allowRunRadio,
                    AppGlobal.getConstants().allow_run_reboot_required(),
                    _disallowRunRadio,
                    AppGlobal.getConstants().disallow_run_reboot_required(),
                    200);
        }

        /**
         * Maps the selected radio to an action code: 1 for allow, 2 for disallow, and -1 if
         * neither is selected. The allow radio is preselected, so the default is 1.
         */
        public int getRestrictionAction() {
            if (_allowRunRadio == _restrictionActionRadioGroup.getValue()) {
                return 1;
            } else if (_disallowRunRadio == _restrictionActionRadioGroup.getValue()) {
                return 2;
            }
            return -1;
        }

        /**
         * Only the name field is checked. If it is blank, validate marks it invalid and focus
         * moves to it.
         */
        @Override
        public boolean checkFields() {
            boolean flag = _field.validate();
            if (!flag) {
                _field.focus();
            }
            return flag;
        }
    }
}
