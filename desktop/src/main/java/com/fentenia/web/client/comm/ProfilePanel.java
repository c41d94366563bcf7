/*
 * Shows and edits the signed-in user's profile in a scrolling panel with three stacked sections:
 * picture upload, profile details and password change. The constructor builds the picture and
 * password sections synchronously, then fetches the user from the user service and fills the
 * details section and image when the reply arrives. A picture upload posts a multipart form, asks
 * the main service for the stored attachment, then records its name through the user service.
 * Edits open a role-specific user panel in a dialog whose submit callback rebuilds the details
 * section.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Image;
import com.fentenia.data.Attach;
import com.fentenia.data.User;
import com.fentenia.web.client.AppCookie;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;

public class ProfilePanel extends ContentPanel {

    /**
     * Created empty in the constructor and emptied and refilled by each buildProfileContent call.
     */
    private FieldSet profileFieldSet;

    /**
     * Its action URL is extended once with the user-picture marker on the first upload and keeps
     * it afterwards.
     */
    private FormPanel photoPanel;
    private FileUploadField _photoField;
    
    /**
     * Starts as the user passed in, whose name is used for the fetch, and is replaced by each user
     * that buildProfileContent shows.
     */
    private User _user;

    /**
     * Shared by the initial fetch and the upload callback, which both point it at the current
     * picture URL.
     */
    private Image img;

    public ProfilePanel(User _user) {
        this._user = _user;

        this.setHeaderVisible(false);
        this.setBorders(false);
        this.setBodyBorder(false);
        this.setScrollMode(Style.Scroll.AUTO);

        // The three sections are added in call order, so the picture comes first, the details
        // second and the password form last; img must exist before the async user fetch below can
        // set its URL.
        createPictureFieldSet();

        profileFieldSet = new FieldSet();
        profileFieldSet.setStyleAttribute("margin", "10px");
        profileFieldSet.setHeadingHtml(AppGlobal.getAppConstants().txtProfile());
        this.add(profileFieldSet);

        createChangePasswordFieldSet();

        // Reloads the user by name instead of showing the passed object, so the details reflect
        // the server copy.
        ServiceProvider.getInstance().getUserService().getUser(this._user.getName(), new LogoutCallback<User>() {
            @Override
            public void onFailure(Throwable caught) {
                AppGlobal.handleRequestException(caught);
            }

            @Override
            public void doSuccess(User result) {
                if (result == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().getUserFailed());
                } else {
                    buildProfileContent(result);
                    // The time query makes each URL unique, so the browser reloads a picture
                    // stored under an unchanged name; a user with no photo gets the default frame
                    // image.
                    if (result.getPhoto() != null)
                        img.setUrl("./data/" + result.getPhoto() + "?time="
                                + System.currentTimeMillis());
                    else {
                        img.setUrl("./img/hd/frame_user.png");
                    }
                }
            }
        });
    }

    /**
     * Builds a two-column row: a 120px image cell on the left and the upload form on the right.
     */
    private void createPictureFieldSet() {
        FieldSet photoFieldSet = new FieldSet();
        photoFieldSet.setStyleAttribute("margin", "10px");
        photoFieldSet.setHeadingHtml(AppGlobal.getAppConstants().myPicture());

        HorizontalPanel hp = new HorizontalPanel();
        hp.setTableWidth("100%");
        photoFieldSet.add(hp);

        LayoutContainer photoContainer = new LayoutContainer();
        photoContainer.setStyleName("photo-container");
        photoContainer.setStyleAttribute("margin-bottom", "10px");
        img = new Image();
        photoContainer.add(img);
        TableData tdPicture = new TableData();
        tdPicture.setWidth("120px");
        hp.add(photoContainer, tdPicture);

        photoPanel = new FormPanel();
        photoPanel.setHeaderVisible(false);
        photoPanel.setBorders(false);
        photoPanel.setBodyBorder(false);
        photoPanel.setStyleName("photo-form-panel");
        // The form posts to the app's servlet as multipart data so the file content is sent in the
        // body.
        photoPanel.setAction(AppGlobal.getBaseURL() + "MainServlet.hd");
        photoPanel.setMethod(FormPanel.Method.POST);
        photoPanel.setEncoding(FormPanel.Encoding.MULTIPART);
        photoPanel.setLabelAlign(FormPanel.LabelAlign.TOP);

        _photoField = new FileUploadField();
        _photoField.setName("mypicture");
        _photoField.setFieldLabel(AppGlobal.getAppConstants().uploadPicture());
        photoPanel.add(_photoField);
        // Once the form raises its Submit event, the uploaded attachment is fetched from the main
        // service.
        photoPanel.addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                uploadCallback();
            }
        });

        Button btnUpdatePhoto = new Button(AppGlobal.getAppConstants().update(),
                new SelectionListener<ButtonEvent>() {
                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        if (!ClientState.getInstance().demoCheck()) {
                            return;
                        }

                        // An empty file selector gives a null value, and nothing is submitted.
                        if (_photoField.getValue() == null) {
                            return;
                        }

                        // mark the upload as a user picture
                        if (!photoPanel.getAction().contains("?" + "_utp"
                                + "=" + "user_picture")) {
                            // The contains check stops the marker being appended again on later
                            // uploads, so base + "MainServlet.hd" becomes
                            // "...MainServlet.hd?_utp=user_picture" exactly once.
                            photoPanel.setAction(photoPanel.getAction()
                                    + "?" + "_utp" + "=" + "user_picture");
                        }

                        photoPanel.submit();
                    }

                });

        photoPanel.add(btnUpdatePhoto);
        btnUpdatePhoto.setWidth(60);

        TableData td = new TableData();
        hp.add(photoPanel, td);

        this.add(photoFieldSet);
    }

    /**
     * Wraps a ChangePasswordPanel whose success hook clears its validation marks and forwards the
     * new cookie value to this panel.
     */
    private void createChangePasswordFieldSet() {
        FieldSet changePasswordFieldSet = new FieldSet();
        changePasswordFieldSet.setStyleAttribute("margin", "10px");
        changePasswordFieldSet.setHeadingHtml(AppGlobal.getAppConstants().changePassword());

        final ChangePasswordPanel panel = new ChangePasswordPanel() {

            @Override
            protected void changePasswordCallback(String ckValue) {
                clearInvalid();
                ProfilePanel.this.changePasswordCallback(ckValue);
            }

        };

        panel.setHeaderVisible(false);
        panel.setBorders(false);
        panel.setBodyBorder(false);
        panel.setLabelWidth(120);

        Button btn = new Button(AppGlobal.getAppConstants().save(),
                new SelectionListener<ButtonEvent>() {

                    @Override
                    public void componentSelected(ButtonEvent ce) {
                        // The same demoCheck gate as the picture upload: a false result stops the
                        // submit.
                        if (!ClientState.getInstance().demoCheck()) {
                            return;
                        }

                        panel.doSubmit();
                    }

                });

        panel.addButton(btn);

        changePasswordFieldSet.add(panel);

        this.add(changePasswordFieldSet);
    }

    /**
     * Stores the cookie value from the password change, then confirms success to the user; it is
     * protected so subclasses can override it.
     */
    protected void changePasswordCallback(String ckValue) {
        // 替换cookie
        AppCookie.setCookie(ckValue);

        AppGlobal.info( AppGlobal.getAppConstants().changePasswordSucceed());
    }

    /**
     * A null result means the upload failed; an empty list does nothing; otherwise only the first
     * attachment is used.
     */
    private void uploadCallback() {
        ServiceProvider.getInstance().getMainService()
                .submitAttachCallback(
                        new LogoutCallback<ArrayList<Attach>>() {

                            @Override
                            public void onFailure(Throwable caught) {
                                AppGlobal.handleRequestException(caught);
                            }

                            @Override
                            public void doSuccess(ArrayList<Attach> result) {
                                if (result == null) {
                                    AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
                                } else if (result.size() > 0) {
                                    Attach attach = result.get(0);
                                    // The photo name is saved in the background while the image is
                                    // switched at once, so the new picture shows even if the save
                                    // later reports failure.
                                    updateUserPhoto(attach.getName());
                                    img.setUrl("./data/"
                                            + attach.getName()
                                            + "?time="
                                            + System.currentTimeMillis());
                                    // Clearing the selector makes the next click return early
                                    // until a new file is chosen.
                                    _photoField.setValue("");
                                }
                            }

                        });
    }

    /**
     * Any reply other than the exact string "succeed", null included, shows the upload-failed
     * alert.
     */
    private void updateUserPhoto(String photoName) {
        ServiceProvider.getInstance().getUserService().updatePhoto(photoName, new LogoutCallback<String>() {

            @Override
            public void onFailure(Throwable caught) {
                AppGlobal.handleRequestException(caught);

            }

            @Override
            public void doSuccess(String result) {
                if (!"succeed".equals(result)) {
                    AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
                }
            }

        });
    }

    /**
     * Called on the initial load and after each edit, so it first removes the old HTML and Edit
     * button to avoid stacking duplicate copies.
     */
    private void buildProfileContent(final User user) {
        _user = user;

        profileFieldSet.removeAll();

        ModelUser mdUser = new ModelUser();
        mdUser.setUser(user);

        Html html = new Html(profileTemplate(mdUser));
        profileFieldSet.add(html);

        Button btnEdit = new Button(AppGlobal.getAppConstants().txtEdit(), new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent ce) {
                // The button keeps the user it was built with, so an edit starts from the last
                // user shown.
                editProfile(user);
            }

        });
        profileFieldSet.add(btnEdit);
        btnEdit.setWidth(60);

        // Children added to an already rendered GXT container are laid out only after this call.
        profileFieldSet.layout();
    }

    /**
     * Picks the editor by the current user's role: end users get EndUserPanel, technicians
     * UserPanel and admins AdminUserPanel. Each editor's submit callback stores the returned user
     * as current and rebuilds the details.
     */
    private void editProfile(final User user) {
        UserPanelBase up = null;
        if (AppGlobal.getCurrentUser().isEndUser()) {
            up = new EndUserPanel(user) {

                @Override
                public void submitCallback(User user) {
                    AppGlobal.setCurrentUser(user);

                    buildProfileContent(user);
                }

            };
        } else if (AppGlobal.getCurrentUser().getRole() == User.ROLE_TECHNICIAN) {
            up = new UserPanel(user) {

                @Override
                public void submitCallback(User user) {
                    AppGlobal.setCurrentUser(user);

                    buildProfileContent(user);
                }

            };
        } else if (AppGlobal.getCurrentUser().getRole() == User.ROLE_ADMIN) {
            up = new AdminUserPanel(user) {

                @Override
                public void submitCallback(User user) {
                    AppGlobal.setCurrentUser(user);

                    buildProfileContent(user);
                }

            };
        }

        final UserPanelBase p = up;
        // Shows the chosen editor inside a 500px-wide confirm dialog.
        final ConfirmDialog d = new ConfirmDialog(p, true) {

            @Override
            public void doOk() {
                if (!ClientState.getInstance().demoCheck()) {
                    return;
                }

                // The dialog is hidden right after the submit is started, without waiting for its
                // result; the editor's submitCallback redraws the details later.
                p.doSubmit();

                this.setVisible(false);
            }

        };
        d.setHeadingHtml(AppGlobal.getAppConstants().editProfile());
        d.setAutoWidth(false);
        d.setWidth(500);

        d.show();

    }

    /**
     * Builds one table row per field, pairing a localized label with an HTML-escaped value, and
     * wraps the table in a div with id profile-content.
     */
    private String profileTemplate(ModelUser user) {
        final StringBuffer strBuffer = new StringBuffer();

        strBuffer.append("<div id=\"profile-content\">");
        strBuffer.append("<table>");

        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelUserName())
                .append(":</td><td>").append(escape(user.getUserName()))
                .append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelUserRole())
                .append(":</td><td>").append(escape(user.getRole()))
                .append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().name()).append(":</td><td>")
                .append(escape(user.getName())).append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelEmail())
                .append(":</td><td>").append(escape(user.getEmails()))
                .append("</td></tr>");
        final String timezone = AppGlobal.getTimeZoneDisplayName(
                user.getUser().getTimeZoneData());
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelTimeZone())
                .append(":</td><td>").append(escape(timezone))
                .append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().address())
                .append(":</td><td>").append(escape(user.getAddress()))
                .append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().postCode())
                .append(":</td><td>").append(escape(user.getPostCode2()))
                .append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelPhone())
                .append(":</td><td>").append(escape(user.getPhone()))
                .append("</td></tr>");
        // role
        if (user.getUser().getRole() == User.ROLE_ENDUSER) {
            strBuffer.append("<tr><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().labelOrganization())
                    .append(":</td><td>").append(escape(user.getOrganizations()))
                    .append("</td></tr>");
        } else {
            strBuffer.append("<tr><td class=\"lbl\">")
                    .append(AppGlobal.getAppConstants().labelGroups())
                    .append(":</td><td>").append(escape(user.getGroups()))
                    .append("</td></tr>");
        }
        // Validated
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelValidated())
                .append(":</td><td>")
                .append(user.getValidated() ? AppGlobal.getAppConstants().yes()
                        : AppGlobal.getAppConstants().no()).append("</td></tr>");
        strBuffer.append("<tr><td class=\"lbl\">")
                .append(AppGlobal.getAppConstants().labelRegisterDate())
                .append(":</td><td>").append(escape(user.getRegisterDate()))
                .append("</td></tr>");

        strBuffer.append("</table>");
        strBuffer.append("</div>");

        return strBuffer.toString();
    }

    /**
     * Converts with String.valueOf before escaping, so a null value shows as the text "null" and
     * non-string values such as the role or register date use their toString.
     */
    private static String escape(Object value) {
        return SafeHtmlUtils.htmlEscape(String.valueOf(value));
    }

}
