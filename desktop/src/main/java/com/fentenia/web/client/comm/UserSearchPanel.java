/*
 * Abstract user-search form: text fields, a group combo paged from the server, a role combo whose
 * choices depend on the current user's role, three date fields and a sent-spam checkbox. Pressing
 * Search, or Enter in the user-name or email field, builds a UserSearchCondition and passes it to
 * doSubmit, which subclasses implement. getUserSearchCondition returns null when nothing was
 * filled in or ticked, so doSubmit must accept null.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.User;
import com.fentenia.data.UserSearchCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelGroup;

import java.util.Date;

public abstract class UserSearchPanel extends ContentPanel {
	private BeanModelComboBox<ModelGroup> _groupCombo;
	private TextField<String> _userNameField;
	private TextField<String> _emailField;
	private TextField<String> _displayNameField;
	private TextField<String> _phoneField;
	private TextField<String> _addressField;
	private TextField<String> _postCodeField;

	private SimpleComboBox2<Integer> _roleCombo;
	private DateField _startDateField;
	private DateField _endDateField;
	private DateField _lastLoginField;
	private CheckBox _sentSpamField;

	/**
	 * Default width in pixels for every field under the form layout.
	 */
	private static final int fieldWidth = 160;

	public UserSearchPanel() {
		super();

		setIconStyle("icon-btn-search");
		setHeadingHtml(AppGlobal.getAppConstants().searchUser());

		setFrame(true);
		setScrollMode(Style.Scroll.AUTO);

		FormLayout layout = new FormLayout(FormPanel.LabelAlign.TOP);
		layout.setDefaultWidth(fieldWidth);

		setLayout(layout);

		RpcProxy proxy = null;
		BasePagingLoader loader = null;
		ListStore<BeanModel> store = null;

		_userNameField = new TextField<String>();
		_userNameField.setFieldLabel(AppGlobal.getAppConstants()
				.labelUserName());
		add(_userNameField);

		// Enter key starts the search
		_userNameField.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == 13) {
					// getUserSearchCondition may return null here if the form is empty.
					doSubmit(getUserSearchCondition());
				}
			}
		});

		_emailField = new TextField<String>();
		_emailField.setFieldLabel(AppGlobal.getAppConstants().labelEmail());
		add(_emailField);

		// Only the user-name and email fields react to Enter; the other fields need the Search
		// button.
		_emailField.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == 13) {
					doSubmit(getUserSearchCondition());
				}
			}
		});

		_phoneField = new TextField<String>();
		_phoneField.setFieldLabel(AppGlobal.getAppConstants().labelPhone());
		add(_phoneField);

		// Its value is sent as the display-name criterion.
		_displayNameField = new TextField<String>();
		_displayNameField.setFieldLabel(AppGlobal.getAppConstants()
				.labelFirstName());
		add(_displayNameField);

		_addressField = new TextField<String>();
		_addressField.setFieldLabel(AppGlobal.getAppConstants().address());
		add(_addressField);

		_postCodeField = new TextField<String>();
		_postCodeField.setFieldLabel(AppGlobal.getAppConstants().postCode());
		add(_postCodeField);

		// Passes the combo's paging config to the group service, so groups are fetched a page at a
		// time.
		proxy = new RpcProxy() {
			@Override
			protected void load(Object o, AsyncCallback asyncCallback) {
				ServiceProvider.getInstance().getMainService()
						.getGroups((PagingLoadConfig) o,
								AppGlobal.getAsyncCallback(asyncCallback));
			}
		};

		loader = new BasePagingLoader(proxy, new BeanModelReader());
		store = new ListStore<BeanModel>(loader);

		_groupCombo = new BeanModelComboBox<ModelGroup>();
		// ALL makes the trigger query every group, not just those matching the typed text. Pages
		// hold 10 entries, one typed character starts a query, and forced selection rejects text
		// that matches no loaded group.
		_groupCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
		_groupCombo.setName("group");
		_groupCombo.setDisplayField("groupName");
		_groupCombo.setPageSize(10);
		_groupCombo.setStore(store);
		_groupCombo.setForceSelection(true);
		_groupCombo.setMinChars(1);
		_groupCombo.setFieldLabel(AppGlobal.getAppConstants().group());
		add(_groupCombo);

		ListStore<SimpleComboStore<Integer>> roleStore = new ListStore<SimpleComboStore<Integer>>();

		// the selectable roles depend on the current user's role
		int iRole = AppGlobal.getCurrentUser().getRole();

		// Root may filter only by the admin role. Admin may pick admin, technician or end user.
		// Technician may pick only end user. Any other role gets an empty list.
		if (iRole == User.ROLE_ROOT) {
			SimpleComboStore<Integer> roleAdmin = new SimpleComboStore<Integer>(
					AppGlobal.getAppConstants().txtAdmin(), 1,
					"role");
			roleStore.add(roleAdmin);
		} else if (iRole == User.ROLE_ADMIN) {
			SimpleComboStore<Integer> roleAdmin = new SimpleComboStore<Integer>(
					AppGlobal.getAppConstants().txtAdmin(), 1,
					"role");
			roleStore.add(roleAdmin);

			SimpleComboStore<Integer> roleTech = new SimpleComboStore<Integer>(
					AppGlobal.getAppConstants().labelTechnician(),
					2, "role");
			roleStore.add(roleTech);

			SimpleComboStore<Integer> roleEndUser = new SimpleComboStore<Integer>(
					AppGlobal.getAppConstants().txtEndUser(), 3,
					"role");
			roleStore.add(roleEndUser);
		} else if (iRole == User.ROLE_TECHNICIAN) {
			SimpleComboStore<Integer> roleEndUser = new SimpleComboStore<Integer>(
					AppGlobal.getAppConstants().txtEndUser(), 3,
					"role");
			roleStore.add(roleEndUser);
		}

		_roleCombo = new SimpleComboBox2<Integer>();
		_roleCombo.setDisplayField("role");
		_roleCombo.setForceSelection(true);
		_roleCombo.setStore(roleStore);
		_roleCombo.setFieldLabel(AppGlobal.getAppConstants().labelUserRole());
		add(_roleCombo);

		_startDateField = new DateField();
		_startDateField.setFieldLabel(AppGlobal.getAppConstants()
				.labelStartDate());
		add(_startDateField);

		_endDateField = new DateField();
		_endDateField.setFieldLabel(AppGlobal.getAppConstants().labelEndDate());
		add(_endDateField);

		_lastLoginField = new DateField();
		_lastLoginField.setFieldLabel(AppGlobal.getAppConstants()
				.lastLoginBefore());
		add(_lastLoginField);

		_sentSpamField = new CheckBox();
		_sentSpamField.setHideLabel(true);
		_sentSpamField.setBoxLabel(AppGlobal.getAppConstants().sentSpam());
		add(_sentSpamField);

		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setAlignment(Style.HorizontalAlignment.RIGHT);

		// Sets the alignment of the panel's own button area; the ButtonBar above has its own
		// alignment.
		setButtonAlign(Style.HorizontalAlignment.RIGHT);

		Button btnSearch = new Button(AppGlobal.getAppConstants().txtSearch(),
				new SelectionListener<ButtonEvent>() {
					@Override
					public void componentSelected(ButtonEvent event) {
						UserSearchCondition condition = getUserSearchCondition();
						doSubmit(condition);
					}
				});

		buttonBar.add(btnSearch);

		btnSearch.setIconStyle("icon-btn-search");

		setBottomComponent(buttonBar);
	}

	// returns null when no search criterion was entered
	private UserSearchCondition getUserSearchCondition() {
		// Each text field counts only if it has non-whitespace content, but its value is stored
		// untrimmed, e.g. " bob " is sent as " bob ". Every filled criterion sets checked.
		UserSearchCondition condition = new UserSearchCondition();
		boolean checked = false;

		String userName = _userNameField.getValue();
		if (userName != null && userName.trim().length() > 0) {
			checked = true;
			condition.setUserName(userName);
		}

		String email = _emailField.getValue();
		if (email != null && email.trim().length() > 0) {
			checked = true;
			condition.setEmail(email);
		}

		String displayName = _displayNameField.getValue();
		if (displayName != null && displayName.trim().length() > 0) {
			checked = true;
			condition.setDisplayName(displayName);
		}

		String phone = _phoneField.getValue();
		if (phone != null && phone.trim().length() > 0) {
			checked = true;
			condition.setPhone(phone);
		}

		String address = _addressField.getValue();
		if (address != null && address.trim().length() > 0) {
			checked = true;
			condition.setAddress(address);
		}

		String postCode = _postCodeField.getValue();
		if (postCode != null && postCode.trim().length() > 0) {
			checked = true;
			condition.setPostCode(postCode);
		}

		BeanModel bm = _groupCombo.getValue();
		if (bm != null && bm.getBean() != null) {
			ModelGroup mdGroup = (ModelGroup) bm.getBean();
			condition.setGroupID(mdGroup.getGroup().getID());
			checked = true;
		}

		SimpleComboStore<Integer> role = _roleCombo.getValue();
		if (role != null) {
			checked = true;
			condition.setRole(role.getValue());
		}

		if (_startDateField.getValue() != null) {
			checked = true;
			condition.setStartDate(_startDateField.getValue());
		}

		if (_endDateField.getValue() != null) {
			checked = true;
			condition.setEndDate(_endDateField.getValue());
		}

		Date lastLogin = _lastLoginField.getValue();
		if (lastLogin != null) {
			checked = true;
			condition.setLastLogin(lastLogin);
		}

		// The checkbox value is always copied, but it counts as a criterion only when ticked. With
		// every field empty and the box unticked the result is null; with only the box ticked a
		// condition carrying just sentSpam is returned.
		condition.setSentSpam(_sentSpamField.getValue());

		if (!checked)
			checked = _sentSpamField.getValue();

		if (!checked)
			return null;
		else
			return condition;
	}

	/**
	 * Receives null when no criterion was entered.
	 */
	public abstract void doSubmit(UserSearchCondition condition);
}
