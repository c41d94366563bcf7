/*
 * Multipart upload form for creating or editing an EXE software package: name, version,
 * description, file source (uploaded files or a UNC path), install options and optional uninstall
 * options. The constructor builds the controls and, for an existing package, points the form
 * action at that package's id and fills the fields. The radio group's change listener shows or
 * hides the file list and tells both options panels which example command to show. getPackage
 * builds a new EXEPackage from the current fields, validate checks the required parts, and
 * shouldUpload reports whether any file was picked for upload.
 */
package com.allarel.web.client.install;

import com.common.client.ui.ClientState;
import com.common.client.ui.UIUtils;
import com.allarel.task.EXEPackage;
import com.allarel.task.FileInfo;
import com.allarel.task.SoftwarePackage;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.RowAction;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.tips.QuickTip;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows EXE package file options
 * 
 */
public class EXEPackagePanel extends FormPanel {

	private TextField<String> _nameField;
	private TextField<String> _versionField;
	private TextArea _descriptionField;

	// uploaded files vs UNC path
	private RadioGroup _fileSourceRadioGroup;
	private Radio _uploadRadio;
	private Radio _uncPathRadio;

	/**
	 * Lists the package files and holds the file inputs, which sit inside this form.
	 */
	private FilesPanel _filesPanel;

	private EXEInstallOptionsPanel _installOptionsPanel;
	private EXEInstallOptionsPanel _uninstallOptionsPanel;

	public EXEPackagePanel(EXEPackage exe) {
		setHeaderVisible(false);
		setScrollMode(Style.Scroll.AUTOY);

		setLabelWidth(120);
		setFieldWidth(250);

		setMethod(Method.POST);
		setEncoding(Encoding.MULTIPART);
		// The upload target names the current user as owner and uses id -1 until an existing
		// package replaces it with its own id below.
		setAction(GWT.getHostPageBaseURL() + "installFileUploadServlet.hd?owner="
				+ ClientState.getInstance().getUser().getName() + "&id=-1");

		// Must run before initData, which writes into the fields created here.
		buildUI();
		// For an existing package the action carries its id, such as id=42 for package 42, and the
		// fields are filled from it; a null package keeps id -1 and the defaults set in buildUI.
		if (exe != null) {
			setAction(GWT.getHostPageBaseURL() + "installFileUploadServlet.hd?owner="
					+ ClientState.getInstance().getUser().getName() + "&id=" + exe.getId());

			initData(exe);
		}
	}

	private void buildUI() {
		// package name
		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getConstants().package_name());
		_nameField.setAllowBlank(false);
		add(_nameField);

		// version
		_versionField = new TextField<String>();
		_versionField.setFieldLabel(AppGlobal.getConstants().version());
		add(_versionField);

		_descriptionField = new TextArea();
		_descriptionField.setFieldLabel(AppGlobal.getConstants().description());
		add(_descriptionField);

		// file source radio group
		_fileSourceRadioGroup = new RadioGroup();
		_fileSourceRadioGroup.setFieldLabel(AppGlobal.getConstants().file());

		_uploadRadio = new Radio();
		_uploadRadio.setBoxLabel(AppGlobal.getConstants().upload());

		_uncPathRadio = new Radio();
		_uncPathRadio.setBoxLabel(AppGlobal.getConstants().unc_path());

		_fileSourceRadioGroup.add(_uploadRadio);
		_fileSourceRadioGroup.add(_uncPathRadio);

		add(UIUtils.createHelpField((Field) _fileSourceRadioGroup, "doc/help/deploy/file_source.html"));

		// uploaded files panel
		_filesPanel = new FilesPanel(180);
		AdapterField fileField = new AdapterField(_filesPanel);
		fileField.setFieldLabel(AppGlobal.getConstants().files_to_be_uploaded());
		add(fileField);

		// install options
		_installOptionsPanel = new EXEInstallOptionsPanel(true);
		_installOptionsPanel.setHeadingHtml(AppGlobal.getConstants().install_settings());
		add(_installOptionsPanel);

		// uninstall options
		_uninstallOptionsPanel = new EXEInstallOptionsPanel(false);
		_uninstallOptionsPanel.setHeadingHtml(AppGlobal.getConstants().uninstall_settings());
		// Uninstall settings are optional: they start collapsed behind a checkbox toggle, and
		// getPackage and validate use them only when expanded.
		_uninstallOptionsPanel.setCollapsible(true);
		_uninstallOptionsPanel.setCheckboxToggle(true);
		add(_uninstallOptionsPanel);
		_uninstallOptionsPanel.collapse();

