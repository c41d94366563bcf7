/*
 * Builds a modal window where the user picks one or more files, submits them as a single multipart
 * POST and shows per-file progress polled from a file-upload service. Each row gets a generated
 * upload ID that keys its file field, progress bar, remove image and row container across four
 * maps. The upload button validates the rows and hands the non-blank file names to the subclass's
 * commitForm. doUpload registers the IDs with the service, submits the form only after that
 * succeeds, then polls every 300 ms until every bar is DONE and calls onUploadFinish.
 */
package com.allarel.web.client;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.allarel.web.client.install.MSIPackagePanel;
import com.allarel.web.client.search.field.ImageBtn;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.event.WindowListener;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HiddenField;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply commitForm and getUploadActionURL and may override the empty hooks.
 */
public abstract class UploadFilesWindowTemplate extends Window {

    /**
     * All four maps share the upload IDs created in addFile; remove and reset touch the first
     * three but not _uploadIdFieldMap.
     */
    private Map<String, ProgressBarWithStatus> _progressBarMap = new HashMap<String, ProgressBarWithStatus>();
    private Map<String, FileUploadField> _uploadFileFieldMap = new HashMap<String, FileUploadField>();
    /**
     * Insertion-ordered so that the first entry used by addFile and remove is the oldest remaining
     * row.
     */
    private Map<String, Image> _removeFileImgMap = new LinkedHashMap<String, Image>();
    private Map<String, MultiField> _uploadIdFieldMap = new HashMap<String, MultiField>();
    private LayoutContainer _contentPanel = new LayoutContainer();
    private FormPanel _uploadPanel = new FormPanel();
    private Button _uploadBtn = new Button(AppGlobal.getConstants().upload());
    private Button _closeBtn;

    public Button getUploadBtn() {
        return _uploadBtn;
    }

