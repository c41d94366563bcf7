package com.allarel.web.client;

import com.allarel.files.FileBean;
import com.allarel.web.common.AgentInfo;
import com.allarel.web.common.Response;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BaseTreeLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.data.TreeLoader;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.TreeStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HiddenField;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.toolbar.FillToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.SeparatorToolItem;
import com.extjs.gxt.ui.client.widget.toolbar.ToolBar;
import com.extjs.gxt.ui.client.widget.treepanel.TreePanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File manager on an agent's computer: lists a folder (double-click opens a folder, Up goes to the
 * parent, above the top folders come the drives), and creates, renames, moves, deletes, uploads
 * and downloads files through FileService.hd and UploadServlet.hd.
 */
public class FileTransferPanel extends ContentPanel {
	private AgentInfo _agent;
	/**
	 * The folder shown; null while the drives are shown.
	 */
	private String _path;
	/**
	 * Paths of the drives (the agent's top folders); Up from one of them shows the drives.
	 */
	private List<String> _roots = new ArrayList<String>();
	private Grid<FileModel> _grid;
	private LabelField _pathLabel = new LabelField();
	private Button _upButton;
	private Button _mkdirButton;
	private Button _uploadButton;
	private Button _renameButton;
	private Button _moveButton;
	private Button _deleteButton;
	private Button _downloadButton;

	public FileTransferPanel(AgentInfo agent) {
		_agent = agent;
		setHeaderVisible(false);
		setLayout(new FitLayout());
		setTopComponent(createToolBar());
		_grid = createGrid();
		add(_grid);
		open(null);
	}

	private FileServiceAsync getService() {
		return ServiceProvider.getInstance().getFileService();
	}