		// Shows the file list only for uploads and switches the example command text of both
		// options panels to match the chosen source.
		_fileSourceRadioGroup.addListener(Events.Change, new Listener<FieldEvent>() {
			public void handleEvent(FieldEvent be) {
				Radio r = _fileSourceRadioGroup.getValue();

				if (r == _uploadRadio) {
					fileField.setVisible(true);
					_installOptionsPanel.setFileSourceType(SoftwarePackage.FileSource.Repository);
					_uninstallOptionsPanel.setFileSourceType(SoftwarePackage.FileSource.Repository);
				} else if (r == _uncPathRadio) {
					fileField.setVisible(false);
					_installOptionsPanel.setFileSourceType(SoftwarePackage.FileSource.UNCPath);
					_uninstallOptionsPanel.setFileSourceType(SoftwarePackage.FileSource.UNCPath);
				}
			}
		});

		// Upload is the default file source for a new package.
		_uploadRadio.setValue(true);
	}

	private void initData(EXEPackage pkg) {
		_nameField.setValue(pkg.getName());
		_versionField.setValue(pkg.getVersion());
		_descriptionField.setValue(pkg.getDescription());

		// file
		switch (pkg.getFileSource()) {
		case Repository:
			_fileSourceRadioGroup.setValue(_uploadRadio);
			_filesPanel.initData(pkg.getRemoteFiles());
			break;
		case UNCPath:
			_fileSourceRadioGroup.setValue(_uncPathRadio);
			break;
		default:
			break;
		}

		_installOptionsPanel.initData(pkg.getInstallOptions());
		_uninstallOptionsPanel.initData(pkg.getUninstallOptions());
		// Stored uninstall options expand the section so that getPackage keeps returning them.
		if (pkg.getUninstallOptions() != null) {
			_uninstallOptionsPanel.expand();
		}
	}

	/**
	 * No id is set here. Files are taken from the grid whatever the source, and if neither radio
	 * is selected the file source stays unset.
	 */
	public EXEPackage getPackage() {
		EXEPackage pkg = new EXEPackage();

		pkg.setName(_nameField.getValue());
		pkg.setVersion(_versionField.getValue());
		pkg.setDescription(_descriptionField.getValue());

		if (_fileSourceRadioGroup.getValue() == _uploadRadio) {
			pkg.setFileSource(SoftwarePackage.FileSource.Repository);
		} else if (_fileSourceRadioGroup.getValue() == _uncPathRadio) {
			pkg.setFileSource(SoftwarePackage.FileSource.UNCPath);
		}

		List<FileInfo> files = _filesPanel.getFiles();
		pkg.setRemoteFiles(files);

		pkg.setInstallOptions(_installOptionsPanel.getOptions());
		if (_uninstallOptionsPanel.isExpanded()) {
			pkg.setUninstallOptions(_uninstallOptionsPanel.getOptions());
		}
		return pkg;
	}

	/**
	 * Checks in order and stops at the first failure: non-blank name, the file list (only for
	 * uploads), the install command, then the uninstall command only when that section is
	 * expanded.
	 */
	public boolean validate() {
		if (!_nameField.validate()) {
			return false;
		}

		if (_fileSourceRadioGroup.getValue() == _uploadRadio) {
			if (!_filesPanel.validate()) {
				return false;
			}
		}

		if (!_installOptionsPanel.validate()) {
			return false;
		}

		if (_uninstallOptionsPanel.isExpanded() && !_uninstallOptionsPanel.validate()) {
			return false;
		}

		return true;
	}

	/**
	 * True once at least one file has been picked here; files loaded from an existing package have
	 * no input and do not count.
	 */
	public boolean shouldUpload() {
		return _filesPanel.shouldUpload();
	}

	/**
	 * Grid of file names plus a stack of file inputs. Each Add click shows one new input, and once
	 * a file is chosen its name goes into the grid, the input is hidden but kept, and Add comes
	 * back. _map links each file picked this way to its input, so deleting the row also removes
	 * the input.
	 */
	private static class FilesPanel extends LayoutContainer {
		/**
		 * Gives inputs the names file0, file1 and so on, so each one in the form is distinct; it
		 * is never reset, even after deletions.
		 */
		private long _fieldCount = 0;
		private Grid<BeanModel> _grid;
		private Button _addButton;
		private FieldSet _fieldSet;

		private Map<FileInfo, FileUploadField> _map = new HashMap<FileInfo, FileUploadField>();

		public FilesPanel(int remoteFileWidth) {
			List<ColumnConfig> columns = new ArrayList<ColumnConfig>();

			ColumnConfig c = new ColumnConfig("name", "", remoteFileWidth);
			c.setRenderer(new GridCellRenderer<BeanModel>() {
				public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
						ListStore<BeanModel> store, Grid<BeanModel> grid) {
					FileInfo f = (FileInfo) model.getBean();
					// Escaped because the name goes into both the qtip attribute and the cell
					// HTML.
					String name = SafeHtmlUtils.htmlEscape(f.getName());
					return "<span qtip='" + name + "'>" + name + "</span>";
				}

			});

			columns.add(c);

			RowAction deleteAction = new RowAction("./img/task/delete.gif") {
				@Override
				public void onClick(GridEvent ge) {
					BeanModel model = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
					ge.getGrid().getStore().remove(model);

					FileInfo f = (FileInfo) model.getBean();
					// Removing the hidden input as well keeps a deleted file from being sent with
					// the form.
					FileUploadField field = _map.remove(f);
					_fieldSet.remove(field);
				}
			};

			columns.add(deleteAction);

			ListStore<BeanModel> store = new ListStore<BeanModel>();
			_grid = new Grid<BeanModel>(store, new ColumnModel(columns));
			_grid.addPlugin(deleteAction);
			_grid.setHideHeaders(true);
			// Rows cannot be selected; clicks matter only to the delete action.
			_grid.getSelectionModel().setLocked(true);
			// Turns on the qtip tooltips that the renderer puts on each name.
			new QuickTip(_grid);
			add(_grid);

			_fieldSet = new FieldSet();
			FormLayout layout = new FormLayout();
			layout.setLabelWidth(80);
			_fieldSet.setLayout(layout);
			_fieldSet.setBorders(false);
			add(_fieldSet);

			_addButton = new Button(AppGlobal.getConstants().add(), new SelectionListener<ButtonEvent>() {
				public void componentSelected(ButtonEvent be) {
					// Hiding Add allows just one unfilled input at a time.
					_addButton.setVisible(false);

					final FileUploadField field = new FileUploadField();
					field.setName("file" + _fieldCount++);
					field.setFieldLabel(AppGlobal.getConstants().choose_file());
					_fieldSet.add((Widget) field);
					_fieldSet.layout();

					field.addListener(Events.OnChange, new Listener<FieldEvent>() {
						public void handleEvent(FieldEvent be) {
							// The visibility check ignores change events from an input that was
							// already accepted and hidden.
							if (field.isVisible()) {
								String filename = field.getValue();
								// A name already in the grid is rejected with a warning, and the
								// input stays visible so another file can be chosen.
								if (exist(filename)) {
									MessageBox.alert(AppGlobal.getConstants().warning(), AppGlobal.getMessages().file_exists(),
											null);
									return;
								}

								FileInfo f = new FileInfo();
								String fname = MSIPackagePanel.removePath(filename);
								f.setName(fname);
								BeanModel model = BeanModelLookup.get().getFactory(FileInfo.class).createModel(f);
								store.add(model);
								_map.put(f, field);

								// Hidden rather than removed, so its chosen file stays part of the
								// form.
								field.setVisible(false);
								_addButton.setVisible(true);
							}
						}
					});
				}
			});

			_fieldSet.add((Widget) _addButton);
		}

		/**
		 * Stored files only fill the grid; they get no input or map entry, so they do not make
		 * shouldUpload true.
		 */
		public void initData(List<FileInfo> files) {
			if (files != null) {
				List<BeanModel> models = BeanModelLookup.get().getFactory(FileInfo.class).createModel(files);
				_grid.getStore().add(models);
			}
		}

		private boolean exist(String file) {
			@SuppressWarnings("rawtypes")
			List<BeanModel> models = _grid.getStore().getModels();
			for (BeanModel model : models) {
				FileInfo f = (FileInfo) model.getBean();
				if (f.getName().equals(file)) {
					return true;
				}
			}
			return false;
		}

		public List<FileInfo> getFiles() {
			List<FileInfo> files = new ArrayList<FileInfo>();
			@SuppressWarnings("rawtypes")
			List<BeanModel> models = _grid.getStore().getModels();
			for (BeanModel model : models) {
				files.add((FileInfo) model.getBean());
			}

			return files;
		}

		/**
		 * Always passes, so an empty file list is accepted.
		 */
		public boolean validate() {
			return true;
		}

		public boolean shouldUpload() {
			return !_map.isEmpty();
		}
	}
}
