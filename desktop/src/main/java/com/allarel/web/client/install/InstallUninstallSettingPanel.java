/*
 * A form panel where the user chooses Install or Uninstall, picks a software package from a paged,
 * server-backed combo, and optionally gives run-as credentials. The user can also upload a new MSI
 * or EXE/command package through a modal dialog. initData copies an existing task into the
 * controls. validate must pass before getTask is called, because getTask reads the combo selection
 * without checking it. getTask builds a TaskInstallUninstallProgram from the controls, including a
 * download map for the package's remote files. The nested RunAsFieldSet holds the credentials and
 * is read only while it is expanded.
 */
package com.allarel.web.client.install;

import com.common.client.ui.LogoutCallback;
import com.allarel.task.EXEPackage;
import com.allarel.task.FileInfo;
import com.allarel.task.RunAsUser;
import com.allarel.task.SoftwarePackage;
import com.allarel.task.Task;
import com.allarel.task.TaskInstallUninstallProgram;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MainPanel;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.XMLParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * (UI) 软件安装/卸载设置面板
 */
public class InstallUninstallSettingPanel extends LayoutContainer {
	
	private RadioGroup _operationRadioGroup;
	private Radio _installRadio;
	private Radio _uninstallRadio;
	/**
	 * Its models wrap SoftwarePackage beans, and validate and getTask unwrap them with getBean.
	 */
	private ComboBox<BeanModel> _msiPackageCombo;
	private RunAsFieldSet _runasFieldSet;

	public InstallUninstallSettingPanel() {
		setLayout(new FitLayout());
		buildUI();
		// initData(null) changes nothing, so a new panel starts on Install with no package and
		// run-as collapsed. To load an existing task, initData must be called again with that
		// task.
		initData(null);
	}
	
