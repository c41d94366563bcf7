/*
 * Lists USB restriction deployments, meaning type 7 rows whose first task is a TaskRestrictUSB,
 * with columns for type, operation, status, owner and last modified. The first two columns are
 * unsortable. The Add window's form asks for an allow/disallow action in a horizontal radio group
 * and a device scope in a vertical one. Both values become one TaskRestrictUSB sent as a type 7
 * deployment. After success the window refreshes this panel.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRestrictUSB;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.common.RestrictionUSB;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class RestrictionUSBPanel extends RestrictionPanel {

    @Override
    List<String> getUnsortableColumns() {
        List<String> list = new ArrayList<String>();
        list.add("restrictionType");
        list.add("operation");
        return list;
    }

    /**
     * Parallel to DISPLAY_NAMES by index. "restrictionType" is first, so it is the auto-expanding
     * column.
     */
    public static final String[] NAMES = new String[]{
        "restrictionType", "operation", "status", "owner", "lastModified"
    };
    public static final String[] DISPLAY_NAMES = new String[]{
        AppGlobal.getConstants().type(),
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
        return obj instanceof TaskRestrictUSB;
    }

    DeployModel createTaskModel(Deployment d) {
        return new DeployModelRestrictionUSB(d);
    }

    /**
     * Must equal getDeploymentType below, so new USB deployments show up in this grid.
     */
    short getType() {
        return 7;
    }

    Window getRestrictionWindow() {
        AddUSBRestrictionPanel p = new AddUSBRestrictionPanel();
        Window window = new AddRestrictionWindow<AddUSBRestrictionPanel>(p) {
            @Override
            public List<Task> getTasks(AddUSBRestrictionPanel p) {
                List<Task> tasks = new ArrayList<Task>();
                TaskRestrictUSB tu = new TaskRestrictUSB();
                RestrictionUSB rus = new RestrictionUSB();
                rus.setAction(p.getRestrictionAction());
                // The scope code comes from getRestrictionUSBType, which always yields 1 or 2.
                rus.setRestrictionUSBType(p.getRestrictionUSBType());
                tu.setRestrictionUSB(rus);
                tasks.add(tu);
                return tasks;
            }

            @Override
            public short getDeploymentType() {
                return 7;
            }

            public void doOnSuccess() {
                RestrictionUSBPanel.this.refresh();
            }
        };
        window.setHeadingHtml(AppGlobal.getConstants().usb_restrictions_settings());
        return window;
    }

    private static class AddUSBRestrictionPanel extends AddRestrictionPanel {

        private RadioGroup _restrictionActionRadioGroup = new RadioGroup();
        private Radio _allowRunRadio = new Radio();
        private Radio _disallowRunRadio = new Radio();
        private RadioGroup _restrictionTypeRadioGroup = new RadioGroup();
        private Radio _onlyUSBStoreTypeRadio = new Radio();
        private Radio _allUSBTypeRadio = new Radio();

        /**
         * Both groups are configured in init before being added, so each starts with its first
         * radio selected.
         */
        public AddUSBRestrictionPanel() {
            init();
            add(_restrictionActionRadioGroup);
            add(_restrictionTypeRadioGroup);
        }

        private void init() {
            FormLayout layout = new FormLayout();
            layout.setDefaultWidth(400);
            layout.setLabelWidth(200);
            setLayout(layout);
            // The action group is laid out horizontally, while the device scope group is vertical
            // with a fixed height of 200.
            setHorizontalRadioGroup(_restrictionActionRadioGroup,
                    AppGlobal.getConstants().action(),
                    _allowRunRadio,
                    AppGlobal.getConstants().allow_usb(),
                    _disallowRunRadio,
                    AppGlobal.getConstants().disallow_usb());
            setVerticalRadioGroup(_restrictionTypeRadioGroup,
                    AppGlobal.getConstants().action_type(),
                    _onlyUSBStoreTypeRadio,
                    AppGlobal.getConstants().only_usb_storage_devices(),
                    _allUSBTypeRadio,
                    AppGlobal.getConstants().all_usb_devices_reboot_required(),
                    200);
        }

        /**
         * Maps the selected radio to an action code: allow gives 1, disallow gives 2, and no
         * selection gives -1.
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
         * Only the storage-only radio yields 2. Any other state yields 1, including the
         * all-devices radio or no selection. With the default selection, storage-only is chosen,
         * so the result is 2.
         */
        public int getRestrictionUSBType() {
            return _onlyUSBStoreTypeRadio == _restrictionTypeRadioGroup.getValue() ?
                    2 : 1;
        }

        /**
         * Only the action is checked, since the scope getter never returns an invalid code.
         */
        @Override
        public boolean checkFields() {
            return getRestrictionAction() > 0;
        }
    }
}
