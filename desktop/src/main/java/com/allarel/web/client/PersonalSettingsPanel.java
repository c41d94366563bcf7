/*
 * Builds a personal settings view that shows the user's photo beside a multipart upload form, with
 * a UserPanel below it for the other user fields. doSubmit chooses the path. With a file chosen,
 * it posts the form, and the form's Submit event starts a chain of calls: fetch the stored
 * attachments, set the photo to the first one's name, and only if that succeeds submit the
 * UserPanel. With no file chosen, it submits the UserPanel directly. When the UserPanel finishes,
 * its result goes to updateCallback, and any RPC failure in the chain reloads the application.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.web.client.comm.UserPanel;

import java.util.ArrayList;

/**
 * 个人设置面板类。
 */
public class PersonalSettingsPanel extends LayoutContainer {

    private FileUploadField _photoField;

    private FormPanel _frmPanel;

    private UserPanel _userPanel;

    public PersonalSettingsPanel() {
        // With no user, the default image under ./img is shown and the UserPanel gets null.
        this(null);
    }

    public PersonalSettingsPanel(User user) {
        setStyleAttribute("padding", "8px");

        _frmPanel = new FormPanel();
        _frmPanel.setHeaderVisible(false);
        _frmPanel.setBorders(false);
        _frmPanel.setBodyBorder(false);
        _frmPanel.setAction(GWT.getHostPageBaseURL() + "MainServlet.hd");
        _frmPanel.setMethod(FormPanel.Method.POST);
        // Multipart encoding is needed so the file field is sent in the POST.
        _frmPanel.setEncoding(FormPanel.Encoding.MULTIPART);

        // Runs once the upload post completes, so the follow-up RPCs can ask the server for the
        // attachments it received.
        _frmPanel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent formEvent) {
                submitCallback();
            }
        });

        _photoField = new FileUploadField();
        _photoField.setName("user_picture");
        _photoField.setFieldLabel(com.fentenia.web.client.AppGlobal.getAppConstants().uploadPicture());
        _frmPanel.setLabelAlign(FormPanel.LabelAlign.TOP);
        _frmPanel.add((Widget) _photoField);

        ContentPanel hp = new ContentPanel();
        TableLayout l = new TableLayout(2);
        l.setWidth("100%");
        hp.setLayout(l);
        hp.setHeaderVisible(false);
        hp.setFrame(true);

        TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
        td.setWidth("108px");

        String photoUrl = "./img/hd/frame_user.png";
        // Both the user and its photo name are required; otherwise the default image under ./img
        // stays.
        if (user != null && user.getPhoto() != null) {
            photoUrl = "./data/" + user.getPhoto() + "?time=" + System.currentTimeMillis();      // 添加参数,防止图片缓存
        }
        Image img = new Image();
        img.setUrl(photoUrl);

        hp.add(img, td);
        hp.add((Widget) _frmPanel);

        add(hp);
        add(new Html("<div style=\"height:8px;overflow:hidden\">&nbsp;</div>"));

        // Overriding the UserPanel callback routes its result to updateCallback on both submit
        // paths.
        _userPanel = new UserPanel(user) {
            @Override
            public void submitCallback(User obj) {
                PersonalSettingsPanel.this.updateCallback(obj);
            }
        };

        add(_userPanel);
    }

    /**
     * Empty hook that subclasses override to react once the user data has been submitted.
     */
    protected void updateCallback(User obj) {
    }

    public void doSubmit() {
        if (_photoField.getValue() != null) {
            // The marker is appended only once, so repeated submits keep a single copy:
            // ...MainServlet.hd becomes ...MainServlet.hd?_utp=user_picture the first time and
            // stays that way afterwards.
            if (_frmPanel.getAction().indexOf("?_utp=user_picture") < 0) {
                _frmPanel.setAction(_frmPanel.getAction() + "?_utp=user_picture");
            }
            _frmPanel.submit();
        } else {
            _userPanel.doSubmit();
        }
    }

    private void submitCallback() {
        com.fentenia.web.client.ServiceProvider.getInstance().getMainService().submitAttachCallback(new AsyncCallback<ArrayList<Attach>>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.reload();
            }

            public void onSuccess(ArrayList<Attach> attaches) {
                // A null or empty list counts as a failed update, and only the first attachment is
                // used as the new photo.
                if (attaches != null && attaches.size() > 0) {
                    Attach attach = attaches.get(0);
                    com.fentenia.web.client.ServiceProvider.getInstance().getUserService().updatePhoto(attach.getName(), new AsyncCallback<String>() {
                        public void onFailure(Throwable throwable) {
                            AppGlobal.reload();
                        }

                        public void onSuccess(String s) {
                            // Only the exact reply succeed goes on to submit the user data; any
                            // other string shows an alert and stops, so the user fields are not
                            // saved.
                            if ("succeed".equals(s)) {
                                _userPanel.doSubmit();
                            }
                            else {
                                Window.alert(AppGlobal.getConstants().failed_to_update());
                            }
                        }
                    });
                } else {
                    Window.alert(AppGlobal.getConstants().failed_to_update());
                }
            }
        });
    }
}