	private ToolBar createToolBar() {
		ToolBar toolBar = new ToolBar();
		_upButton = new Button(AppGlobal.getConstants().up(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				open(isRoot(_path) ? null : parentOf(_path));
			}
		});
		toolBar.add(_upButton);
		toolBar.add(new Button(AppGlobal.getConstants().refresh(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				open(_path);
			}
		}));
		toolBar.add(new SeparatorToolItem());
		_mkdirButton = new Button(AppGlobal.getConstants().create_directory(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				createDirectory();
			}
		});
		_mkdirButton.setIconStyle("icon-add");
		toolBar.add(_mkdirButton);
		_renameButton = new Button(AppGlobal.getConstants().rename(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				rename(_grid.getSelectionModel().getSelectedItem().getFileBean());
			}
		});
		toolBar.add(_renameButton);
		_moveButton = new Button(AppGlobal.getConstants().move_to(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				moveSelected();
			}
		});
		toolBar.add(_moveButton);
		_deleteButton = new Button(AppGlobal.getConstants().delete(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				deleteSelected();
			}
		});
		_deleteButton.setIconStyle("icon-delete");
		toolBar.add(_deleteButton);
		toolBar.add(new SeparatorToolItem());
		_uploadButton = new Button(AppGlobal.getConstants().upload(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				showUploadDialog();
			}
		});
		toolBar.add(_uploadButton);
		_downloadButton = new Button(AppGlobal.getConstants().download(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				download(_grid.getSelectionModel().getSelectedItem().getFileBean());
			}
		});
		toolBar.add(_downloadButton);
		toolBar.add(new FillToolItem());
		toolBar.add(_pathLabel);
		return toolBar;
	}

	private Grid<FileModel> createGrid() {
		List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
		configs.add(new ColumnConfig("name", AppGlobal.getConstants().name(), 250));
		ColumnConfig size = new ColumnConfig("size", AppGlobal.getConstants().size(), 100);
		size.setAlignment(Style.HorizontalAlignment.RIGHT);
		size.setRenderer(new GridCellRenderer<FileModel>() {
			public Object render(FileModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<FileModel> store, Grid<FileModel> grid) {
				if (model.getFileBean().isDirectory()) {
					return "";
				}
				return NumberFormat.getDecimalFormat().format(model.getFileBean().getSize());
			}
		});
		configs.add(size);
		configs.add(new ColumnConfig("type", AppGlobal.getConstants().type(), 80));
		ColumnConfig modified = new ColumnConfig("lastModified", AppGlobal.getConstants().last_modified(), 140);
		modified.setDateTimeFormat(DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_SHORT));
		configs.add(modified);

		final Grid<FileModel> grid = new Grid<FileModel>(new ListStore<FileModel>(), new ColumnModel(configs));
		grid.setAutoExpandColumn("name");
		grid.setStripeRows(true);
		grid.addListener(Events.RowDoubleClick, new Listener<GridEvent<FileModel>>() {
			public void handleEvent(GridEvent<FileModel> event) {
				FileBean bean = event.getModel() == null ? null : event.getModel().getFileBean();
				if (bean != null && bean.isDirectory()) {
					open(bean.getPath());
				}
			}
		});
		grid.getSelectionModel().addSelectionChangedListener(new SelectionChangedListener<FileModel>() {
			@Override
			public void selectionChanged(SelectionChangedEvent<FileModel> event) {
				updateButtons();
			}
		});
		return grid;
	}

	/**
	 * Buttons that act on the selection need one (rename, download: exactly one; download only a
	 * file); nothing but opening is done on the drives.
	 */
	private void updateButtons() {
		List<FileModel> selected = _grid.getSelectionModel().getSelectedItems();
		boolean inFolder = _path != null;
		_upButton.setEnabled(inFolder);
		_mkdirButton.setEnabled(inFolder);
		_uploadButton.setEnabled(inFolder);
		_renameButton.setEnabled(inFolder && selected.size() == 1);
		_moveButton.setEnabled(inFolder && selected.size() > 0);
		_deleteButton.setEnabled(inFolder && selected.size() > 0);
		_downloadButton.setEnabled(inFolder && selected.size() == 1
				&& !selected.get(0).getFileBean().isDirectory());
	}

	/**
	 * Shows the folder, or the drives when path is null. The shown folder changes only when the
	 * agent lists the new one.
	 */
	private void open(final String path) {
		_grid.mask(AppGlobal.getConstants().please_wait());
		if (path == null) {
			getService().getRoots(_agent, new Call<List<FileBean>>() {
				public void doSuccess(List<FileBean> roots) {
					if (roots == null) {
						alert(AppGlobal.getMessages().agent_offline());
						return;
					}
					show(null, roots);
				}
			});
			return;
		}
		FileListLoadConfig config = new FileListLoadConfig();
		config.setAgentInfo(_agent);
		config.setPath(path);
		getService().listFiles(config, new Call<Response>() {
			@SuppressWarnings("unchecked")
			public void doSuccess(Response response) {
				if (response == null || !response.isSuccessful()) {
					alert(getMessage(response));
					return;
				}
				List<FileBean> files = (List<FileBean>) response.getValue();
				show(path, files == null ? new ArrayList<FileBean>() : files);
			}
		});
	}

	private void show(String path, List<FileBean> files) {
		_path = path;
		if (path == null) {
			_roots.clear();
			for (FileBean root : files) {
				_roots.add(root.getPath());
			}
		}
		_pathLabel.setValue(path == null ? "" : SafeHtmlUtils.htmlEscape(path));
		List<FileBean> sorted = new ArrayList<FileBean>(files);
		// Folders first, each group by name.
		Collections.sort(sorted, new Comparator<FileBean>() {
			public int compare(FileBean a, FileBean b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
		List<FileModel> models = new ArrayList<FileModel>();
		for (FileBean bean : sorted) {
			models.add(new FileModel(bean));
		}
		_grid.getStore().removeAll();
		_grid.getStore().add(models);
		updateButtons();
	}

	private void createDirectory() {
		final MessageBox box = MessageBox.prompt(AppGlobal.getConstants().create_directory(),
				AppGlobal.getMessages().please_input_name_of_the_directory_to_be_created());
		box.addCallback(new Listener<MessageBoxEvent>() {
			public void handleEvent(MessageBoxEvent event) {
				String name = event.getValue();
				if (!clicked(event, Dialog.OK) || name == null
						|| name.trim().length() == 0) {
					return;
				}
				name = name.trim();
				if (find(name) != null) {
					alert(AppGlobal.getMessages().directory_exists());
					return;
				}
				_grid.mask(AppGlobal.getConstants().please_wait());
				getService().mkdir(_agent, childOf(_path, name), new ResultCall());
			}
		});
	}

	private void rename(final FileBean bean) {
		final MessageBox box = MessageBox.prompt(AppGlobal.getConstants().rename(),
				AppGlobal.getMessages().please_input_the_new_name());
		box.getTextBox().setValue(bean.getName());
		box.addCallback(new Listener<MessageBoxEvent>() {
			public void handleEvent(MessageBoxEvent event) {
				String name = event.getValue();
				if (!clicked(event, Dialog.OK) || name == null
						|| name.trim().length() == 0 || name.trim().equals(bean.getName())) {
					return;
				}
				name = name.trim();
				if (find(name) != null) {
					alert(AppGlobal.getMessages().file_with_name_exists(name));
					return;
				}
				_grid.mask(AppGlobal.getConstants().please_wait());
				getService().rename(_agent, bean.getPath(), name, new ResultCall());
			}
		});
	}

	private void deleteSelected() {
		final List<FileModel> selected = new ArrayList<FileModel>(_grid.getSelectionModel().getSelectedItems());
		MessageBox.confirm(AppGlobal.getConstants().confirm(), AppGlobal.getConstants().confirm_msg(),
				new Listener<MessageBoxEvent>() {
					public void handleEvent(MessageBoxEvent event) {
						if (!clicked(event, Dialog.YES)) {
							return;
						}
						_grid.mask(AppGlobal.getConstants().please_wait());
						final int[] pending = new int[] { selected.size() };
						final List<String> failed = new ArrayList<String>();
						for (FileModel model : selected) {
							final FileBean bean = model.getFileBean();
							getService().deleteFile(_agent, bean.getPath(), new AsyncCallback<Response>() {
								public void onSuccess(Response response) {
									if (response == null || !response.isSuccessful()) {
										failed.add(bean.getName());
									}
									done();
								}

								public void onFailure(Throwable caught) {
									failed.add(bean.getName());
									done();
								}

								private void done() {
									if (--pending[0] > 0) {
										return;
									}
									for (String name : failed) {
										MessageBox.alert(AppGlobal.getConstants().error(),
												AppGlobal.getMessages().failed_to_delete_file(SafeHtmlUtils.htmlEscape(name)), null);
									}
									open(_path);
								}
							});
						}
					}
				});
	}

	/**
	 * Asks for the target folder in a tree of the agent's folders, then moves the selected items
	 * there one after the other.
	 */
	private void moveSelected() {
		final List<FileModel> selected = new ArrayList<FileModel>(_grid.getSelectionModel().getSelectedItems());

		RpcProxy<List<FileTreeModel>> proxy = new RpcProxy<List<FileTreeModel>>() {
			@Override
			protected void load(Object loadConfig, final AsyncCallback<List<FileTreeModel>> callback) {
				if (loadConfig == null) {
					getService().getRoots(_agent, new AsyncCallback<List<FileBean>>() {
						public void onSuccess(List<FileBean> roots) {
							List<FileTreeModel> models = new ArrayList<FileTreeModel>();
							if (roots != null) {
								for (FileBean root : roots) {
									FileTreeModel model = new FileTreeModel(root);
									model.setRoot(true);
									models.add(model);
								}
							}
							callback.onSuccess(models);
						}

						public void onFailure(Throwable caught) {
							callback.onFailure(caught);
						}
					});
				} else {
					getService().getFolders(_agent, ((FileTreeModel) loadConfig).getPath(), false, callback);
				}
			}
		};
		TreeLoader<FileTreeModel> loader = new BaseTreeLoader<FileTreeModel>(proxy) {
			@Override
			public boolean hasChildren(FileTreeModel parent) {
				return parent.hasChidren();
			}
		};
		TreeStore<FileTreeModel> store = new TreeStore<FileTreeModel>(loader);
		final TreePanel<FileTreeModel> tree = new TreePanel<FileTreeModel>(store);
		tree.setDisplayProperty("name");
		tree.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);

		final Dialog dialog = new Dialog();
		dialog.setHeadingHtml(AppGlobal.getConstants().select_a_target_directory());
		dialog.setSize(350, 400);
		dialog.setModal(true);
		dialog.setLayout(new FitLayout());
		dialog.setScrollMode(Style.Scroll.AUTO);
		dialog.setButtons(Dialog.OKCANCEL);
		dialog.setHideOnButtonClick(false);
		dialog.add(tree);
		dialog.getButtonById(Dialog.CANCEL).addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				dialog.hide();
			}
		});
		dialog.getButtonById(Dialog.OK).addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				FileTreeModel target = tree.getSelectionModel().getSelectedItem();
				if (target == null) {
					alert(AppGlobal.getConstants().select_a_target_directory());
					return;
				}
				if (samePath(target.getPath(), _path)) {
					alert(AppGlobal.getMessages().destination_same_as_source());
					return;
				}
				dialog.hide();
				_grid.mask(AppGlobal.getConstants().please_wait());
				move(selected, 0, target.getPath());
			}
		});
		// The tree loads the drives when it is rendered.
		dialog.show();
	}

	private void move(final List<FileModel> items, final int index, final String dir) {
		if (index >= items.size()) {
			open(_path);
			return;
		}
		getService().move2Dir(_agent, items.get(index).getFileBean().getPath(), dir, new Call<Response>() {
			public void doSuccess(Response response) {
				if (response == null || !response.isSuccessful()) {
					alert(getMessage(response));
					open(_path);
					return;
				}
				move(items, index + 1, dir);
			}
		});
	}

	/**
	 * Uploads a file of the browser into the shown folder. UploadServlet.hd hands it to the agent;
	 * a file of the same name is replaced only when the user agrees.
	 */
	private void showUploadDialog() {
		final String dir = _path;
		final FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBodyBorder(false);
		form.setAction(GWT.getHostPageBaseURL() + "UploadServlet.hd");
		form.setEncoding(FormPanel.Encoding.MULTIPART);
		form.setMethod(FormPanel.Method.POST);
		form.add(hidden("action", "uploadFromBrowser"));
		form.add(hidden("path", dir));
		form.add(hidden("agent", String.valueOf(_agent.getAgentID())));
		final FileUploadField file = new FileUploadField();
		file.setName("file");
		file.setFieldLabel(AppGlobal.getConstants().file());
		file.setAllowBlank(false);
		form.add(file);

		final Dialog dialog = new Dialog();
		dialog.setHeadingHtml(AppGlobal.getConstants().upload() + " - " + SafeHtmlUtils.htmlEscape(dir));
		dialog.setSize(420, 150);
		dialog.setModal(true);
		dialog.setLayout(new FitLayout());
		dialog.setButtons(Dialog.OKCANCEL);
		dialog.setHideOnButtonClick(false);
		dialog.add(form);
		dialog.getButtonById(Dialog.CANCEL).addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				dialog.hide();
			}
		});

		final MessageBox[] progress = new MessageBox[1];
		final Timer poll = new Timer() {
			@Override
			public void run() {
				getService().getUploadProgress(new AsyncCallback<UploadProgress>() {
					public void onSuccess(UploadProgress p) {
						if (p != null && p.getContentLength() > 0 && progress[0] != null) {
							double done = (double) p.getBytesRead() / p.getContentLength();
							progress[0].updateProgress(done, NumberFormat.getPercentFormat().format(done));
						}
					}

					public void onFailure(Throwable caught) {
					}
				});
			}
		};
		form.addListener(Events.Submit, new Listener<FormEvent>() {
			public void handleEvent(FormEvent event) {
				poll.cancel();
				if (progress[0] != null) {
					progress[0].close();
				}
				dialog.hide();
				open(_path);
			}
		});
		dialog.getButtonById(Dialog.OK).addSelectionListener(new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent event) {
				if (!form.isValid()) {
					return;
				}
				final String name = baseName(file.getValue());
				List<String> names = new ArrayList<String>();
				names.add(name);
				getService().fileExists(_agent.getAgentID(), dir, names, new LogoutCallback<List<String>>() {
					public void doSuccess(List<String> existing) {
						if (existing == null || existing.isEmpty()) {
							submit();
							return;
						}
						MessageBox.confirm(AppGlobal.getConstants().confirm(),
								AppGlobal.getMessages().file_with_name_exists(SafeHtmlUtils.htmlEscape(name)),
								new Listener<MessageBoxEvent>() {
									public void handleEvent(MessageBoxEvent e) {
										if (clicked(e, Dialog.YES)) {
											submit();
										}
									}
								});
					}
				});
			}

			private void submit() {
				dialog.getButtonById(Dialog.OK).setEnabled(false);
				progress[0] = MessageBox.progress(AppGlobal.getConstants().upload(),
						AppGlobal.getMessages().uploading_files(), "");
				form.submit();
				poll.scheduleRepeating(500);
			}
		});
		dialog.show();
	}

	private void download(FileBean bean) {
		Window.open(GWT.getHostPageBaseURL() + "UploadServlet.hd?action=request&agent=" + _agent.getAgentID()
				+ "&file=" + URL.encodeQueryString(bean.getPath()), "_blank", "");
	}

	private static HiddenField<String> hidden(String name, String value) {
		HiddenField<String> field = new HiddenField<String>();
		field.setName(name);
		field.setValue(value);
		return field;
	}

	private FileModel find(String name) {
		for (FileModel model : _grid.getStore().getModels()) {
			if (name.equalsIgnoreCase(model.getFileBean().getName())) {
				return model;
			}
		}
		return null;
	}

	private static boolean clicked(MessageBoxEvent event, String buttonId) {
		return event.getButtonClicked() != null && buttonId.equals(event.getButtonClicked().getItemId());
	}

	private void alert(String message) {
		MessageBox.alert(AppGlobal.getConstants().error(), message, null);
	}

	/**
	 * The agent answers a failure with one of the message names below, or with its own text; no
	 * answer means the agent did not reply.
	 */
	private static String getMessage(Response response) {
		if (response == null) {
			return AppGlobal.getMessages().agent_offline();
		}
		String message = response.getMessage();
		if ("directory_exists".equals(message)) {
			return AppGlobal.getMessages().directory_exists();
		} else if ("destination_directory_not_exist".equals(message)) {
			return AppGlobal.getMessages().destination_directory_not_exist();
		} else if ("source_file_not_exist".equals(message)) {
			return AppGlobal.getMessages().source_file_not_exist();
		} else if ("destination_same_as_source".equals(message)) {
			return AppGlobal.getMessages().destination_same_as_source();
		} else if ("file_not_exist".equals(message)) {
			return AppGlobal.getMessages().file_not_exist();
		}
		return message == null ? AppGlobal.getConstants().error() : SafeHtmlUtils.htmlEscape(message);
	}

	private static String separatorOf(String path) {
		return path.indexOf('\\') >= 0 || path.indexOf('/') < 0 ? "\\" : "/";
	}

	private static String stripSeparators(String path) {
		String p = path;
		while (p.length() > 1 && (p.endsWith("\\") || p.endsWith("/"))) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private boolean isRoot(String path) {
		for (String root : _roots) {
			if (samePath(root, path)) {
				return true;
			}
		}
		return false;
	}

	private static boolean samePath(String a, String b) {
		return a != null && b != null && stripSeparators(a).equalsIgnoreCase(stripSeparators(b));
	}

	/**
	 * "C:\a\b" gives "C:\a", "C:\a" gives "C:\", "/a" gives "/"; a drive or "/" gives null (the
	 * drives).
	 */
	static String parentOf(String path) {
		if (path == null) {
			return null;
		}
		String p = stripSeparators(path);
		int i = Math.max(p.lastIndexOf('\\'), p.lastIndexOf('/'));
		if (i < 0 || p.length() == 1) {
			return null;
		}
		String parent = p.substring(0, i);
		if (parent.length() == 0) {
			return p.substring(0, 1);
		}
		if (parent.endsWith(":")) {
			return parent + p.charAt(i);
		}
		return parent;
	}

	static String childOf(String dir, String name) {
		if (dir.endsWith("\\") || dir.endsWith("/")) {
			return dir + name;
		}
		return dir + separatorOf(dir) + name;
	}

	/**
	 * Browsers give the chosen file as a name or as a (fake) path.
	 */
	private static String baseName(String file) {
		int i = Math.max(file.lastIndexOf('\\'), file.lastIndexOf('/'));
		return file.substring(i + 1);
	}

	/**
	 * A call made with the grid masked; the mask goes when the answer comes.
	 */
	private abstract class Call<T> extends LogoutCallback<T> {
		@Override
		public void onSuccess(T result) {
			_grid.unmask();
			super.onSuccess(result);
		}

		@Override
		public void onFailure(Throwable throwable) {
			_grid.unmask();
			super.onFailure(throwable);
		}
	}

	/**
	 * Answer of mkdir and rename: the folder is listed again on success.
	 */
	private class ResultCall extends Call<Response> {
		public void doSuccess(Response response) {
			if (response == null || !response.isSuccessful()) {
				alert(getMessage(response));
				return;
			}
			open(_path);
		}
	}
}
