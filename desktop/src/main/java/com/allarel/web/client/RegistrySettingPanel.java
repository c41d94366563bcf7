/*
 * Edits a registry task: the user picks one of four actions, a root key, a subkey and, depending
 * on the action, a value name, data type and data, then either submits that one entry or collects
 * several entries into a grid with the add button. Each entry is a Reg wrapped in a RegModel row;
 * setTask loads a TaskRegistry's entries into the grid, and getTask builds a TaskRegistry from the
 * grid rows or the current form. The grid panel is hidden whenever its store is empty, and
 * checkGrid uses that visibility together with the row count to decide whether validation and
 * getTask rely on the grid or on the form. Changing the action enables or disables the value
 * fields.
 */
package com.allarel.web.client;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.allarel.task.Task;
import com.allarel.task.TaskRegistry;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.Reg;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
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
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class RegistrySettingPanel extends ActionSettingPanel
{	
	/**
	 * The position in this array is the action code stored in each Reg by getActionIndex, and the
	 * labels are compared as text by check and the change listener: the first two actions take a
	 * value name and only the first takes value data.
	 */
	public static final String ACTIONS[] = {
		DesktopConstants.INSTANCE.write_value(), DesktopConstants.INSTANCE.delete_value(),
		DesktopConstants.INSTANCE.add_key(), DesktopConstants.INSTANCE.registry_delete_key()
	};

	/**
	 * Item keys are indexes into TaskRegistry.HKEYS with the names as labels; getReg stores the
	 * label.
	 */
	private SimpleComboBox2<Integer> _comboHkey;
	/**
	 * Values come from TaskRegistry.DATA_TYPES and are shown with the matching entry of
	 * DATA_DISPLAY_TYPES, so both arrays are read at the same indexes.
	 */
	private SimpleComboBox2<String> _comboDataType;
	private TextField<String> _subkeyField;
	private TextField<String> _valueNameField;
	private TextField<String> _valueDataField;
    private Grid<BeanModel> _regGrid;
	private RadioGroup _actionRadioGroup;
    private ContentPanel _gridPanel;

	/**
	 * createSettingContent creates _gridPanel, so it exists here; it starts hidden because the
	 * store is empty.
	 */
	public RegistrySettingPanel() {
		add(createSettingContent());
		setSize(760, 380);
        _gridPanel.setVisible(false);
	}

    /**
     * Six text columns bind to the hkey, subkey, action, value, type and data properties of the
     * row models, and a delete icon column is added last.
     */
    private Grid<BeanModel> createGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();

        ColumnConfig column = new ColumnConfig("hkey", "HKey", 180);
        configs.add(column);

        column = new ColumnConfig("subkey", AppGlobal.getConstants().subkey(), 80);
        configs.add(column);

        column = new ColumnConfig("action", AppGlobal.getConstants().action(), 80);
        configs.add(column);

        column = new ColumnConfig("value", AppGlobal.getConstants().value(), 80);
        configs.add(column);

        column = new ColumnConfig("type", AppGlobal.getConstants().type(), 80);
        configs.add(column);

        column = new ColumnConfig("data", AppGlobal.getConstants().data(), 80);
        configs.add(column);
        
        // Clicking the delete icon asks for confirmation before the row is removed.
        RowAction act = new RowAction("./img/task/delete.gif"){
        	@Override
        	public void onClick(final GridEvent ge)
        	{
        		MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
        				getRemoveConfirmListener(ge));
        	}
        };
        configs.add(act);

        ListStore<BeanModel> gstore = new ListStore<BeanModel>();

        Grid<BeanModel> grid = new Grid<BeanModel>(gstore, new ColumnModel(configs));
        // The row action is registered both as a column and as a grid plugin.
        grid.addPlugin(act);
        grid.setLoadMask(true);
        // The subkey column takes the remaining width.
        grid.setAutoExpandColumn("subkey");
        grid.getView().setForceFit(true);
        return grid;
    }

    private ContentPanel createGridPanel() {
        ContentPanel panel = new ContentPanel();
        panel.setHeadingHtml(AppGlobal.getConstants().registry_items());
        panel.setLayout(new FitLayout());
        panel.setWidth(680);
        panel.setHeight(150);
        panel.setStyleName("addedRegistryValuesGridPanel");
        _regGrid = createGrid();
        panel.add(_regGrid);
        return panel;
    }

	public RegistrySettingPanel(Task task) {
		this();
		
		setTask(task);
	}

	@SuppressWarnings("deprecation")
	public void setTask(Task task) {
		if (task instanceof TaskRegistry) {
			TaskRegistry registryTask = (TaskRegistry)task;

            _regGrid.getStore().removeAll();

            for (Reg reg : registryTask.getRegs()) {
                addReg(reg);
            }

            _gridPanel.setVisible(_regGrid.getStore().getCount() > 0);

            _regGrid.getView().layout();
            _gridPanel.layout();
		}
	}

    /**
     * A grid with rows passes without checking the form at all, for example two grid rows and a
     * blank subkey still return true; only an empty or hidden grid falls back to the form checks.
     */
    @Override
    public boolean checkFields() {
        return checkGrid() || check();
    }

	private boolean check() {
		if (!_subkeyField.validate()) {
			return false;
		}

		// The first radio is checked when the group is built and selection is required, so a
		// selected radio is expected here.
		String label = _actionRadioGroup.getValue().getBoxLabel();

		// Value name is required only for the first two actions; allowBlank is reset on every
		// check because it depends on the action chosen at that moment.
		if (label.equals(ACTIONS[0]) || label.equals(ACTIONS[1])) {
			_valueNameField.setAllowBlank(false);

			if (!_valueNameField.validate()) {
				return false;
			}
		} else {
			_valueNameField.setAllowBlank(true);
		}
		
		// Value data is checked only while enabled, which the change listener allows only for the
		// first action.
		if (_valueDataField.isEnabled() && !_valueDataField.validate()) {
			return false;
		}
		
		return true;
	}

    private boolean checkGrid() {
        return _gridPanel.isVisible() && _regGrid.getStore().getCount() > 0;
    }
	
	/**
	 * The grid panel is created first because it is added to the form above the input fields.
	 */
	public ContentPanel createSettingContent() {
        _gridPanel = createGridPanel();

		FormPanel panel = new FormPanel();
		panel.setFieldWidth(600);
		panel.setBodyBorder(false);
		panel.setHeaderVisible(false);
		panel.setScrollMode(Style.Scroll.AUTO);
		
		_actionRadioGroup = new RadioGroup();
		_actionRadioGroup.setSelectionRequired(true);

		for (int i = 0; i < ACTIONS.length; i++) {
			Radio radio = new Radio();
			radio.setName("action");
			radio.setBoxLabel(ACTIONS[i]);
			
			// Preselecting the first radio means an action is always chosen from the start.
			if (i == 0) {
				radio.setValue(true);
			}
			_actionRadioGroup.add(radio);
		}
		
		_actionRadioGroup.setFieldLabel(AppGlobal.getConstants().action());

		_comboHkey = new SimpleComboBox2<Integer>();
		_comboHkey.setFieldLabel("HKEY");
		_comboHkey.setForceSelection(true);
		_comboHkey.setEditable(false);
		for (int i = 0; i < TaskRegistry.HKEYS.length; i++) {
			_comboHkey.add(i, TaskRegistry.HKEYS[i]);
		}
		_comboHkey.setSimpleValue(0);
		
		_comboDataType = new SimpleComboBox2<String>();
		_comboDataType.setFieldLabel(AppGlobal.getConstants().data_type());
		_comboDataType.setForceSelection(true);
		_comboDataType.setEditable(false);
		for (int i = 0; i < TaskRegistry.DATA_TYPES.length; i++) {
			_comboDataType.add(TaskRegistry.DATA_TYPES[i], TaskRegistry.DATA_DISPLAY_TYPES[i]);
		}
		_comboDataType.setValue(_comboDataType.getStore().getAt(0)); 
		
		_subkeyField = new TextField<String>();
		_subkeyField.setFieldLabel(AppGlobal.getConstants().subkey());
		_subkeyField.setToolTip(AppGlobal.getMessages().subkey_example());
		_subkeyField.setAllowBlank(false);
		
		_valueNameField = new TextField<String>();
		_valueNameField.setFieldLabel(AppGlobal.getConstants().value_name());

		_valueDataField = new TextField<String>();
		_valueDataField.setFieldLabel(AppGlobal.getConstants().value_data());
		// Value data is required whenever the field is enabled.
		_valueDataField.setAllowBlank(false);
		
        panel.add(_gridPanel);
		
		panel.add(_actionRadioGroup);
		panel.add(_comboHkey);
		panel.add(_subkeyField);
		panel.add(_valueNameField);
		panel.add(_comboDataType);
		panel.add(_valueDataField);
		
		// For example choosing the third action disables the data type, value name and value data
		// fields, while the second keeps type and name and disables only the data.
		_actionRadioGroup.addListener(Events.Change, new Listener<FieldEvent>() {  
            public void handleEvent(FieldEvent event) {  
                Radio r = _actionRadioGroup.getValue();  
                String label = r.getBoxLabel();
                _comboDataType.setEnabled(label.equals(ACTIONS[0]) || label.equals(ACTIONS[1]));
                _valueNameField.setEnabled(label.equals(ACTIONS[0]) || label.equals(ACTIONS[1]));
                _valueDataField.setEnabled(label.equals(ACTIONS[0]));
            }  
        });

        // The current form entry is validated and appended as a row; the fields keep their values
        // so the next entry can be edited from them.
        Button toolItem = new Button(AppGlobal.getConstants().add_more(), new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                if (!check()) {
                    return;
                }

                addReg(getReg());

                _gridPanel.setVisible(_regGrid.getStore().getCount() > 0);
                _regGrid.getView().layout();
                _gridPanel.layout();
            }
        });

        panel.add(toolItem);

		return panel;
	}

    /**
     * The row is found by the clicked row index in the event's grid store; removing the last row
     * hides the panel again. Any button other than yes leaves the grid unchanged.
     */
    private Listener<MessageBoxEvent> getRemoveConfirmListener(final GridEvent ge) {
    	return new Listener<MessageBoxEvent>() {
    		public void handleEvent(MessageBoxEvent event) {
    			Button b = event.getButtonClicked();

                if ("yes".equals(b.getItemId())) {
                   	BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
                    _regGrid.getStore().remove(bm);

                    if (_regGrid.getStore().getCount() == 0) {
                        _gridPanel.setVisible(false);
                    }
                }
            }
        };
    }

    /**
     * An unmatched label falls back to 0, the first action.
     */
    private static int getActionIndex(Radio r) {
        String label = r.getBoxLabel();

        for (int i = 0; i < ACTIONS.length; i++) {
            if (label.equals(ACTIONS[i])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Every field is copied whatever the action, so values of fields disabled by the change
     * listener still end up in the entry.
     */
    private Reg getReg() {
        Reg reg = new Reg();

        reg.setAction(getActionIndex(_actionRadioGroup.getValue()));
        reg.setHKey(_comboHkey.getValue().getLabel());
        reg.setSubkey(_subkeyField.getValue());

        Reg.RegValue v = new Reg.RegValue();
        v.setName(_valueNameField.getValue());
        v.setType(_comboDataType.getValue().getValue());
        v.setData(_valueDataField.getValue());

        reg.setValue(v);

        return reg;
    }

    /**
     * A null entry is ignored; otherwise it is wrapped in a RegModel and converted by PagingReader
     * into the store's row type.
     */
    private void addReg(Reg reg) {
        if (reg != null) {
            List<RegModel> bm = new ArrayList<RegModel>();
            RegModel m = new RegModel(reg);
            bm.add(m);
            _regGrid.getStore().add(PagingReader.convertToModelDataList(bm));
        }
    }
	/* (non-Javadoc)
	 * @see com.allarel.web.client.ActionSettingPanel#getTask()
	 */
	@Override
	public Task getTask() {
		// When the grid is in use only its rows are saved and the entry still in the form is not
		// added; otherwise the form alone gives one entry.
		TaskRegistry task = new TaskRegistry();
		task.setTaskName(AppGlobal.getConstants().registry_setting());

		List<Reg> regs = new ArrayList<Reg>();

        if (!checkGrid()) {
		    regs.add(getReg());
        } else {
            regs.addAll(getRegs());
        }

		task.setRegs(regs);
		return task;
	}

	@Override
	public int getW() {
		return 760;
	}

	@Override
	public int getH() {
		return 420;
	}
	
	/**
	 * Entries are read in store order by unwrapping each row's RegModel bean.
	 */
	private List<Reg> getRegs() {
		List<Reg> regs = new ArrayList<Reg>();

        int c = _regGrid.getStore().getCount();

        for (int i = 0; i < c; i++) {
            BeanModel bm = _regGrid.getStore().getAt(i);
            RegModel m = bm.<RegModel>getBean();
            regs.add(m.getReg());
        }

		return regs;
	}
}
