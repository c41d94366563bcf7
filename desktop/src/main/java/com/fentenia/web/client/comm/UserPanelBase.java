/*
 * Builds a GXT form for creating or editing a user account and turns its fields back into a User
 * for the user service. The constructor picks which fields exist from who is being edited: a null
 * user means a new account, the signed-in user gets no password fields, and an admin editing
 * someone else also gets a role combo. The protected builders for the email field, the validation
 * check boxes and the email grid are for subclasses to call, and initData fills the fields from
 * _user. doSubmit gets a checked User from getUser and sends it to addUser or modifyUser, then
 * calls submitCallback1 and the abstract submitCallback with the server's reply; the email grid
 * reloads from the server after each add, delete or primary change.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;
import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.ModelUserEmail;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.customer.AdminMainTabs;
import com.fentenia.web.client.tech.TabTicket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class UserPanelBase extends FormPanel {

	/**
	 * The account being edited, or null when the panel creates a new one; the constructor,
	 * createMainPanel, initData, getUser and doSubmit all branch on this.
	 */
	protected User _user;
	/**
	 * Null unless createValidateCheckBox ran; initData and getUser skip it when null, and getUser
	 * then copies the validated flag from _user instead.
	 */
	protected CheckBox _chkValidator;
	protected CheckBox _suspendedCheck;
	/**
	 * Built only when an admin edits an existing user other than themselves; otherwise it stays
	 * null and createMainPanel leaves it out of the layout.
	 */
	protected SimpleComboBox2<Integer> _roleComboBox;
	protected TextField<String> _userNameField;
	/**
	 * Null unless createEmailField ran; getUser turns non-blank text in it into one UserEmail on
	 * the new User.
	 */
	protected TextField<String> _emailField;
	/**
	 * Created only by createEmailGrid and only when _user is non-null; getUserEmails uses it
	 * without a null check.
	 */
	protected Grid<BeanModel> _emailGrid;
	protected TextField<String> _displayNameField;
	/**
	 * Both password fields are null when the signed-in user edits their own account, and
	 * checkFields and getUser then skip all password handling.
	 */
	protected TextField<String> _pwdField;
	protected TextField<String> _confirmPwdField;
	protected TextField<String> _phoneField;
	protected TextField<String> _addressField;
	protected TextField<String> _postCodeField;
	protected TextField<String> _postLocalCodeField;
	protected TimeZoneCombo _timeZoneCombo;
	/**
	 * Set by createMainPanel to its two form columns so createEmailField can add to the shorter
	 * one later.
	 */
	protected LayoutContainer _left;
	protected LayoutContainer _right;
	/**
	 * Set by createExpiryField through createExpiryPanel during construction; initData,
	 * checkFields and getUser use it without a null check, so an override of createExpiryPanel
	 * still has to call createExpiryField.
	 */
	private ExpiryDateField _passwordExpiryDateField;

	/**
	 * Null user puts the panel in new-account mode: password fields, no role combo, and initData
	 * only picks a default time zone.
	 */
	public UserPanelBase() {
		this(null);
	}

	public UserPanelBase(User user) {
		this._user = user;
		this.setHeaderVisible(false);
		this.setFrame(true);
		this.setBorders(false);
		this.setBodyBorder(false);
		this.setLabelAlign(FormPanel.LabelAlign.TOP);

		_userNameField = new TextField<String>();
		// The label carries raw HTML: a small red asterisk marking a required field, which
		// checkFields enforces.
		_userNameField.setFieldLabel(AppGlobal.getAppConstants().labelUserName() + "<span style='color:red;font-size:10px'>*</span>");

		// Password fields exist for a new account or for another user's account, never when the
		// signed-in user edits their own.
		if (_user == null || !_user.equals(AppGlobal.getCurrentUser())) {
			_pwdField = new TextField<String>();
			_pwdField.setPassword(true);
			_pwdField.setFieldLabel(AppGlobal.getAppConstants().labelPassword() + "<span style='color:red;font-size:10px'>*</span>");
			_confirmPwdField = new TextField<String>();
			_confirmPwdField.setPassword(true);
			_confirmPwdField.setFieldLabel(AppGlobal.getAppConstants().labelConfirmPassword() + "<span style='color:red;font-size:10px'>*</span>");

		}
		// roles: 1 = admin, 2 = technician, 3 = end user
		if (_user != null && !_user.equals(AppGlobal.getCurrentUser()) && AppGlobal.getCurrentUser().getRole() == User.ROLE_ADMIN) {
			_roleComboBox = new SimpleComboBox2<Integer>();
			_roleComboBox.setDisplayField("role");
			_roleComboBox.setStore(new ListStore<SimpleComboStore<Integer>>());
			_roleComboBox.getStore().add(new SimpleComboStore(AppGlobal.getAppConstants().txtAdmin(), Integer.valueOf(1), "role"));
			_roleComboBox.getStore().add(new SimpleComboStore(AppGlobal.getAppConstants().labelTechnician(), Integer.valueOf(2), "role"));
			// The end-user option is only offered to someone who already is an end user, so an
			// admin or technician sees just two roles here and can't be moved to end user with
			// this combo.
			if (_user.isEndUser()) {
				_roleComboBox.getStore().add(new SimpleComboStore(AppGlobal.getAppConstants().txtEndUser(), Integer.valueOf(3), "role"));
			}
			// Preselects the edited user's current role.
			_roleComboBox.setSimpleValue(_user.getRole());
			_roleComboBox.setFieldLabel(AppGlobal.getAppConstants().labelUserRole());
		}
		_phoneField = new TextField<String>();
		_phoneField.setFieldLabel(AppGlobal.getAppConstants().labelPhone());
		_displayNameField = new TextField<String>();
		_displayNameField.setFieldLabel(AppGlobal.getAppConstants().displayName());
		_timeZoneCombo = new TimeZoneCombo();
		// Marked required; checkFields refuses to submit while the combo has no value.
		_timeZoneCombo.setFieldLabel(AppGlobal.getAppConstants().labelTimeZone() + "<span style='color:red;font-size:10px'>*</span>");

		_addressField = new TextField<String>();
		_addressField.setFieldLabel(AppGlobal.getAppConstants().address());

		_postCodeField = new TextField<String>();
		// Both post code fields get empty labels because createMainPanel wraps them in one
		// AdapterField that carries the single post code label.
		_postCodeField.setFieldLabel("");
		_postLocalCodeField = new TextField<String>();
		_postLocalCodeField.setFieldLabel("");

		// createMainPanel places the fields built above, so it must run after them; _formData is
		// usable here because instance field initializers run before the constructor body.
		add(createMainPanel(), _formData);
		add(_timeZoneCombo, _formData);
		createExpiryPanel();

	}

	/**
	 * Overridable, but the override must still create the expiry field; see
	 * _passwordExpiryDateField.
	 */
	protected void createExpiryPanel() {
		add(createExpiryField(), _formData);
	}

	/**
	 * Builds the validated and suspended check boxes in one row, validated on the left defaulting
	 * to ticked and suspended on the right; initData overwrites both for an existing user and
	 * hides them when it is the signed-in user.
	 */
	protected void createValidateCheckBox() {
		_chkValidator = new CheckBox();

		_chkValidator.setHideLabel(true);
		_chkValidator.setBoxLabel(AppGlobal.getAppConstants().labelValidated());
		_chkValidator.setValue(true);
		HorizontalPanel hp = new HorizontalPanel();
		hp.setTableWidth("100%");
		hp.add(_chkValidator, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));

		// Blank cell that keeps the two check boxes apart in the 100% wide table.
		hp.add(new Html("<div>&nbsp;</div>"));
		_suspendedCheck = new CheckBox();
		_suspendedCheck.setHideLabel(true);
		_suspendedCheck.setBoxLabel(AppGlobal.getAppConstants().statusSuspended() + "?");
		_suspendedCheck.setWidth(90);
		hp.add(_suspendedCheck, new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE));
		add(hp, _formData);
	}

	/**
	 * 90% width for items added straight to the form; _formData100 fills the width of each half
	 * column.
	 */
	protected FormData _formData = new FormData("90%");
	protected FormData _formData100 = new FormData("100%");

	/**
	 * Lays the fields out in two half-width columns, both with labels on top, and returns the
	 * container for the constructor to add.
	 */
	private LayoutContainer createMainPanel() {
		LayoutContainer main = new LayoutContainer(new ColumnLayout());
		main.setLayoutOnChange(true);

		FormLayout l = new FormLayout(FormPanel.LabelAlign.TOP);
		LayoutContainer left = new LayoutContainer();
		left.setLayout(l);
		left.setStyleAttribute("paddingRight", "10px");

		l = new FormLayout(FormPanel.LabelAlign.TOP);
		LayoutContainer right = new LayoutContainer();
		// Kept in fields so createEmailField can balance the columns after construction.
		_left = left;
		_right = right;
		right.setStyleAttribute("paddingLeft", "10px");
		right.setLayout(l);

		main.add(left, new ColumnData(.5));
		main.add(right, new ColumnData(.5));

		// post code row: "<code> - <local code>"
		HorizontalPanel hp = new HorizontalPanel();
		hp.setTableWidth("100%");

		_postCodeField.setWidth(150);
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("150px");

		hp.add(_postCodeField, td);
		td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);

		hp.add(new Html("<span style=\"color:gray\">-</span>"), td);

		_postLocalCodeField.setWidth(100);
		td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("100px");
		hp.add(_postLocalCodeField, td);

		// The adapter lets the row of two text fields and a dash sit in the form layout as one
		// labelled field.
		AdapterField postCode = new AdapterField(hp);
		postCode.setFieldLabel(AppGlobal.getAppConstants().postCode());

		// Self-edit layout has no password or role fields: three items on the left, two on the
		// right. Otherwise the left gets name, both passwords and address, and the right gets role
		// if built, display name, post code and phone.
		if (_user != null && _user.equals(AppGlobal.getCurrentUser())) {
			left.add(_userNameField, _formData100);
			left.add(_addressField, _formData100);
			left.add(postCode, _formData100);
			right.add(_displayNameField, _formData100);
			right.add(_phoneField, _formData100);
		} else {
			left.add(_userNameField, _formData100);
			left.add(_pwdField, _formData100);
			left.add(_confirmPwdField, _formData100);
			left.add(_addressField, _formData100);
			if (_roleComboBox != null) {
				right.add(_roleComboBox, _formData100);
			}
			right.add(_displayNameField, _formData100);
			right.add(postCode, _formData100);
			right.add(_phoneField, _formData100);
		}

		return main;
	}

	protected void createEmailField() {
		_emailField = new TextField<String>();
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
		// Adds the email field to the column with fewer items, ties going right. Example:
		// self-edit has left 3 and right 2, so 2 > 3 fails and it goes right, making 3 and 3; a
		// new user has left 4 and right 3, so it also goes right.
		if (_right != null && _left != null) {
			if (_right.getItemCount() > _left.getItemCount()) {
				_left.add(_emailField, _formData100);
			} else {
				_right.add(_emailField, _formData100);
			}
		} else {
			add(_emailField, _formData100);
		}
	}

	/**
	 * Escapes email text before it is joined into Html markup; a null email shows as the text
	 * null.
	 */
	private static String escapeHtml(String s) {
		return s == null ? "null" : SafeHtmlUtils.htmlEscape(s);
	}

	/**
	 * Does nothing for a new account, which has no emails to list. Builds four columns (address,
	 * resend link, primary link, delete action), locks selection, adds an add-address link above
	 * the grid and loads the rows from the server.
	 */
	protected void createEmailGrid() {
		if (_user != null) {
			List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
			ColumnConfig configEmail = new ColumnConfig("email", "Email", 120);

			configEmail.setRenderer(new GridCellRenderer<BeanModel>() {
				@Override
				public Object render(BeanModel model, String property, com.extjs.gxt.ui.client.widget.grid.ColumnData config, int rowIndex, int colIndex,
						ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
					final ModelUserEmail md = (ModelUserEmail) model.getBean();

					// Primary address is shown bold; a non-primary unvalidated one gets a red
					// not-validated tag after it, and a primary one never gets the tag.
					if (md.getPrimary()) {
						return new Html("<span style=\"font-weight:bold\">" + escapeHtml(md.getEmail()) + "</span>");
					} else {
						if (!md.getValidated()) {
							return new Html("<span>" + escapeHtml(md.getEmail()) + "&nbsp;&lt;<span  style=\"color:rgb(220,20,60)\">" + AppGlobal.getAppConstants().notValidated()
									+ "&gt;</span></span>");
						} else {
							return new Html("<span>" + escapeHtml(md.getEmail()) + "</span>");
						}
					}

				}

			});
			configs.add(configEmail);
			ColumnConfig configValidate = new ColumnConfig("validated", "Validate", 35);
			configValidate.setRenderer(new GridCellRenderer<BeanModel>() {
				@Override
				public Object render(BeanModel model, String property, com.extjs.gxt.ui.client.widget.grid.ColumnData config, int rowIndex, int colIndex,
						ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
					final ModelUserEmail md = (ModelUserEmail) model.getBean();

					// Validated rows get an empty cell; the rest get an icon link that asks the
					// server to resend the validation mail for that row.
					if (md.getValidated()) {
						return "";
					} else {
						// The true flag makes the anchor render its text as HTML, so the img tag
						// shows as an icon.
						Anchor lnk = new Anchor("<img src=\"./img/hd/send_email.png\">", true);
						lnk.addClickHandler(new ClickHandler() {
							@Override
							public void onClick(ClickEvent clickEvent) {
								resendValidationMail(md.getUserEmail());
							}
						});
						lnk.setTitle(AppGlobal.getAppConstants().resendValidationMail());
						return lnk;
					}

				}

			});
			configs.add(configValidate);

			ColumnConfig configPrimary = new ColumnConfig("primary", "Primary", 75);
			configPrimary.setRenderer(new GridCellRenderer<BeanModel>() {

				@Override
				public Object render(BeanModel beanModel, String s, com.extjs.gxt.ui.client.widget.grid.ColumnData columnData, int i, int i1,
						ListStore<BeanModel> beanModelListStore, Grid<BeanModel> beanModelGrid) {
					final ModelUserEmail md = (ModelUserEmail) beanModel.getBean();

					// The primary row shows a grey label; other rows get a link that tries to make
					// that address primary.
					if (md.getPrimary()) {
						return "<div style=\"font-size:10px;color:rgb(155,155,155);text-align:center\">" + AppGlobal.getAppConstants().primary() + "</div>";
					} else {
						Anchor lnk = new Anchor(AppGlobal.getAppConstants().setPrimary());
						lnk.addClickHandler(new ClickHandler() {
							@Override
							public void onClick(ClickEvent clickEvent) {
								// The validated flag is read from the row model captured at render
								// time; an unvalidated address can't become primary and only
								// triggers an alert.
								if (md.getValidated()) {
									setPrimaryEmail(md.getUserEmail());
								} else {
									AppGlobal.alert(AppGlobal.getAppConstants().notValidated());
								}

							}
						});
						return lnk;
					}

				}
			});
			configs.add(configPrimary);

			RowAction actDelete = new RowAction("./img/hd/icon_delete.gif") {
				@Override
				public void onClick(GridEvent ge) {

					// The row's bean is looked up in the grid store by the clicked row index, then
					// handed to deleteUserEmail, which asks for confirmation first.
					BeanModel bm = (BeanModel) ge.getGrid().getStore().getAt(ge.getRowIndex());
					final ModelUserEmail md = (ModelUserEmail) bm.getBean();
					deleteUserEmail(md.getUserEmail());

				}
			};
			configs.add(actDelete);

			ColumnModel cm = new ColumnModel(configs);

			ListStore<BeanModel> emailStore = new ListStore<BeanModel>();

			_emailGrid = new Grid<BeanModel>(emailStore, cm);
			_emailGrid.setAutoExpandColumn("email");
			// actDelete is added both as the last column and as a grid plugin.
			_emailGrid.addPlugin(actDelete);
			_emailGrid.setHideHeaders(true);
			_emailGrid.setLoadMask(true);
			// Locked selection keeps rows from being selected; all row actions go through the
			// links and the delete icon.
			_emailGrid.getSelectionModel().setLocked(true);

			LayoutContainer c = new LayoutContainer();
			c.setLayoutOnChange(true);
			Anchor lnk = new Anchor("<span class=\"c\" style=\"font-size:12px\">" + AppGlobal.getAppConstants().addEmailAddress() + "</span>", true);
			lnk.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent clickEvent) {
					MessageBox.prompt(AppGlobal.getAppConstants().addEmailAddress(), AppGlobal.getAppConstants().addEmailMessage(), new Listener<MessageBoxEvent>() {
						@Override
						public void handleEvent(MessageBoxEvent messageBoxEvent) {
							// Only the OK button with non-blank text goes on; cancel or empty
							// input sends nothing.
							if ("ok".equals(messageBoxEvent.getButtonClicked().getItemId())) {
								String s = messageBoxEvent.getValue();
								if (s != null && s.trim().length() > 0) {
									final ConfirmDialog waitingDialog = AppGlobal.createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal
											.getAppConstants().sendingValidationMail(), false);
									// The server tells failures apart by exception message:
									// email_exist and failed_to_send_validate_mail get their own
									// alerts, anything else goes to handleRequestException. On
									// return only the string succeed reloads the grid.
									ServiceProvider.getInstance().getUserService().addUserEmail(_user, s, new LogoutCallback<String>() {
										@Override
										public void onFailure(Throwable throwable) {
											// The waiting dialog is hidden on both paths before
											// any alert is shown.
											waitingDialog.setVisible(false);
											String message = throwable.getMessage();
											if ("email_exist".equals(message)) {
												AppGlobal.alert(AppGlobal.getAppConstants().emailExists());
											} else if ("failed_to_send_validate_mail".equals(message)) {
												AppGlobal.alert(AppGlobal.getAppConstants().sendFailed());
											} else {
												AppGlobal.handleRequestException(throwable);
											}
										}

										@Override
										public void doSuccess(String s) {
											waitingDialog.setVisible(false);
											if ("succeed".equals(s)) {
												getUserEmails(_user);
											} else {
												AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
											}
										}
									});
								}

							}
						}
					});
				}
			});

			// Header row reading the emails label followed by the add link in angle brackets.
			HorizontalPanel p = new HorizontalPanel();
			p.add(new Html("<span style=\"font-size:12px\">" + AppGlobal.getAppConstants().emails() + ":</span>"));
			p.add(new Html("&nbsp;&lt;"));
			p.add(lnk);
			p.add(new Html("&gt;"));
			p.add(new Html("&nbsp;"));

			AdapterField f = new AdapterField(p);
			f.setHideLabel(true);
			add(f);
			AdapterField _otherEmailField = new AdapterField(_emailGrid);
			_otherEmailField.setFieldLabel(AppGlobal.getAppConstants().emails());
			_otherEmailField.setHideLabel(true);
			add(_otherEmailField, _formData);
			// Initial load of the grid for the edited user.
			getUserEmails(_user);
		}
	}

	private void resendValidationMail(UserEmail userEmail) {
		// Shows a waiting dialog while the mail is sent and hides it on both success and failure;
		// only the reply succeed counts as sent.
		final ConfirmDialog waitingDialog = AppGlobal.createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants()
				.sendingValidationMail(), false);
		ServiceProvider.getInstance().getUserService().resendValidationMail(userEmail, new LogoutCallback<String>() {
			@Override
			public void onFailure(Throwable throwable) {
				waitingDialog.setVisible(false);
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(String s) {
				waitingDialog.setVisible(false);
				if ("succeed".equals(s)) {
					AppGlobal.alert(AppGlobal.getAppConstants().sendSucceed());
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().sendFailed());
				}
			}
		});

	}

	/**
	 * Clears the store first so each reload replaces the rows rather than adding to them; a null
	 * user leaves the grid empty. Needs the grid from createEmailGrid.
	 */
	private void getUserEmails(User user) {
		_emailGrid.getStore().removeAll();
		if (user == null)
			return;

		ServiceProvider.getInstance().getUserService().getEmails(user, new LogoutCallback<ArrayList<ModelUserEmail>>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);

			}

			@Override
			public void doSuccess(ArrayList<ModelUserEmail> modelUserEmails) {
				// A null or empty list leaves the grid empty. BeanModelReader wraps each
				// ModelUserEmail in a BeanModel, which the cell renderers unwrap again with
				// getBean.
				if (modelUserEmails != null && modelUserEmails.size() > 0) {
					BeanModelReader bmr = new BeanModelReader();
					ListLoadResult r = bmr.read(null, modelUserEmails);
					_emailGrid.getStore().add(r.getData());
				}

			}
		});
	}

	private void setPrimaryEmail(UserEmail userEmail) {
		ServiceProvider.getInstance().getUserService().setPrimaryEmail(userEmail, new LogoutCallback<String>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);

			}

			@Override
			public void doSuccess(String s) {
				// Reloading after succeed moves the bold style and the set-primary link to the new
				// primary row.
				if ("succeed".equals(s)) {
					getUserEmails(_user);
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().setPrimaryEmailFailed());
				}

			}
		});
	}

	private void deleteUserEmail(UserEmail userEmail) {
		// Declining the confirmation sends nothing; after succeed the grid reloads without the
		// deleted row.
		if (AppGlobal.confirm(AppGlobal.getAppConstants().confirmDelete())) {
			ServiceProvider.getInstance().getUserService().deleteUserEmail(userEmail, new LogoutCallback<String>() {

				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);

				}

				@Override
				public void doSuccess(String s) {
					if ("succeed".equals(s)) {
						getUserEmails(_user);
					} else {
						AppGlobal.alert(AppGlobal.getAppConstants().deleteFailed());
					}

				}
			});
		}
	}

	/**
	 * For a new account only a default time zone is chosen. For an existing one every field is
	 * filled from _user and the user name is disabled so it can't change on edit.
	 */
	protected void initData() {
		if (_user == null) {
			initTimezone();
			return;
		}
		if (_chkValidator != null)
			_chkValidator.setValue(_user.isValidated());
		if (_suspendedCheck != null)
			_suspendedCheck.setValue(_user.isSuspended());
		_userNameField.setValue(_user.getName());
		_userNameField.setEnabled(false);
		_displayNameField.setValue(_user.getDisplayName());
		_phoneField.setValue(_user.getPhone());
		// the stored hash is kept aside; the fields only show a mask
		if (_pwdField != null) {
			// The mask is the same eight-star literal that checkFields and getUser compare against
			// to spot an untouched password.
			_pwdField.setData("pwd", _user.getPassword());
			_pwdField.setValue("********");
		}
		if (_confirmPwdField != null) {
			_confirmPwdField.setValue("********");
		}
		_timeZoneCombo.setSimpleValue(_user.getTimeZoneData());

		_addressField.setValue(_user.getAddress());
		_postCodeField.setValue(_user.getPostCode());
		_postLocalCodeField.setValue(_user.getPostLocalCode());
		// A user editing their own account can't see or change their own validated and suspended
		// flags.
		if (_user.equals(AppGlobal.getCurrentUser())) {
			if (_chkValidator != null)
				_chkValidator.setVisible(false);
			if (_suspendedCheck != null)
				_suspendedCheck.setVisible(false);
		}

		// Puts the combo on Never for -1, or on a date otherwise.
		_passwordExpiryDateField.setExpiryData(_user.getPasswordExpireTime());

	}

	/**
	 * Uses the customer's time zone when one is set; otherwise asks the server for an offset and
	 * selects a TimeZoneData with only that offset. The combo is filled when the reply comes back,
	 * so until then checkFields reports the time zone as missing.
	 */
	protected void initTimezone() {
		if (AppGlobal.getCustomer().getTimeZoneData() == null) {
			ServiceProvider.getInstance().getMainService().getTimeOffset(new LogoutCallback<Integer>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(Integer integer) {
					TimeZoneData timeZoneData = new TimeZoneData();
					timeZoneData.setOffset(integer);
					_timeZoneCombo.setSimpleValue(timeZoneData);
				}
			});
		} else {
			_timeZoneCombo.setSimpleValue(AppGlobal.getCustomer().getTimeZoneData());
		}
	}

	/**
	 * Returns null after checkFields has failed. Otherwise builds a fresh User from the fields,
	 * copying id, customer id and register date from _user when editing so the server can match
	 * the account.
	 */
	public User getUser() {
		if (!checkFields())
			return null;

		User user = new User();
		if (_chkValidator != null) {
			user.setValidated(_chkValidator.getValue());
		}
		if (_suspendedCheck != null) {
			user.setSuspended(_suspendedCheck.getValue());
		}
		user.setName(_userNameField.getValue());

		if (_emailField != null) {
			String email = _emailField.getValue();
			if (email != null && email.trim().length() > 0) {
				UserEmail userEmail = new UserEmail();
				userEmail.setEmail(email);
				userEmail.setUser(user.getId());
				user.addEmail(userEmail);
			}
		}

		user.setDisplayName(_displayNameField.getValue());
		if (_pwdField != null) {
			// Text other than the mask is taken as a new password and passed through
			// AppGlobal.md5; the mask sends back the value initData stored under pwd. Example:
			// typing abc sends md5 of abc, while leaving the stars sends the stored value
			// unchanged.
			if (!"********".equals(_pwdField.getValue())) {
				user.setPassword(AppGlobal.md5(_pwdField.getValue()));
			} else {
				user.setPassword((String) _pwdField.getData("pwd"));
			}
		} else {
			// No password field only happens when _user is the signed-in user, so _user is
			// non-null here and its password is kept.
			user.setPassword(_user.getPassword());
		}
		user.setPhone(_phoneField.getValue());
		user.setTimeZoneData(_timeZoneCombo.getSimpleValue());
		if (_user != null) {
			user.setId(_user.getId());
			user.setCustomerID(_user.getCustomerID());
			// Without the check box the validated flag from _user is kept, not the default of a
			// new User.
			if (_chkValidator == null) {
				user.setValidated(_user.isValidated());
			}
			user.setRegisterDate(_user.getRegisterDate());
		}
		user.setAddress(_addressField.getValue());
		user.setPostCode(_postCodeField.getValue());
		user.setPostLocalCode(_postLocalCodeField.getValue());
		user.setPasswordExpireTime(_passwordExpiryDateField.getExpiryDate());

		return user;
	}

	/**
	 * Checks run in order: user name, password present, passwords match, password policy, expiry
	 * date, time zone. The first failure alerts where the code shows one and returns false.
	 */
	private boolean checkFields() {
		String userName = _userNameField.getValue();
		if (userName == null || userName.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().userNameRequired());
			return false;
		}

		if (_pwdField != null) {
			String pwd = _pwdField.getValue();
			if (pwd == null || pwd.trim().length() == 0) {
				AppGlobal.alert(AppGlobal.getAppConstants().passwordRequired());
				return false;
			}
			// The confirm field is always built together with the password field, so it is
			// non-null here.
			String confirmPwd = _confirmPwdField.getValue();
			if (!pwd.equals(confirmPwd)) {
				AppGlobal.alert(AppGlobal.getAppConstants().passwordNotMatch());
				return false;
			}

			// The policy check is skipped for the mask, so an untouched password is never
			// rechecked.
			if (!pwd.equals("********")) {
				if (!ChangePasswordPanel.validatePasswordPolicy(pwd))
					return false;
			}

		}

		// Only checks the date when a date has been chosen; Never always passes.
		if (!_passwordExpiryDateField.validate()) {
			return false;
		}

		if (_timeZoneCombo.getSimpleValue() == null) {
			AppGlobal.alert(AppGlobal.getAppConstants().timezoneRequired());
			return false;
		}

		return true;
	}

	/**
	 * Nothing is sent when getUser returns null. A null _user means a new account (addUser);
	 * otherwise the edit goes to modifyUser.
	 */
	public void doSubmit() {
		User user = getUser();
		if (user == null)
			return;
		if (_user == null) {
			doAdd(user);
		} else {
			doModify(user);
		}
	}

	private void doAdd(User user) {
		// Server failures are told apart by message: exceed_max_users gets the licence alert,
		// user_exist and email_used get add-failed alerts with a reason, anything else goes to
		// handleRequestException.
		ServiceProvider.getInstance().getUserService().addUser(user, new LogoutCallback<User>() {
			@Override
			public void onFailure(Throwable throwable) {
				String message = throwable.getMessage();
				if ("exceed_max_users".equals(message)) {
					AppGlobal.alert(AppGlobal.getAppConstants().newUserNotAllowedUnderCurrentLicense());
				} else {
					if ("user_exist".equals(message)) {
						AppGlobal.alert(AppGlobal.getAppConstants().addUserFailed() + " " + AppGlobal.getAppConstants().error() + ":"
								+ AppGlobal.getAppConstants().userExist());
					} else if ("email_used".equals(message)) {
						AppGlobal.alert(AppGlobal.getAppConstants().addUserFailed() + " " + AppGlobal.getAppConstants().error() + ":"
								+ AppGlobal.getAppConstants().emailUsed());
					} else {
						AppGlobal.handleRequestException(throwable);
					}
				}
			}

			@Override
			public void doSuccess(User user) {
				// A null reply counts as failure; otherwise the returned user, not the one sent,
				// goes to the callbacks.
				if (user == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().addUserFailed());
				} else {
					// new agents (not end users, role 3, nor role 0) appear in the ticket tab's agent menu
					if (user.getRole() != User.ROLE_ENDUSER && user.getRole() != User.ROLE_ROOT) {
						AdminMainTabs tabs = (AdminMainTabs) HelpDesk.getMainPanel().getMainTabs();
						if (tabs != null) {
							TabTicket tab = (TabTicket) tabs.getTabPanel("ticket");
							if (tab != null) {
								tab.reloadAgentsMenu();
							}
						}
					}
					// submitCallback1 runs before submitCallback, both with the user the server
					// returned.
					submitCallback1(user);
					submitCallback(user);
				}
			}
		});
	}

	private void doModify(User user) {
		// When demoCheck returns false the edit is dropped without a request.
		if (!ClientState.getInstance().demoCheck()) {
			return;
		}
		ServiceProvider.getInstance().getUserService().modifyUser(user, new LogoutCallback<User>() {
			@Override
			public void onFailure(Throwable throwable) {
				String message = throwable.getMessage();
				// Only exceed_max_users gets its own alert on edit; other failures go to
				// handleRequestException.
				if ("exceed_max_users".equals(message)) {
					AppGlobal.alert(AppGlobal.getAppConstants().newUserNotAllowedUnderCurrentLicense());

				} else {
					AppGlobal.handleRequestException(throwable);
				}

			}

			@Override
			public void doSuccess(User user) {
				if (user == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().modifyFailed());
				} else {
					submitCallback1(user);
					submitCallback(user);
				}

			}
		});
	}

	/**
	 * Must run during construction, since initData, checkFields and getUser all use the field it
	 * creates.
	 */
	protected AdapterField createExpiryField() {
		_passwordExpiryDateField = new ExpiryDateField();
		AdapterField field = new AdapterField(_passwordExpiryDateField);
		field.setFieldLabel(AppGlobal.getAppConstants().passwordExpiryDate());
		return field;
	}

	/**
	 * No-op hook run before submitCallback after a successful add or modify; subclasses may
	 * override it.
	 */
	protected void submitCallback1(User user) {

	}

	public abstract void submitCallback(User user);

	/**
	 * Password expiry picker: a combo choosing between Never and a chosen date, plus a date field
	 * shown only for the date choice. That visibility is the state validate and getExpiryDate
	 * read.
	 */
	private static class ExpiryDateField extends HorizontalPanel {

		/**
		 * These label texts are both the combo items and the values the listener compares to
		 * decide whether the date field shows.
		 */
		public static final String NEVER = AppGlobal.getAppConstants().never();
		public static final String DATE = AppGlobal.getAppConstants().chooseDate();

		private SimpleComboBox<String> combo;
		private DateField dateField;

		public ExpiryDateField() {
			combo = new SimpleComboBox<String>();
			combo.setTriggerAction(ComboBox.TriggerAction.ALL);
			combo.add(NEVER);
			combo.add(DATE);
			combo.setSimpleValue(NEVER);
			combo.setEditable(false);
			combo.setForceSelection(true);
			// Lets setSimpleValue calls, such as those in setExpiryData, fire change events as
			// well as user picks.
			combo.setFireChangeEventOnSetValue(true);
			add(combo);

			dateField = new DateField();
			// A visible but empty date fails validate, which checkFields runs before getExpiryDate
			// reads the value.
			dateField.setAllowBlank(false);
			add(dateField);
			dateField.setVisible(false);
			dateField.setWidth(120);

			combo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboValue<String>>() {
				@Override
				public void selectionChanged(SelectionChangedEvent<SimpleComboValue<String>> event) {
					// The date field is shown only while the date choice is selected and hidden
					// for Never.
					dateField.setVisible(DATE.equals(event.getSelectedItem().getValue()));
				}
			});
		}

		/**
		 * A hidden date field is always valid, since no date is needed for Never.
		 */
		public boolean validate() {
			if (dateField.isVisible()) {
				return dateField.validate();
			}
			return true;
		}

		// -1 means the password never expires
		public void setExpiryData(long date) {
			// Example: -1 selects Never; any other value is read as epoch milliseconds and also
			// selects the date choice.
			if (date == -1) {
				combo.setSimpleValue(NEVER);
			} else {
				combo.setSimpleValue(DATE);
				dateField.setValue(new Date(date));
			}
		}

		/**
		 * Returns the chosen date as epoch milliseconds while the date field is visible, else -1
		 * for Never; call it only after validate, as getUser does through checkFields.
		 */
		public long getExpiryDate() {
			if (dateField.isVisible()) {
				return dateField.getValue().getTime();
			}
			return -1;
		}

	}

}
