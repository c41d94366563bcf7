/*
 * Shows the fixed list of places a disk cleanup covers and produces a TaskHarddiskClean. The task
 * has only a localized task name and tool name set. The list is made of read-only labels in a
 * three-column table, so the user has no options to change. As a result, checkFields always passes
 * and getTask ignores the widgets. getW/getH repeat the 720 by 420 size given in the constructor.
 */
package com.allarel.web.client.tool;

import com.allarel.task.Task;
import com.allarel.task.TaskHarddiskClean;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.DesktopConstants;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;

public class SystemToolHarddiskCleanConfigurationPanel extends
		SystemToolConfigurationPanel {
	/**
	 * Built once, when the class initializes, from the localized constants. AppGlobal's constants
	 * must therefore be ready before this class is first used. The 16 names fill five full rows of
	 * three and one row holding a single label.
	 */
	public static final String[] CLEAN_UP_PLACES = new String[] {
			AppGlobal.getConstants().active_setup_temp_folders(),
			AppGlobal.getConstants().content_indexer_cleaner(),
			AppGlobal.getConstants().downloaded_program_files(),
			AppGlobal.getConstants().internet_cache_files(),
			AppGlobal.getConstants().memory_dump_files(),
			AppGlobal.getConstants().office_setup_files(),
			AppGlobal.getConstants().offline_files(),
			AppGlobal.getConstants().offline_pages_files(),
			AppGlobal.getConstants().old_chkdsk_files(),
			AppGlobal.getConstants().recycle_bin(),
			AppGlobal.getConstants().remote_desktop_cache_files(),
			AppGlobal.getConstants().setup_log_files(),
			AppGlobal.getConstants().system_restore(),
			AppGlobal.getConstants().temporary_files(),
			AppGlobal.getConstants().temporary_offline_files(),
			AppGlobal.getConstants().webclient_and_webpublisher_cache() };

	private ContentPanel _choosePanel = new ContentPanel();

	public SystemToolHarddiskCleanConfigurationPanel() {
		this.setFrame(true);
		this.setSize(720, 420);
		// Auto scrolling lets the table stay reachable if its rows grow taller than the fixed
		// 420-pixel height.
		this.setScrollMode(Style.Scroll.AUTO);
		init();
		buildUI();
		layout();
	}

	private void init() {
		// Three columns means labels fill each row left to right before starting a new row.
		TableLayout tableLayout = new TableLayout(3);
		tableLayout.setCellSpacing(10);
		tableLayout.setCellPadding(10);
		_choosePanel.setLayout(tableLayout);
		_choosePanel.setHeaderVisible(true);
		_choosePanel.setHeadingHtml(DesktopConstants.INSTANCE
				.hard_disk_clean_heading());
		_choosePanel.setBodyBorder(false);
		_choosePanel.setBorders(false);

		for (String placeName : CLEAN_UP_PLACES) {
			LabelField cleanUpPlace = new LabelField(placeName);
			_choosePanel.add(cleanUpPlace);
		}
	}

	private void buildUI() {
		add(_choosePanel);
	}

	@Override
	public boolean checkFields() {
		// There is nothing for the user to enter, so validation always succeeds.
		return true;
	}

	@Override
	public Task getTask() {
		TaskHarddiskClean task = new TaskHarddiskClean();
		task.setTaskName(AppGlobal.getConstants().cleanup_hard_drive());
		task.setToolName(AppGlobal.getConstants().cleanup_hard_drive());
		return task;
	}

	@Override
	public int getW() {
		return 720;
	}

	@Override
	public int getH() {
		return 420;
	}
}
