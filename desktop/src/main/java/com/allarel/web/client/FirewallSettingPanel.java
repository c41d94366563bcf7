/*
 * Builds the editor for a firewall task: an optional on/off switch for the firewall and an
 * optional list of ports, each marked block or unblock, with each section behind a fieldset that
 * has a checkbox toggle. The constructor creates the widgets, init() configures them and
 * createSettingContent() lays them out. setTask() loads an existing TaskFirewallConfig into the
 * widgets, getTask() builds a new one from their current state, and checkFields() is the check to
 * run before saving. Ports are picked in a modal dialog into a read-only text field, then copied
 * into a grid whose row count decides which ports are saved.
 */
package com.allarel.web.client;

import com.allarel.task.Task;
import com.allarel.task.TaskFirewallConfig;
import com.allarel.web.client.inventory.model.FirewallPortModel;
import com.allarel.web.client.search.listener.ClickListener;
import com.allarel.web.common.FWPort;
import com.allarel.web.common.FirewallConfig;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class FirewallSettingPanel extends ActionSettingPanel {

	private MapComboBox<Integer> _firewallActionComboBox;
	private RadioGroup _firewallActionRadioGroup;
	private MapRadio<Integer> _openFirewallRadio;
	private MapRadio<Integer> _closeFirewallRadio;
	private MapComboBox<Integer> _portActionComboBox;
	private PortField _portField;

	/**
	 * Holds ports added with the add button or loaded by setTask; when the configuration section
	 * is expanded and this has rows, they replace the single selected port in both checkFields and
	 * getTaskPorts.
	 */
	private Grid<FirewallPortModel> _firewallConfigGird;

	private FieldSet _firewallActionFieldSet;
	private FieldSet _firewallConfigurationFieldSet;

	/**
	 * Wraps the grid and stays hidden until the first row is added; the delete row action hides it
	 * again once the store is empty.
	 */
	private ContentPanel _gridPanel;

	public FirewallSettingPanel() {
		_firewallActionComboBox = new MapComboBox<Integer>();
		_firewallActionRadioGroup = new RadioGroup();
		_openFirewallRadio = new MapRadio<Integer>();
		_closeFirewallRadio = new MapRadio<Integer>();
		_portActionComboBox = new MapComboBox<Integer>();
		_firewallActionFieldSet = new FieldSet();
		_firewallConfigurationFieldSet = new FieldSet();
		_gridPanel = new ContentPanel();
		// Must run before createSettingContent, which adds _portField and _gridPanel; both are
		// created or filled only inside init().
		init();

		setLayout(new FitLayout());
		add(createSettingContent());
	}

	public FirewallSettingPanel(Task task) {
		// Delegates to the no-argument constructor first so every widget exists before setTask
		// writes into them.
		this();
		this.setTask(task);
	}

	public boolean checkFields() {

		// A configuration section that is expanded and has grid rows passes at once, skipping
		// every check below.
		if (this.checkGrid())
			return true;
		if (_firewallActionFieldSet.isExpanded()) {
			if (getFirewallAction() == -1) {
				showWarningInfo(AppGlobal.getConstants().warning(), AppGlobal
						.getMessages().please_configure_firewall_action());
				return false;
			}
		}

		if (_firewallConfigurationFieldSet.isExpanded()) {
			// Ports are required only when the firewall is not being turned off, because getTask
			// drops ports for action 1; e.g. the action section set to Off with no port selected
			// still passes.
			if (1 != getFirewallAction()) {
				if (!this.checkComboBox(true)) {
					return false;
				}
			}
		}

		// At least one of the two sections must be checked, otherwise the task would change
		// nothing.
		if (!_firewallActionFieldSet.isExpanded()
				&& !_firewallConfigurationFieldSet.isExpanded()) {
			showWarningInfo(
					AppGlobal.getConstants().warning(),
					AppGlobal
							.getMessages()
							.please_configure_firewall_action_or_port_action());
			return false;
		}

		return true;
	}

	private void init() {
		// The grid must exist before initFirewallGridPanel adds it to _gridPanel.
		initFirewallGrid();
		initFirewallGridPanel();
		initFirewallActionComboBox();
		initPortActionComboBox();
		initPortComboBox();
		initFirewallActionRadioGroup();

	}

	private void initFirewallGridPanel() {
		_gridPanel.setHeadingHtml(AppGlobal.getConstants().added_ports());
		_gridPanel.setLayout(new FitLayout());
		_gridPanel.setHeight(120);
		_gridPanel.setStyleName("firewallConfigGridPanel");
		_gridPanel.add(_firewallConfigGird);
		_gridPanel.setVisible(false);

	}

	// -1: not modified, 0: turn on, 1: turn off
	private Integer getFirewallAction() {
		// The result depends on two widgets: e.g. an expanded action section with Off selected
		// gives 1, the same section with On selected gives 0, and a collapsed section gives -1
		// whatever the radios hold.
		if (_firewallActionFieldSet.isExpanded()) {
			return _closeFirewallRadio.equals(_firewallActionRadioGroup
					.getValue()) ? 1 : 0;
		}
		return -1;
	}

	private void initFirewallActionRadioGroup() {
		_openFirewallRadio.setBoxLabel(AppGlobal.getConstants().on());
		_openFirewallRadio.setContent(0);
		_closeFirewallRadio.setBoxLabel(AppGlobal.getConstants().off());
		_closeFirewallRadio.setContent(1);
		_closeFirewallRadio.addListener(Events.Change,
				new Listener<FieldEvent>() {

					@Override
					public void handleEvent(FieldEvent event) {
						// Choosing Off hides the whole port section, matching getTask, which
						// ignores ports when the firewall is turned off.
						_firewallConfigurationFieldSet
								.setVisible(!_closeFirewallRadio.getValue());
					}
				});

		// On is the default, so an expanded action section with no user choice yields 0.
		_openFirewallRadio.setValue(true);

		_firewallActionRadioGroup.setFieldLabel(AppGlobal.getConstants()
				.turn_windows_firewall());
		_firewallActionRadioGroup.add(_openFirewallRadio);
		_firewallActionRadioGroup.add(_closeFirewallRadio);
	}

	public void setTask(Task task) {
		// Any other task type leaves the widgets untouched.
		if (task instanceof TaskFirewallConfig) {
			TaskFirewallConfig firewallConfigTask = (TaskFirewallConfig) task;
			FirewallConfig config = firewallConfigTask.getFirewall();

			// Action values other than -1, 0 and 1 match no case and leave the action section as
			// it was.
			switch (config.getAction()) {
			case -1:
				_firewallActionFieldSet.collapse();
				break;
			case 0:
				_firewallActionFieldSet.expand();
				_openFirewallRadio.setValue(true);
				break;
			case 1:
				_firewallActionFieldSet.expand();
				_closeFirewallRadio.setValue(true);
				break;
			}

			// Clearing first keeps a second setTask call from merging its ports with the previous
			// task's.
			_firewallConfigGird.getStore().removeAll();
			List<FWPort> ports = config.getPorts();
			if (ports != null) {
				for (FWPort firewallPort : ports) {
					FirewallPortModel model = new FirewallPortModel(firewallPort);
					// Duplicates in the saved list are skipped, using the same store equality
					// check as the add button.
					if (!isGridAlreadyHas(model)) {
					addToGrid(model);
					}
				}
			}

		}
	}

	/**
	 * The configuration fieldset is added before the action fieldset, so ports appear above the
	 * firewall switch.
	 */
	public FormPanel createSettingContent() {
		FormPanel panel = new FormPanel();

		panel.setBodyBorder(false);
		panel.setHeaderVisible(false);
		panel.setScrollMode(Style.Scroll.AUTO);

		Button selectPortButton = new Button();
		selectPortButton.setText("...");

		selectPortButton.addSelectionListener(new SelectionListener<ButtonEvent>() {

			@Override
			public void componentSelected(ButtonEvent ce) {

				// A new window and port panel are built on every click, so no selection carries
				// over between openings.
				final Window w = new Window();
				w.setHeadingHtml(AppGlobal.getConstants().add_firewall_port());

				w.setSize(700, 520);
				w.setLayout(new FitLayout());

				final CustomizeFirewallPortPanel cfp = new CustomizeFirewallPortPanel();

				w.add(cfp);

				w.addButton(new Button(AppGlobal.getConstants().ok(),
						new SelectionListener<ButtonEvent>() {

							@Override
							public void componentSelected(ButtonEvent ce) {

								FirewallPortModel firewallPort = cfp
										.getSelectedPort();

								// OK with nothing selected only warns; the window stays open for
								// another pick.
								if (firewallPort == null) {
									showWarningInfo(AppGlobal.getConstants()
											.attention(), AppGlobal
											.getMessages()
											.please_select_a_port());
									return;
								}

								// setPort updates the displayed text and fires a change event,
								// which refreshes the description label registered below.
								_portField.setPort(firewallPort.getPort());

								w.setVisible(false);

							}

						}));
				w.addButton(new Button(AppGlobal.getConstants().cancel(),
						new SelectionListener<ButtonEvent>() {

							@Override
							public void componentSelected(ButtonEvent ce) {
								w.setVisible(false);
							}

						}));

				w.addButton(new Button(AppGlobal.getConstants().add_port(),
						new SelectionListener<ButtonEvent>() {

							@Override
							public void componentSelected(ButtonEvent ce) {
								final Window aw = cfp.createAddPortDialog();
								aw.setModal(true);
								aw.setVisible(true);
							}

						}));

				w.setModal(true);
				w.setButtonAlign(Style.HorizontalAlignment.CENTER);
				w.show();
				// Grid data is loaded after the window is shown.
				cfp.loadGridData();
			}

		});

		FormLayout actionFieldLayout = new FormLayout();
		actionFieldLayout.setLabelWidth(200);
		_firewallActionFieldSet.setLayout(actionFieldLayout);
		_firewallActionFieldSet.setHeadingHtml(AppGlobal.getConstants()
				.firewall_action());

		_firewallActionFieldSet.setCheckboxToggle(true);
		// Collapsed by default, so a new task reports firewall action -1 unless the user checks
		// this section.
		_firewallActionFieldSet.setExpanded(false);

		_firewallActionFieldSet.add(_firewallActionRadioGroup);

		FormLayout configurationFieldSetLayout = new FormLayout();
		configurationFieldSetLayout.setLabelWidth(200);
		configurationFieldSetLayout.setDefaultWidth(200);
		_firewallConfigurationFieldSet.setCheckboxToggle(true);
		_firewallConfigurationFieldSet.setLayout(configurationFieldSetLayout);
		_firewallConfigurationFieldSet.setHeadingHtml(AppGlobal.getConstants()
				.firewall_configuration());

		_firewallConfigurationFieldSet.add(_gridPanel);

		_firewallConfigurationFieldSet.add(_portActionComboBox);
		MultiField<Field<?>> field = new MultiField<Field<?>>();
		field.setSpacing(10);
		field.setFieldLabel(DesktopConstants.INSTANCE.label_firewall_port());
		field.add(_portField);
		AdapterField addPortField = new AdapterField(selectPortButton);
		addPortField.setStyleAttribute("margin", "0px 0px 0px 10px");
		field.add(addPortField);
		field.setBorders(false);
		_firewallConfigurationFieldSet.add(field);

		final LabelField descriptionField = new LabelField();
		descriptionField
				.setFieldLabel(AppGlobal.getConstants().description());
		_portField.addListener(Events.Change, new Listener<FieldEvent>() {

			@Override
			public void handleEvent(FieldEvent event) {
				// Shown when the selected port has no description.
				String descriptionValue = " -- ";
				if (_portField.getPort().getPortDescription() != null)
					descriptionValue = _portField.getPort().getPortDescription();
				descriptionField.setValue(descriptionValue);
			}

		});
		_firewallConfigurationFieldSet.add(descriptionField);

		Button addBtn = createAddPortsToGridButton();
		_firewallConfigurationFieldSet.add(addBtn);

		panel.add(_firewallConfigurationFieldSet);

		panel.add(_firewallActionFieldSet);

		return panel;
	}

	private Button createAddPortsToGridButton() {
		Button addBtn = new Button(AppGlobal.getConstants().add_more());
		addBtn.addListener(Events.Select, new ClickListener<ButtonEvent>() {

			@Override
			public void handleClickEvent(ButtonEvent event) {
				// Requires a selected port and a valid action before adding; the port is copied
				// with the current action, so later changes to the combo box do not alter rows
				// already added.
				if (checkComboBox(true)) {

					FirewallPortModel model = new FirewallPortModel(getPort());
					if (!isGridAlreadyHas(model)) {

						addToGrid(model);
					} else {
						showWarningInfo(
								AppGlobal.getConstants().attention(),
								AppGlobal.getMessages()
										.port_has_been_added());
					}

				}
			}
		});
		return addBtn;
	}

	private void addToGrid(FirewallPortModel firewallPortModel) {
		_firewallConfigGird.getStore().add(firewallPortModel);
		// The panel is made visible only on the first added row; layout() runs after each add so
		// the grid is sized inside it.
		if (!_gridPanel.isVisible())
			_gridPanel.setVisible(true);
		_gridPanel.setVScrollPosition(120);
		_gridPanel.layout();
	}

	private boolean isGridAlreadyHas(FirewallPortModel firewallPortModel) {
		// Duplicate detection relies on ListStore.contains, so it follows FirewallPortModel's
		// equality rather than object identity alone.
		return _firewallConfigGird.getStore().contains(firewallPortModel);
	}

	private boolean checkGrid() {
		// True only when the port section is expanded and holds at least one row; a collapsed
		// section with rows counts as empty.
		return _firewallConfigurationFieldSet.isExpanded()
				&& _firewallConfigGird.getStore().getCount() > 0;
	}

	/**
	 * hint only controls the warning dialog; focus moves to the failing field either way.
	 */
	private boolean checkComboBox(boolean hint) {
		if (_portField.getPort() == null) {
			if (hint)
				showWarningInfo(AppGlobal.getConstants().attention(), AppGlobal
						.getMessages().please_select_a_port());
			_portField.focus();
			return false;
		}

		// The action combo forces a selection and defaults to block, so this mainly fails if its
		// value was cleared.
		if (!_portActionComboBox.validate()) {
			_portActionComboBox.focus();
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void initFirewallGrid() {
		// Raw ListStore construction is why unchecked warnings are suppressed here.
		ListStore<FirewallPortModel> store = new ListStore();
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

		ColumnConfig column = new ColumnConfig("port", AppGlobal.getConstants()
				.port_number(), 100);
		column.setSortable(false);
		configs.add(column);
		column = new ColumnConfig("name", AppGlobal.getConstants().port_name(),
				100);
		column.setSortable(false);
		configs.add(column);
		column = new ColumnConfig("protocol", AppGlobal.getConstants()
				.protocol(), 100);
		column.setSortable(false);
		configs.add(column);
		column = new ColumnConfig("action", AppGlobal.getConstants()
				.port_action(), 100);
		column.setSortable(false);
		configs.add(column);
		column = new ColumnConfig("description",
				AppGlobal.getConstants().description(), 100);
		column.setSortable(false);
		configs.add(column);

		// The delete action is both a column and a plugin; as a plugin it receives the grid's
		// click events.
		RowAction delAction = getDelRowAction();
		configs.add(delAction);

		ColumnModel cm = new ColumnModel(configs);

		_firewallConfigGird = new Grid<FirewallPortModel>(store, cm);
		_firewallConfigGird.addPlugin(delAction);

		_firewallConfigGird.setStripeRows(true);
		_firewallConfigGird.setLoadMask(true);
		// The description column takes up whatever width the five fixed 100-pixel columns leave.
		_firewallConfigGird.setAutoExpandColumn("description");
	}

	private RowAction getDelRowAction() {
		return new RowAction("./img/task/delete.gif") {
			@Override
			public void onClick(GridEvent ge) {
				// The row's model is read when the icon is clicked, before the confirm dialog
				// opens, so the dialog acts on that row.
				final FirewallPortModel currentModel = (FirewallPortModel) ge
						.getGrid().getStore().getAt(ge.getRowIndex());
				Listener<MessageBoxEvent> listener = new Listener<MessageBoxEvent>() {
					public void handleEvent(MessageBoxEvent event) {
						Button btn = event.getButtonClicked();
						if ("yes".equals(btn.getItemId())) {
							removeFirewallConfigFromGrid(currentModel);
						}
						// Runs for any button, so the panel is hidden whenever the store is empty
						// after the dialog closes.
						if (_firewallConfigGird.getStore().getCount() == 0) {
							_gridPanel.setVisible(false);
						}
					}
				};
				MessageBox.confirm(AppGlobal.getConstants().confirm(),
						AppGlobal.getConstants().confirm_msg(), listener);
			}
		};
	}

	private void removeFirewallConfigFromGrid(FirewallPortModel model) {
		_firewallConfigGird.getStore().remove(model);
	}

	private void initPortComboBox() {
		// Created here rather than in the constructor, so init() must precede
		// createSettingContent().
		_portField = new PortField();

		_portActionComboBox.setEditable(false);
		_portField.setFieldLabel(DesktopConstants.INSTANCE
				.label_firewall_port());
		_portField.setWidth(200);
		// Read-only, so a port can be set only through the selection dialog's setPort call.
		_portField.setReadOnly(true);
	}

	private void initPortActionComboBox() {
		_portActionComboBox.setFieldLabel(AppGlobal.getConstants()
				.port_action());
		// Key 0 means block and key 1 unblock; getPort stores the selected key as the port's
		// action.
		_portActionComboBox.addContent(0, AppGlobal.getConstants().block());
		_portActionComboBox.addContent(1, AppGlobal.getConstants().un_block());

		_portActionComboBox.setForceSelection(true);
		_portActionComboBox.setSimpleValue(AppGlobal.getConstants().block());
		_portActionComboBox.setAllowBlank(false);

	}

	private void initFirewallActionComboBox() {
		_firewallActionComboBox.setWidth(124);
		_firewallActionComboBox.setFieldLabel(AppGlobal.getConstants()
				.firewall_action());
		_firewallActionComboBox.addContent(-1, AppGlobal.getConstants()
				.do_not_modify());
		_firewallActionComboBox.addContent(0, AppGlobal.getConstants().on());
		_firewallActionComboBox.addContent(1, AppGlobal.getConstants().off());

		_firewallActionComboBox.setSimpleValue(AppGlobal.getConstants()
				.do_not_modify());
		_firewallActionComboBox.setAllowBlank(false);

	}

	/**
	 * Returns null when no port is selected; otherwise builds a new FWPort from the selected
	 * port's fields plus the action chosen in the combo box, so each added row owns a separate
	 * object.
	 */
	private FWPort getPort() {
		if (_portField.getPort() == null)
			return null;

		FWPort port = new FWPort();
		port.setPortDescription(_portField.getPort().getPortDescription());
		port.setAliases(_portField.getPort().getAliases());
		port.setName(_portField.getPort().getName());
		port.setProtocal(_portField.getPort().getProtocal());
		port.setPort(_portField.getPort().getPort());
		port.setAction(_portActionComboBox.getSelectedValue());

		return port;
	}

	private List<FWPort> getPorts() {
		// Ports come back in grid store order, one per row.
		List<FWPort> ports = new ArrayList<FWPort>();

		for (int i = 0; i < _firewallConfigGird.getStore().getCount(); i++) {
			ports.add(_firewallConfigGird.getStore().getAt(i).getPort());
		}

		return ports;
	}

	// Uses the grid's ports when any were added, otherwise the single selected port; none when the
	// configuration section is collapsed
	private List<FWPort> getTaskPorts() {
		List<FWPort> ports = new ArrayList<FWPort>();
		if (!_firewallConfigurationFieldSet.isExpanded())
			return ports;
		if (!checkGrid()) {
			FWPort port = getPort();
			if (port != null)
				ports.add(port);
		} else {
			ports.addAll(getPorts());
		}
		return ports;
	}

	@Override
	public Task getTask() {
		// Example: action section collapsed (-1), port section expanded, empty grid, one selected
		// port with block chosen gives action -1 and a single blocked port; with action 1 the
		// ports are never set.
		TaskFirewallConfig task = new TaskFirewallConfig();

		FirewallConfig firewallConfig = new FirewallConfig();
		firewallConfig.setAction(getFirewallAction());

		if (1 != firewallConfig.getAction())
			firewallConfig.setPorts(getTaskPorts());
		task.setFirewall(firewallConfig);
		task.setTaskName("Firewall");

		return task;
	}

	/**
	 * Keeps the chosen FWPort alongside the text shown to the user; the text is derived from the
	 * port and is never parsed back.
	 */
	private static class PortField extends TextField<String> {

		private FWPort port;

		public PortField() {
			// Makes setValue fire a change event, which the description listener in
			// createSettingContent relies on.
			setFireChangeEventOnSetValue(true);
		}

		public FWPort getPort() {
			return port;
		}

		public void setPort(FWPort port) {
			this.port = port;
			// Displays "port - name - protocol", e.g. "80 - http - TCP" for such a port.
			setValue(port.getPort() + " - " + port.getName() + " - "
					+ port.getProtocal());
		}

	}

	@Override
	public int getW() {
		return 600;
	}

	@Override
	public int getH() {
		return 420;
	}

}
