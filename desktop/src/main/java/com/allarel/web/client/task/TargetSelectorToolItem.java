/*
 * A button whose menu lets the user choose a task target by devices, by domain or by group. The
 * domain and group items each build a fresh modal dialog around a search combo that fetches group
 * names page by page from the main service. Their OK button turns the chosen name into a
 * DomainTarget or GroupTarget and hands it to doSelectTarget before closing. The device item opens
 * a ComputerSelectorDialog and forwards any non-empty agent list the same way. Subclasses receive
 * every chosen target through doSelectTarget.
 */
package com.allarel.web.client.task;

import com.common.client.ui.SimpleComboStore;
import com.allarel.task.AgentsTarget;
import com.allarel.task.DomainTarget;
import com.allarel.task.GroupTarget;
import com.allarel.task.TaskTarget;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ComputerSelectorDialog;
import com.allarel.web.client.SearchComboBox;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Group;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.List;

public abstract class TargetSelectorToolItem extends Button {

    /**
     * The menu is built in the constructor, so the button has its menu before it is ever shown.
     */
    public TargetSelectorToolItem() {
        super(AppGlobal.getConstants().add_targets());
        this.setIconStyle("icon-add");
        build();
    }

    private void build() {
        Menu menu = new Menu();

        MenuItem groupTargetItem = new MenuItem(AppGlobal.getConstants().group_target());
        groupTargetItem.setIconStyle("icon-right");
        MenuItem domainTargetItem = new MenuItem(AppGlobal.getConstants().domain_target());
        domainTargetItem.setIconStyle("icon-right");
        MenuItem deviceTargetItem = new MenuItem(AppGlobal.getConstants().devices_target());
        deviceTargetItem.setIconStyle("icon-right");

        // Items appear in the order they are added here: devices, then domain, then group,
        // whatever order they were created in.
        menu.add(deviceTargetItem);
        menu.add(domainTargetItem);
        menu.add(groupTargetItem);

        domainTargetItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            @Override
            public void componentSelected(MenuEvent ce) {
                // A new dialog and combo are built on every click, so no typed text or selection
                // carries over between uses.
                final Dialog dialog = new Dialog();

                dialog.setHeadingHtml(AppGlobal.getConstants().select_domain_target());

                dialog.setModal(true);
                dialog.setBodyBorder(false);

                // The size fits a single form row above the OK and Cancel buttons.
                dialog.setSize(480, 120);
                dialog.setLayout(new FitLayout());

                final ContentPanel contentPanel = new ContentPanel();

                contentPanel.setFrame(true);

                FormLayout layout = new FormLayout();
                // Every field added to this form is 300 pixels wide unless it sets its own width.
                layout.setDefaultWidth(300);

                contentPanel.setLayout(layout);
                contentPanel.setHeaderVisible(false);
                contentPanel.setBodyBorder(false);

                // The anonymous combo supplies its own data calls: getAllRecords sends a null name
                // and getRecordsByComboBoxValue sends the typed text, both to
                // getDomainGroupsByCustomer with the paging config.
                final SearchComboBox<Group> domainSearchCbx = new SearchComboBox<Group>() {

                    @Override
                    public void getAllRecords(PagingLoadConfig loadConfig,
                                              AsyncCallback<PagingLoadResult<Group>> asyncCallback) {
                        ServiceProvider.getInstance().getMainService().getDomainGroupsByCustomer(null,
                                                                                                                loadConfig,
                                                                                                                asyncCallback);
                    }

                    @Override
                    public void getRecordsByComboBoxValue(String comboBoxValue,
                                                          PagingLoadConfig loadConfig,
                                                          AsyncCallback<PagingLoadResult<Group>> asyncCallback) {
                        ServiceProvider.getInstance().getMainService().getDomainGroupsByCustomer(comboBoxValue,
                                                                                                                loadConfig,
                                                                                                                asyncCallback);
                    }

                    // Both constructor arguments are the group name, so the value field shown in
                    // the list and the label read on OK hold the same text.
                    @Override
                    public PagingReader<ModelData> getPagingReader() {
                        return new PagingReader<ModelData>() {
                            @Override
                            public SimpleComboStore<String> getModelByObject(Serializable obj) {
                                Group group = (Group) obj;
                                return new SimpleComboStore<String>(group.getName(),
                                                                    group.getName());
                            }
                        };
                    }

                };

                domainSearchCbx.setDisplayField("value");
                domainSearchCbx.setFieldLabel(AppGlobal.getConstants().domain());
                // A query starts after one typed character, and forced selection keeps text that
                // matches no listed item from staying as the value.
                domainSearchCbx.setMinChars(1);
                domainSearchCbx.setForceSelection(true);

                contentPanel.add(domainSearchCbx);

                dialog.add(contentPanel);

                // The OK and Cancel buttons exist only after setButtons, so getButtonById has to
                // come after this call.
                dialog.setButtons(Dialog.OKCANCEL);
                Button okBtn = dialog.getButtonById(Dialog.OK);
                okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        DomainTarget dt = new DomainTarget();
                        // getSelectedModel returns null if nothing was chosen, and the dialog then
                        // stays open.
                        SimpleComboStore<String> selected = (SimpleComboStore<String>) domainSearchCbx.getSelectedModel();
                        if (selected == null) {
                            return;
                        }
                        dt.setDomainName(selected.getLabel());

                        // The target reaches the subclass before the dialog closes.
                        doSelectTarget(dt);
                        dialog.hide();
                    }
                });

                Button cancelButton = dialog.getButtonById(Dialog.CANCEL);
                cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        // Cancel only hides the dialog; doSelectTarget is not called.
                        dialog.hide();
                    }
                });

                dialog.show();
            }
        });

        groupTargetItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            @Override
            public void componentSelected(MenuEvent ce) {
                final Dialog dialog = new Dialog();

                dialog.setHeadingHtml(AppGlobal.getConstants().select_group_target());

                dialog.setModal(true);
                dialog.setBodyBorder(false);

                dialog.setSize(480, 120);
                dialog.setLayout(new FitLayout());

                final ContentPanel contentPanel = new ContentPanel();

                contentPanel.setFrame(true);

                FormLayout layout = new FormLayout();
                layout.setDefaultWidth(300);

                contentPanel.setLayout(layout);
                contentPanel.setHeaderVisible(false);
                contentPanel.setBodyBorder(false);

                final SearchComboBox<Group> groupSearchCbx = new SearchComboBox<Group>() {

                    @Override
                    public void getAllRecords(PagingLoadConfig loadConfig,
                                              AsyncCallback<PagingLoadResult<Group>> asyncCallback) {
                        // Listing all groups sends null for both the name filter and the paging
                        // config.
                        ServiceProvider.getInstance().getMainService().getSearchGroupsByCustomer(null,
                                                                                                                null,
                                                                                                                asyncCallback);
                    }

                    @Override
                    public void getRecordsByComboBoxValue(String comboBoxValue,
                                                          PagingLoadConfig loadConfig,
                                                          AsyncCallback<PagingLoadResult<Group>> asyncCallback) {
                        // Typed text is forwarded together with the combo's paging config.
                        ServiceProvider.getInstance().getMainService().getSearchGroupsByCustomer(comboBoxValue,
                                                                                                                loadConfig,
                                                                                                                asyncCallback);
                    }

                    @Override
                    public PagingReader<ModelData> getPagingReader() {
                        return new PagingReader<ModelData>() {
                            @Override
                            public SimpleComboStore<String> getModelByObject(Serializable obj) {
                                Group group = (Group) obj;
                                return new SimpleComboStore<String>(group.getName(),
                                                                    group.getName());
                            }
                        };
                    }
                };

                // These settings match the domain combo: the shown field is value, a query starts
                // after one character, and only listed items can be kept.
                groupSearchCbx.setDisplayField("value");
                groupSearchCbx.setFieldLabel(AppGlobal.getConstants().group_name());
                groupSearchCbx.setMinChars(1);
                groupSearchCbx.setForceSelection(true);

                contentPanel.add(groupSearchCbx);

                dialog.add(contentPanel);

                dialog.setButtons(Dialog.OKCANCEL);
                Button okBtn = dialog.getButtonById(Dialog.OK);
                okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        GroupTarget gt = new GroupTarget();
                        // Same null case as the domain dialog: OK with no group chosen returns here
                        // and the dialog stays open.
                        SimpleComboStore<String> selected = (SimpleComboStore<String>) groupSearchCbx.getSelectedModel();
                        if (selected == null) {
                            return;
                        }
                        // The group name comes from the selected item's label, which the reader
                        // set to the group name.
                        gt.setGroupName(selected.getLabel());
                        doSelectTarget(gt);
                        dialog.hide();
                    }
                });

                Button cancelButton = dialog.getButtonById(Dialog.CANCEL);
                cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        // Closing without a selection leaves the target list unchanged.
                        dialog.hide();
                    }
                });

                dialog.show();
            }
        });

        deviceTargetItem.addSelectionListener(new SelectionListener<MenuEvent>() {

            @Override
            public void componentSelected(MenuEvent ce) {
                // Constructing the dialog is all this handler does; its doModal override receives
                // whatever AgentsTarget the dialog produces.
                new ComputerSelectorDialog() {

                    @Override
                    public void doModal(AgentsTarget agentsTarget) {
                        // A null or empty result is dropped, so doSelectTarget never receives an
                        // AgentsTarget without computers; only the computer list is copied into
                        // the new target.
                        if (agentsTarget != null && agentsTarget.getComputers().size() > 0) {
                            List<AgentInfo> agents = agentsTarget.getComputers();
                            AgentsTarget taskTarget = new AgentsTarget();
                            taskTarget.setComputers(agents);

                            doSelectTarget(taskTarget);
                        }
                    }
                };
            }
        });

        // Attaching the menu makes clicking the button open these three choices.
        this.setMenu(menu);
    }

    /**
     * Called once per chosen target with a DomainTarget, GroupTarget or AgentsTarget; the
     * implementation decides what to do with it.
     */
    public abstract void doSelectTarget(TaskTarget target);
}