	private void buildUI() {
		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setLabelWidth(120);
		form.setFieldWidth(350);
		
		_operationRadioGroup = new RadioGroup();
		_operationRadioGroup.setFieldLabel(AppGlobal.getConstants().operation());
		_installRadio = new Radio();
		_installRadio.setBoxLabel(AppGlobal.getConstants().agent_panel_menu_install());
		_uninstallRadio = new Radio();
		_uninstallRadio.setBoxLabel(AppGlobal.getConstants().uninstall());
		_operationRadioGroup.add(_installRadio);
		_operationRadioGroup.add(_uninstallRadio);
		// Preselecting Install means the group has a selection from the start, so getTask always
		// has an operation to set.
		_installRadio.setValue(true);
		form.add((Widget) _operationRadioGroup);
		
		RpcProxy<PagingLoadResult<SoftwarePackage>> proxy = new RpcProxy<PagingLoadResult<SoftwarePackage>>() {
			@Override
			protected void load(Object loadConfig,
					AsyncCallback<PagingLoadResult<SoftwarePackage>> callback) {
				// The loader passes its PagingLoadConfig here, so the service is asked for one
				// page, with its offset and limit, at a time.
				ServiceProvider.getInstance().getFileUploadService().getSoftwarePackages((PagingLoadConfig)loadConfig, callback);
			}
		};
		BeanModelReader reader = new BeanModelReader();
		// A factory is looked up per bean rather than once for the list, so each SoftwarePackage
		// subclass in a page can be turned into a BeanModel.
		reader.setFactoryForEachBean(true);
		
		PagingLoader<PagingLoadResult<BeanModel>> loader = new BasePagingLoader(proxy, (DataReader) reader);
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
				
		_msiPackageCombo = new ComboBox<BeanModel>();
		_msiPackageCombo.setDisplayField("name");
		_msiPackageCombo.setStore(store);
		_msiPackageCombo.setPageSize(10);
		// With the query cache off, each query goes back to the server, so packages added through
		// the dialogs below can show up in later lists.
		_msiPackageCombo.setUseQueryCache(false);
		// A blank combo fails validation, which is the first check in validate.
		_msiPackageCombo.setAllowBlank(false);
		
		Button addPackageButton = new Button(AppGlobal.getConstants().add_package());
		Menu menu = new Menu();
		MenuItem addMsiItem = new MenuItem("MSI", new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent ce) {
				// Each menu click builds a new modal window and a new MSIPackagePanel; OK (after a
				// successful save) and Cancel only hide the window.
				final Window w = new Window();
				w.setModal(true);
				w.setSize(680, 500);
				w.setLayout(new FitLayout());
				
				final MSIPackagePanel panel = new MSIPackagePanel(null);
				w.setHeadingHtml(AppGlobal.getConstants().add_msi_package());

				w.add((Widget) panel);

				final Button okButton = new Button(AppGlobal.getConstants().ok());
				okButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent ce) {
						if (panel.validate()) {
							// Disabling OK once the form is valid stops a second click from
							// submitting the upload again.
							okButton.setEnabled(false);
							
							// the upload response carries the new package id as XML text
							panel.addListener(Events.Submit, new Listener<FormEvent>() {
								public void handleEvent(FormEvent fe) {
									// The id is the text of the root element's first child. A
									// reply that is not a number makes parseLong throw
									// NumberFormatException, and the package is then not saved.
									final String id = XMLParser.parse(fe.getResultHtml()).getDocumentElement().getFirstChild().getNodeValue();
									SoftwarePackage pack = panel.getPackage();
									pack.setId(Long.parseLong(id));
									// The file upload comes first and the package metadata, now
									// carrying the server id, second. The window hides only when
									// this call succeeds.
									ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
										
										@Override
										public void doSuccess(Boolean result) {
											w.hide();
										}
									});
								}
							});
							
							// The Submit listener is registered before submit so the upload
							// response is always handled.
							panel.submit();
						}
					}
				});
				w.addButton(okButton);
				w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent ce) {
						w.hide();
					}
				}));
				w.show();
				
			}
		});
		
		
		// The same two-step upload-then-save flow as the MSI item, using an EXEPackagePanel.
		MenuItem addExeItem = new MenuItem("EXE/Command",new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent ce) {
				final Window w = new Window();
				w.setModal(true);
				w.setSize(680, 500);
				w.setLayout(new FitLayout());
				
				final EXEPackagePanel panel = new EXEPackagePanel(null);
				w.setHeadingHtml("Add EXE/Command Package");

				w.add((Widget) panel);

				final Button okButton = new Button(AppGlobal.getConstants().ok());
				okButton.addSelectionListener(new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent ce) {
						if (panel.validate()) {
							okButton.setEnabled(false);
							
							// the upload response carries the new package id as XML text
							panel.addListener(Events.Submit, new Listener<FormEvent>() {
								public void handleEvent(FormEvent fe) {
									final String id = XMLParser.parse(fe.getResultHtml()).getDocumentElement().getFirstChild().getNodeValue();
									SoftwarePackage pack = panel.getPackage();
									pack.setId(Long.parseLong(id));
									ServiceProvider.getInstance().getFileUploadService().addSoftwarePackage(pack, new LogoutCallback<Boolean>() {
										
										@Override
										public void doSuccess(Boolean result) {
											w.hide();
										}
									});
								}
							});
							
							panel.submit();
						}
					}
				});
				w.addButton(okButton);
				w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent ce) {
						w.hide();
					}
				}));
				w.show();
			}
		});
		menu.add(addMsiItem);
		menu.add(addExeItem);
		
		addPackageButton.setMenu(menu);
		_msiPackageCombo.setWidth(200);
		// AdapterField wraps the button as a Field so it can sit in the MultiField beside the
		// combo.
		MultiField mField = new MultiField(AppGlobal.getConstants().software_package(), new Field[]{_msiPackageCombo, (Field) new AdapterField(addPackageButton)});
		mField.setSpacing(5);
		form.add((Widget) mField);
		
		_runasFieldSet = new RunAsFieldSet(AppGlobal.getConstants().run_as());
		_runasFieldSet.setCheckboxToggle(true);
		form.add((Widget) _runasFieldSet);
		// With checkbox toggling, the expanded state is the run-as switch. Collapsing it by
		// default means no credentials, and validate and getTask check isExpanded.
		_runasFieldSet.collapse();
		
		add(form);
	}
	
	/**
	 * On Uninstall the uninstall radio is selected; otherwise the current radio is kept. Run-as is
	 * expanded only when the task has a username.
	 */
	public void initData(TaskInstallUninstallProgram task) {
		if (task != null) {
			if (task.getOperation() == TaskInstallUninstallProgram.Operation.UNINSTALL) {
				_uninstallRadio.setValue(true);
			}
			SoftwarePackage pack = task.getPack();
			// The model is built with the factory for SoftwarePackage.class.
			BeanModel model = BeanModelLookup.get().getFactory(SoftwarePackage.class).createModel(pack);
			// The model is added to the store first so the combo can show it as its value before
			// any page has been loaded.
			_msiPackageCombo.getStore().add(model);
			_msiPackageCombo.setValue(model);
			
			String user = task.getRunAsUsername();
			if (user != null) {
				_runasFieldSet.expand();
				_runasFieldSet.setUsername(user);
				// setPassword fills both password fields, so a loaded task passes the match check
				// in RunAsFieldSet.validate.
				_runasFieldSet.setPassword(task.getRunAsPassword());
			}
		}
	}
	
	/**
	 * Requires a selected package. For Uninstall, an EXE package with no uninstall options is
	 * refused with a message. The run-as fields are checked only while the run-as set is expanded.
	 */
	public boolean validate() {
		if (!_msiPackageCombo.validate()) {
			return false;
		}
		
		// The radio is compared by reference with the group's selected Radio.
		if (_operationRadioGroup.getValue() == _uninstallRadio) {
			SoftwarePackage pack = (SoftwarePackage) _msiPackageCombo.getValue().getBean();
			// Only EXE packages are checked; an EXE package with null uninstall options fails
			// here. Packages of other types pass this step.
			if(pack instanceof EXEPackage && ((EXEPackage)pack).getUninstallOptions() == null) {
				MessageBox.alert(AppGlobal.getConstants().information(), AppGlobal.getMessages().package_not_support_uninstallation(), null);
				return false;
			}
		}
		// While run-as is collapsed its fields are not validated at all.
		if (_runasFieldSet.isExpanded() && !_runasFieldSet.validate()) {
			return false;
		}
		return true; 
	}
	
	/**
	 * Expects validate to have passed: with no package selected, getValue() is null and getBean
	 * throws NullPointerException.
	 */
	public Task getTask() {
		TaskInstallUninstallProgram task = new TaskInstallUninstallProgram();
		
		if (_operationRadioGroup.getValue() == _installRadio) {
			task.setOperation(TaskInstallUninstallProgram.Operation.INSTALL);
		} else if (_operationRadioGroup.getValue() == _uninstallRadio) {
			task.setOperation(TaskInstallUninstallProgram.Operation.UNINSTALL);
		}
		
		SoftwarePackage pack = (SoftwarePackage) _msiPackageCombo.getValue().getBean();
		task.setPack(pack);
		// The run path is stored as a literal containing the ${AGENT_HOME} placeholder; nothing
		// here expands it.
		task.setRunPath("${AGENT_HOME}\\temp\\");
		
		// When run-as is collapsed the credentials stay unset on the task, even if the fields hold
		// text.
		if (_runasFieldSet.isExpanded()) {
			task.setRunAsUsername(_runasFieldSet.getRunAsUser().getName());
			task.setRunAsPassword(_runasFieldSet.getRunAsUser().getPassword());
		}
		
		List<FileInfo> remoteFiles = pack.getRemoteFiles();
		// A null remote file list leaves the download list unset on the task. Entries are keyed by
		// file name, so a later file with the same name replaces an earlier one.
		if (remoteFiles != null) {
			Map<String, String> downloadMap = new HashMap<String, String>();
			for (FileInfo fileInfo : remoteFiles) {
				// The URL is the host page base URL, then "customers/", then the directory and the
				// name joined directly. For example, directory "pkg/7/" and name "setup.msi" give
				// base + "customers/pkg/7/setup.msi", so the directory must end with a separator.
				downloadMap.put(fileInfo.getName(), MainPanel.getHostPageBaseURL() + "customers/" + fileInfo.getDirectory() + fileInfo.getName());
			}
			task.setDownloadList(downloadMap);
		}
		
		task.setTaskName("Install/Uninstall Program");
		return task;
	}
	
	
	/**
	 * An inner, non-static class, since it is only built by the panel. It holds a username and a
	 * password that is typed twice.
	 */
	class RunAsFieldSet extends FieldSet {
		TextField<String> _usernameField = new TextField<String>();
		TextField<String> _passwordField = new TextField<String>();
		TextField<String> _passwordField2 = new TextField<String>();
		
		public RunAsFieldSet(String heading) {
			setHeadingHtml(heading);
			buildContent();
			// layout() runs after buildContent so the fields added there are rendered.
			layout();
		}
		
		public void setUsername(String username) {
			_usernameField.setValue(username);
		}
		
		public void setPassword(String password) {
			_passwordField.setValue(password);
			_passwordField2.setValue(password);
		}
		
		/**
		 * Checks stop at the first failure: the username, the password and the confirmation must
		 * each be non-blank, and then the two passwords must be equal. A mismatch marks the
		 * confirmation field invalid; a match clears that mark.
		 */
		public boolean validate() {
			if (!_usernameField.validate()) {
				return false;
			}
			
			if (!_passwordField.validate()) {
				return false;
			}
			
			if (!_passwordField2.validate()) {
				return false;
			}
			
			// Both getValue calls are non-null here, because the non-blank checks above have
			// already passed.
			if (!_passwordField.getValue().equals(_passwordField2.getValue())) {
				_passwordField2.forceInvalid(AppGlobal.getMessages().passwords_do_not_match());
				
				return false;
			}
			
			_passwordField2.clearInvalid();
			
			return true;
		}
		
		/**
		 * Only the first password field is copied; this method does no validation of its own.
		 */
		public RunAsUser getRunAsUser() {
			RunAsUser user = new RunAsUser();
			user.setName(_usernameField.getValue());
			user.setPassword(_passwordField.getValue());
			return user;
		}
		
		private void buildContent() {
			FormLayout layout = new FormLayout();
			layout.setLabelWidth(140);
			layout.setDefaultWidth(500);
			setLayout(layout);
			
			// Making all three fields non-blank is what lets validate compare the passwords
			// without null checks.
			_usernameField.setAllowBlank(false);
			_passwordField.setAllowBlank(false);
			_passwordField2.setAllowBlank(false);
			
			_usernameField.setWidth(200);
			_passwordField.setWidth(200);
			_passwordField2.setWidth(200);
			_passwordField.setPassword(true);
			_passwordField2.setPassword(true);
			
			MultiField<Field> usernameField = new MultiField<Field>();
			usernameField.setFieldLabel(AppGlobal.getConstants().user_name());
			usernameField.add(_usernameField);
			add(usernameField);
			
			MultiField<Field> passwordField = new MultiField<Field>();
			passwordField.setFieldLabel(AppGlobal.getConstants().password());
			passwordField.add(_passwordField);
			add(passwordField);
			
			MultiField<Field> passwordField2 = new MultiField<Field>();
			passwordField2.setFieldLabel(AppGlobal.getConstants().confirm_password());
			passwordField2.add(_passwordField2);
			add(passwordField2);
		}
	}
	
}