    /**
     * Appends one row holding a file input, a progress bar, an optional remove image and a hidden
     * uploadID field, then re-lays out the form so the row shows at once.
     */
    public void addFile() {
        final ProgressBarWithStatus bar = new ProgressBarWithStatus();
        bar.setWidth(200);

        final MultiField<Field> addField = new MultiField();
        final FileUploadField file = new FileUploadField();
        file.getMessages().setBrowseText("...");
        file.setAllowBlank(false);
        // The same ID is submitted with the row in the hidden field and later used to query that
        // row's progress.
        final String uploadID = StringIDGenerator.getInstance().nextID();
        file.setWidth(220);
        _uploadFileFieldMap.put(uploadID, file);
        _progressBarMap.put(uploadID, bar);
        _uploadIdFieldMap.put(uploadID, addField);

        addField.add(file);

        bar.setUploadID(uploadID);
        addField.add(new AdapterField(bar));

        final Image cancelImg = getCancelImage();
        // A getCancelImage override returning null gives rows with no remove control, and such
        // rows never enter _removeFileImgMap.
        if (cancelImg != null) {
            // The first row's image starts hidden so a lone row cannot be removed; adding row B
            // after row A makes both A's and B's images visible.
            if (_removeFileImgMap.size() > 0) {
                cancelImg.setVisible(true);
                _removeFileImgMap.get(_removeFileImgMap.keySet().iterator().next()).setVisible(true);
            } else {
                cancelImg.setVisible(false);
            }
          
            cancelImg.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    remove(uploadID, addField);
                }
            });
            addField.add(new AdapterField(cancelImg));
            _removeFileImgMap.put(uploadID, cancelImg);
        }

        HiddenField<String> hiddenField = new HiddenField<String>();
        hiddenField.setName("uploadID");
        hiddenField.setValue(uploadID);
        addField.add(hiddenField);
        addField.setSpacing(10);
        addField.setFieldLabel(AppGlobal.getConstants().file());
        _uploadPanel.add(addField);
        _uploadPanel.layout();
    }

    /**
     * When exactly one remove image is left it is hidden again, so the last remaining row cannot
     * be removed.
     */
    private void remove(String uploadID, MultiField addField) {
        this._uploadFileFieldMap.remove(uploadID);
        this._progressBarMap.remove(uploadID);
        this._removeFileImgMap.remove(uploadID);
        addField.removeFromParent();
        if (_removeFileImgMap.size() == 1) {
            _removeFileImgMap.get(_removeFileImgMap.keySet().iterator().next()).setVisible(false);
        }
    }

    /**
     * Public so subclasses can replace the remove control; a new image is built per row because
     * each one gets its own click handler.
     */
    public Image getCancelImage() {
        Image cancelImg = new ImageBtn();
        cancelImg.setHeight("12px");
        cancelImg.setWidth("12px");
        cancelImg.setUrl("./img/cancel.gif");
        cancelImg.setStyleName("remove-file-img");
        return cancelImg;
    }

    /**
     * init configures the form and the upload button before buildContent adds the first row and
     * the buttons.
     */
    public UploadFilesWindowTemplate(String heading) {
        setModal(true);
        setLayout(new FitLayout());
        setHeadingHtml(heading);
        setWidth(660);
        setHeight(300);
        init();
        buildContent();

        addWindowListener(new WindowListener() {
            // Hiding stops any polling; onClosed runs only when a poll timer exists, that is after
            // doImplUpload started an upload since the last hide.
            public void windowHide(WindowEvent we) {
                if (_scheduleTimer != null) {
                    _scheduleTimer.cancel();
                    _scheduleTimer = null;
                    onClosed();
                }
            }
        });
    }

    /**
     * Toggles only the file inputs; progress bars, remove images and buttons keep their state.
     */
    public void setEnabledAllUploadFileFields(boolean enabled) {
        for(Map.Entry<String, FileUploadField> entry : _uploadFileFieldMap.entrySet()) {
           entry.getValue().setEnabled( enabled );
        }
    }

    private void init() {
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(80);
        layout.setDefaultWidth(200);

        _contentPanel.setScrollMode(Style.Scroll.AUTOY);
        _uploadPanel.setLayout(layout);
        _uploadPanel.setHeaderVisible(false);
        _uploadPanel.setBodyBorder(false);
        // A multipart POST is what lets the browser send file contents with the form submit.
        _uploadPanel.setEncoding(FormPanel.Encoding.MULTIPART);
        _uploadPanel.setMethod(FormPanel.Method.POST);
        _uploadPanel.setAutoHeight(true);

        _uploadBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                // validate fails while any row is empty, since blanks are disallowed; blank values
                // are still skipped below before the names go to commitForm.
                if (validate()) {
                	List<String> fileNameList = new ArrayList<String>();
                	for (Map.Entry<String, FileUploadField> entry : _uploadFileFieldMap.entrySet()) {
                		FileUploadField fileField = entry.getValue();
                		if ( fileField.getValue() != null && fileField.getValue().trim().length() != 0) {
                            fileNameList.add( MSIPackagePanel.removePath( fileField.getValue() ) );
                        }
                	}
                	commitForm(fileNameList);
                }
            }
        });
    }

    /**
     * Stops at the first failing field; with no rows it returns true.
     */
    public boolean validate(){
        Collection<FileUploadField> fileFields = _uploadFileFieldMap.values();
        for (FileUploadField f : fileFields) {

            if (!f.validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Created by doImplUpload and cancelled when all bars finish, on hide, or in reset.
     */
    private Timer _scheduleTimer;

    /**
     * Hook run after a hide that cancelled an active poll timer; empty by default.
     */
    public void onClosed() {
    }

    /**
     * Hook run once polling sees every bar DONE.
     */
    public void onUploadFinish() {
    }

    /**
     * Public yet called from the constructor, so an override runs before a subclass's own field
     * initializers; _closeBtn is only assigned here.
     */
    public void buildContent() {
        addFile();

        setButtonAlign(Style.HorizontalAlignment.RIGHT);

        _closeBtn = new Button(AppGlobal.getConstants().close());
        _closeBtn.addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent event) {
                hide();
            }
        });
        addButton(_uploadBtn);
        addButton(_closeBtn);
        _contentPanel.add(_uploadPanel);
        add(_contentPanel);
    }

    /**
     * Cancels the poll timer without a null check, so it expects doImplUpload to have run; it then
     * rebuilds the form with one empty row.
     */
    public void reset() {
        _scheduleTimer.cancel();
        this._progressBarMap.clear();
        this._removeFileImgMap.clear();
        this._uploadFileFieldMap.clear();
        this._uploadPanel.removeAll();
        addFile();
        this.layout();
    }

    /**
     * Marks the bar DONE so polling skips it, asks the service to drop the ID's progress data
     * without a callback, and passes the row's file value to doOnFailureUploadFile.
     */
    private void failureUploadBar(ProgressBarWithStatus bar) {
        bar.setStatus(ProgressBarWithStatus.DONE);
        bar.updateText("failure.");
        ServiceProvider.getInstance().getFileUploadService().removeUploadProcessData(bar.getUploadID(), null);
        this.doOnFailureUploadFile(_uploadFileFieldMap.get(bar.getUploadID()).getValue());
    }

    /**
     * Called with the non-blank file names once validation passes.
     */
    public abstract void commitForm(List<String> fileNames);

    /**
     * Base URL for the form submit; doImplUpload appends the owner query parameter.
     */
    public abstract String getUploadActionURL();

    public void doOnFailureUploadFile(String fileName) {
    }

    private void doImplUpload() {
        // The current user's name is sent as the owner query parameter on the action URL.
        _uploadPanel.setAction(getUploadActionURL()+"?owner="+ ClientState.getInstance().getUser().getName());
        _uploadPanel.submit();
        // Remove images stay hidden while files are in flight and reappear when every bar is DONE.
        for(Map.Entry<String, Image> entry : _removeFileImgMap.entrySet()) {
           entry.getValue().setVisible(false);
        }

        _scheduleTimer = new Timer() {
            public void run() {
                // status 3 marks a bar as finished, either done or failed
                for (Map.Entry<String, ProgressBarWithStatus> entry : _progressBarMap.entrySet()) {
                    ProgressBarWithStatus bar = entry.getValue();
                    if (bar.getStatus() != ProgressBarWithStatus.DONE) {
                        updateProgressBar(bar, bar.getUploadID());
                    }
                }

                // Finished only when every bar is DONE; an empty map finishes on the first tick.
                boolean uploadFinish = true;
                for (Map.Entry<String, ProgressBarWithStatus> entry : _progressBarMap.entrySet()) {
                    if (entry.getValue().getStatus() == ProgressBarWithStatus.DONE) {
                        continue;
                    } else {
                        uploadFinish = false;
                        break;
                    }
                }
                if (uploadFinish) {
                    _scheduleTimer.cancel();
                    for(Map.Entry<String, Image> entry : _removeFileImgMap.entrySet()) {
                       entry.getValue().setVisible(true);
                    }
                    onUploadFinish();
                }
            }
        };
        // Repeats until cancelled here, by the hide listener or by reset.
        _scheduleTimer.scheduleRepeating(300);
    }

    /**
     * Rows with no file are marked DONE first so polling never waits on them; the rest take their
     * file value as the multipart part name, and their IDs are registered with the service before
     * the form is sent.
     */
    public void doUpload() {
        List<String> uploadIDs = new ArrayList<String>();
        for (Map.Entry<String, ProgressBarWithStatus> entry : _progressBarMap.entrySet()) {
            String uploadID = entry.getKey();
            if (_uploadFileFieldMap.get(uploadID).getValue() != null) {
                uploadIDs.add(uploadID);
                _uploadFileFieldMap.get(uploadID).setName(_uploadFileFieldMap.get(uploadID).getValue());
            } else {
                entry.getValue().setStatus(ProgressBarWithStatus.DONE);
            }
        }
        ServiceProvider.getInstance().getFileUploadService().initUploadProcessData(uploadIDs, new LogoutCallback<Boolean>(){
             @Override
                public void doSuccess(Boolean aBoolean) {
                    // A false reply shows an alert and leaves the form unsent; true marks selected
                    // rows READY, then submits and starts polling.
                    if (!aBoolean) {
                        MessageBox.alert(AppGlobal.getConstants().attention(), AppGlobal.getConstants().failed_to_upload(), null);
                    } else {
                        for (Map.Entry<String, ProgressBarWithStatus> entry : _progressBarMap.entrySet()) {
                            if (_uploadFileFieldMap.get(entry.getKey()).getValue() != null) {
                                entry.getValue().setStatus(ProgressBarWithStatus.READY);
                                entry.getValue().updateText(AppGlobal.getConstants().ready());
                            }
                        }
                        UploadFilesWindowTemplate.this.doImplUpload();
                    }
                }
        });
    }

    /**
     * The service reports a percentage: 50 sets the bar to 0.5, while 100 or more fills it, marks
     * it DONE and disables the row; a null value or failed call counts as an upload failure.
     */
    private void updateProgressBar(final ProgressBarWithStatus progressBar, final String uploadID) {
        ServiceProvider.getInstance().getFileUploadService().getUploadProgressByID(uploadID, new AsyncCallback<Double>() {
            public void onFailure(Throwable throwable) {
                failureUploadBar(progressBar);
            }

            public void onSuccess(Double value) {
                if (value == null) {
                    failureUploadBar(progressBar);
                    return;
                }
                double newValue = value / 100;
                if (newValue >= 1) {
                    progressBar.updateProgress(1, AppGlobal.getConstants().done());
                    progressBar.setStatus(ProgressBarWithStatus.DONE);
                    MultiField addField = _uploadIdFieldMap.get(uploadID);
                    addField.setEnabled(false);
                } else {
                    progressBar.updateProgress(newValue, newValue * 100 + "%");
                }
            }
        });
    }

    /**
     * Keeps the Close button in step with the header close control; needs buildContent to have
     * created _closeBtn.
     */
    @Override
    public void setClosable(boolean closable) {
        super.setClosable(closable);
        this._closeBtn.setVisible(closable);
    }
}
