/*
 * Supplies the CD-ROM parts of a restriction list: grid columns, a test for CD-ROM tasks, a
 * display model per deployment, type code 8 and an add dialog. The dialog pairs a private
 * radio-button panel with AddRestrictionWindow. Its single task holds the chosen action in a
 * RestrictionPolicy, and a successful add refreshes this panel.
 */
package com.allarel.web.client.restrictions;

import com.allarel.task.Deployment;
import com.allarel.task.Task;
import com.allarel.task.TaskRestrictCDRom;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.task.DeployModel;
import com.allarel.web.common.RestrictionPolicy;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

public class RestrictionCDRomPanel extends RestrictionPanel{

	/**
	 * First wizard card with two radios for allowing or disallowing the drive; its labels say that
	 * a reboot is required.
	 */
	private static class AddRestrictionCDRomPanel extends AddRestrictionPanel{

		private RadioGroup _restrictionActionRadioGroup = new RadioGroup();
		private Radio _allowRunRadio = new Radio();
		private Radio _disallowRunRadio = new Radio();

		public AddRestrictionCDRomPanel(){
			init();
			add(_restrictionActionRadioGroup);
		}

		private void init(){
			FormLayout layout = new FormLayout();
			layout.setDefaultWidth(300);
			layout.setLabelWidth(150);
			setLayout(layout);

			setVerticalRadioGroup(_restrictionActionRadioGroup, AppGlobal.getConstants().action(),
					_allowRunRadio, AppGlobal.getConstants().allow_run_reboot_required(), _disallowRunRadio,
					AppGlobal.getConstants().disallow_run_reboot_required(), 200);
		}

		/**
		 * Compares the group's selected radio to each field by reference: allow gives 1, disallow
		 * gives 2 and no selection gives -1, matching the codes that DeployModelRestrictionCDRom
		 * labels.
		 */
		public int getRestrictionAction(){
			if(_allowRunRadio==_restrictionActionRadioGroup.getValue()){
				return 1;
			}else if(_disallowRunRadio==_restrictionActionRadioGroup.getValue()){
				return 2;
			}
			return -1;
		}

		/**
		 * Since -1 is the only non-positive result, Next stays blocked until one radio is chosen.
		 */
		public boolean checkFields(){
			return getRestrictionAction() > 0;
		}
	}

	/**
	 * NAMES and DISPLAY_NAMES are parallel: the entry at index i of one labels the entry at index
	 * i of the other.
	 */
	public static final String[] NAMES = new String[]
	                                               {"operation", "status", "owner", "lastModified"};
	public static final String[] DISPLAY_NAMES = new String[]
	                                                        {AppGlobal.getConstants().action(), AppGlobal.getConstants().status(),
		AppGlobal.getConstants().created_by(), AppGlobal.getConstants().last_modified()};

	/**
	 * Builds a new list on each call; only the operation column is marked unsortable.
	 */
	@Override
	List<String> getUnsortableColumns() {
		List<String> list = new ArrayList<String>();
		list.add("operation");
		return list;
	}

	@Override
	String[] getColumnNames() {
		return NAMES;
	}

	@Override
	String[] getColumnDisplayNames() {
		return DISPLAY_NAMES;
	}

	@Override
	boolean isInstanceof(Object obj) {
		return obj instanceof TaskRestrictCDRom;
	}

	@Override
	DeployModel createTaskModel(Deployment d) {
		return new DeployModelRestrictionCDRom(d);
	}

	/**
	 * Returns the same code that the dialog below uses as its deployment type.
	 */
	@Override
	short getType() {
		return 8;
	}

	@Override
	Window getRestrictionWindow(){
		final AddRestrictionCDRomPanel arcdrp = new AddRestrictionCDRomPanel();
		Window window = new AddRestrictionWindow<AddRestrictionCDRomPanel> (arcdrp){

			@Override
			public List<Task> getTasks(AddRestrictionCDRomPanel addRestrictionPanel) {
				List<Task> tasks = new ArrayList<Task>();
				TaskRestrictCDRom task = new TaskRestrictCDRom();
				RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
				restrictionPolicy.setAction(arcdrp.getRestrictionAction());
				task.setRestrictionPolicy(restrictionPolicy);
				tasks.add(task);
				return tasks;
			}

			@Override
			public short getDeploymentType() {
				return 8;
			}

			@Override
			public void doOnSuccess(){
				RestrictionCDRomPanel.this.refresh();
			}
		};
		window.setHeadingHtml(AppGlobal.getConstants().cdrom_restriction_setting());
		return window;
	}
}
