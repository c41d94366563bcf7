/*
 * A panel that keeps an editable list of configured tasks in a grid. Each task is wrapped in an
 * ActionModel with an ID from StringIDGenerator. Rows arrive through setTasks, or through the
 * toolbar menu, which loads a tool list from tools.xml under the host page base URL. Picking a
 * tool opens a modal dialog holding that tool's settings panel, and its OK button validates and
 * appends a new row. Row icons edit a task in a similar dialog or delete it after confirmation.
 * getTasks and checkFields read the grid store back out. The field _actionSettingPanel is shared
 * between setTasks, configActionSettings and the add dialog's OK handler.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.client.task.TaskListViewPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.HttpProxy;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelType;
import com.extjs.gxt.ui.client.data.XmlReader;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.menu.AdapterMenuItem;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddedTasksPanel extends ContentPanel {
	/**
	 * Holds BeanModels whose beans are ActionModels; its store is the only record of the
	 * configured tasks.
	 */
	private Grid<BeanModel> _taskGrid;
	/**
	 * Settings panel found by the latest lookup, overwritten by setTasks for each task and by
	 * configActionSettings; the add dialog's OK handler reads it when clicked, not when the dialog
	 * is built.
	 */
	private ActionSettingPanel _actionSettingPanel;

	public AddedTasksPanel() {
		setLayout(new FitLayout());
		setBorders(false);
		setBodyBorder(false);

		setStyleName("added-task-panel");
		setHeadingHtml(AppGlobal.getConstants().configure_task());
		Button addTaskItem = new Button(AppGlobal.getConstants().add_tasks());
		addTaskItem.setIconStyle("icon-add");
		addTaskItem.setMenu(new TaskSelectorMenu());
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		// One 200px column per entry of COLUMN_NAME, paired by index with COLUMN_DISPLAY, so
		// COLUMN_DISPLAY needs at least as many entries.
		int n = ActionModel.COLUMN_NAME.length;
		for (int i = 0; i < n; i++) {
			ColumnConfig config = new ColumnConfig(ActionModel.COLUMN_NAME[i], ActionModel.COLUMN_DISPLAY[i], 200);
			configs.add(config);
		}

		// Edit icon: looks up a settings panel for the row's task; a null panel means the task
		// can't be edited, so only a warning is shown.
		RowAction editAction = new RowAction("./img/task/icon_edit.gif") {
			public void onClick(final GridEvent ge) {
				ActionModel actionModel = (ActionModel) _taskGrid.getStore().getAt(
						ge.getRowIndex()).getBean();
				final ActionSettingPanel historySettingPanel = ActionSettingPanelProvider.getSettingPanel(actionModel
						.getTask());
				if (historySettingPanel == null) {
					MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().cannot_be_modified(),
							null);
					return;
				}

				final Dialog dialog = new Dialog();
				dialog.setSize(600, 500);
				dialog.setLayout(new FitLayout());
				dialog.setHeadingHtml(AppGlobal.getConstants().modify_settings());
				dialog.setButtons(Dialog.OKCANCEL);
				dialog.setButtonAlign(Style.HorizontalAlignment.CENTER);
				dialog.setModal(true);
				dialog.setScrollMode(Style.Scroll.AUTO);
				Button okBtn = dialog.getButtonById(Dialog.OK);
				okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent event) {
						// A failed checkFields leaves the dialog open; on success the
						// ActionModel's task is replaced in place, keeping its ID.
						if (historySettingPanel.checkFields()) {
							actionModel.setTask(historySettingPanel.getTask());
							dialog.hide();
						}
					}
				});
				Button cancelButton = dialog.getButtonById(Dialog.CANCEL);
				cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent event) {
						dialog.hide();
					}
				});
				// The settings panel's own width and height replace the 600x500 set above.
				dialog.setWidth(historySettingPanel.getW());
				dialog.setHeight(historySettingPanel.getH());
				dialog.add(historySettingPanel);
				dialog.show();
			}
		};
		// Each RowAction serves here as a column config and is also registered below as a grid
		// plugin.
		configs.add(editAction);

		RowAction rowAct = new RowAction("./img/task/delete.gif") {
			public void onClick(final GridEvent ge) {
				MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
						new Listener<MessageBoxEvent>() {
							public void handleEvent(MessageBoxEvent event) {
								Button btn = event.getButtonClicked();
								// Only a button with item id "yes" deletes; any other answer
								// leaves the row.
								if ("yes".equals(btn.getItemId())) {
									// The row index comes from the original click event and is
									// resolved against the store once the answer arrives.
									BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
									ge.getGrid().getStore().remove(bm);
								}
							}
						});
			}
		};
		configs.add(rowAct);
		ListStore<BeanModel> store = new ListStore<BeanModel>();

		_taskGrid = new Grid<BeanModel>(store, new ColumnModel(configs));
		_taskGrid.addPlugin(editAction);
		_taskGrid.addPlugin(rowAct);

		ContentPanel gridPanel = new ContentPanel();
		gridPanel.setHeaderVisible(false);
		gridPanel.setBorders(false);

		gridPanel.setLayout(new FitLayout());
		gridPanel.setStyleAttribute("margin", "3px");
		gridPanel.add(_taskGrid);
		ToolBar toolBar = new ToolBar();
		toolBar.add(addTaskItem);
		gridPanel.setTopComponent(toolBar);

		add(gridPanel);

		layout();
	}

	/**
	 * Appends and never clears, so calling twice duplicates rows; each task gets a fresh ID and is
	 * converted as a one-element list.
	 */
	public void setTasks(List<Task> tasks) {
		for (Task task : tasks) {
			List<ActionModel> bm = new ArrayList<ActionModel>();
			String id = StringIDGenerator.getInstance().nextID();
			bm.add(new ActionModel(id, task));
			// Leaves the field set to the panel for the last task in the list, or null if that
			// task has none.
			_actionSettingPanel = ActionSettingPanelProvider.getSettingPanel(task);
			_taskGrid.getStore().add(PagingReader.convertToModelDataList(bm));
		}
		// Makes the grid visible once it holds rows; an empty list never hides it.
		if (_taskGrid.getStore().getCount() > 0) {
			_taskGrid.setVisible(true);
		}
		layout();
	}

	/**
	 * Empties the grid only; _actionSettingPanel keeps its last value.
	 */
	public void clear() {
		_taskGrid.getStore().removeAll();
	}

	/**
	 * Opens a modal dialog to configure a new task for the chosen tool; a null model opens
	 * nothing.
	 */
	private void configActionSettings(ActionIconModel actIconModel) {
		if (actIconModel == null) {
			return;
		}
		final Dialog dialog = new Dialog();
		dialog.setHeadingHtml(actIconModel.getDisplayName());
		dialog.setButtons(Dialog.OKCANCEL);
		dialog.setModal(true);
		dialog.setLayout(new FitLayout());
		dialog.setScrollMode(Style.Scroll.AUTO);
		Button okBtn = dialog.getButtonById(Dialog.OK);
		dialog.setButtonAlign(Style.HorizontalAlignment.CENTER);
		okBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent event) {
				// A tool with no settings panel adds nothing; OK just closes the dialog.
				if (_actionSettingPanel == null) {
					dialog.hide();
					return;
				}
				if (!_actionSettingPanel.checkFields()) {
					return;
				}
				Task task = _actionSettingPanel.getTask();

				List<ActionModel> bm = new ArrayList<ActionModel>();
				String id = StringIDGenerator.getInstance().nextID();
				bm.add(new ActionModel(id, task));
				_taskGrid.getStore().add(PagingReader.convertToModelDataList(bm));
				dialog.hide();
			}
		});
		Button cancelButton = dialog.getButtonById(Dialog.CANCEL);
		cancelButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent event) {
				dialog.hide();
			}
		});

		// The lookup by tool name runs after the listeners are attached, which is fine because the
		// OK handler reads the field at click time; with no panel the dialog shows empty at its
		// default size.
		_actionSettingPanel = ActionSettingPanelProvider.getSettingPanel(actIconModel.getName());
		if (_actionSettingPanel != null) {
			dialog.setSize(_actionSettingPanel.getW(), _actionSettingPanel.getH());
			dialog.add(_actionSettingPanel);
		}
		dialog.show();
	}

	/**
	 * Tasks come back in store order; an empty grid gives an empty list.
	 */
	public List<Task> getTasks() {
		List<Task> tasks = new ArrayList<Task>();
		int bmCount = _taskGrid.getStore().getCount();
		for (int i = 0; i < bmCount; i++) {
			ActionModel actionModel = (ActionModel) _taskGrid.getStore().getAt(i).getBean();
			tasks.add(actionModel.getTask());
		}
		return tasks;
	}

	/**
	 * An empty grid triggers an informational alert and returns false; any row count above zero
	 * passes.
	 */
	public boolean checkFields() {
		int sz = _taskGrid.getStore().getCount();
		if (sz == 0) {
			MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getMessages().please_add_task(), null);
			return false;
		}
		return true;
	}

	/**
	 * Drop-down menu whose single item embeds a tool list panel.
	 */
	private class TaskSelectorMenu extends Menu {
		
		private TaskListViewPanel createTaskListViewPanel() {
			TaskListViewPanel panel = new TaskListViewPanel() {
				@Override
				public void onSelect(ActionIconModel icon) {
					// Nothing selected: alert and keep the menu open.
					if (icon == null) {
						MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getMessages()
								.please_select_one_task(), null);
						return;
					}
					// Opens the configuration dialog, then closes the menu.
					configActionSettings(icon);
					TaskSelectorMenu.this.hide();
				}

				@Override
				public ListStore<BeanModel> getStore() {
					String dataXML = GWT.getHostPageBaseURL() + "tools.xml";
					final List<ActionIconModel> bm = new ArrayList<ActionIconModel>();

					RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, dataXML);
					HttpProxy proxy = new HttpProxy(builder);

					// Record layout of tools.xml: root "tools", records "item", each with Name,
					// DisplayName and Icon fields.
					final ModelType type = new ModelType();
					type.setRoot("tools");
					type.setRecordName("item");
					type.addField("Name");
					type.addField("DisplayName");
					type.addField("Icon");

					XmlReader reader = new XmlReader(type) {
						@Override
						public ListLoadResult read(Object config, Object data) {
							Document doc = XMLParser.parse((String) data);
							NodeList list = doc.getElementsByTagName(type.getRecordName());
							List<ActionIconModel> l = new ArrayList<ActionIconModel>();
							for (int i = 0; i < list.getLength(); i++) {
								Node node = list.item(i);
								Element elem = (Element) node;
								ActionIconModel m = new ActionIconModel();
								for (int j = 0; j < type.getFieldCount(); j++) {
									String name = type.getField(j).getName();
									String v = getValue(elem, name);
									if ("Name".equals(name)) {
										m.setName(v);
									} else if ("DisplayName".equals(name)) {
										m.setDisplayName(v);
									} else if ("Icon".equals(name)) {
										m.setIcon("./img/tools/" + v);
									}
								}
								l.add(m);
							}
							Collections.sort(l);
							BeanModelReader r = new BeanModelReader();
							return r.read(null, l);
						}
					};
					BaseListLoader loader = new BaseListLoader(proxy, reader);
					// The HTTP request is asynchronous; rows reach the store bound to this loader
					// when the response is read.
					loader.load();

					ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
					store.add(PagingReader.convertToModelDataList(bm));

					return store;
				}
			};
			
			panel.setSize(500, 280);
			return panel;
		}
		
		public TaskSelectorMenu() {
			// The tool list panel is built once per menu, and one menu is created per
			// AddedTasksPanel.
			AdapterMenuItem item = new AdapterMenuItem(createTaskListViewPanel());
			item.setNeedsIndent(false);
			add(item);
			setAutoHeight(true);
		}		
	}
}
