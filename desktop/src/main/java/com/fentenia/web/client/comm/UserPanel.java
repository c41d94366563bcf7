/*
 * Builds a user-edit form on top of UserPanelBase and picks its optional parts from whether the
 * edited user is the current user and what role that user has. The constructor lays out an expiry
 * field (beside an hourly-rate field in a two-column row when needed), an email input, group and
 * reply-email dual lists, a validate checkbox and sometimes a permission panel. It then calls
 * initData to fill those parts from the user. Groups and reply emails load asynchronously, and
 * what the user already has is kept out of the "from" lists. getUser reads the "to" lists, role
 * and rate back into the User built by the base class, and submitCallback1 hands the saved user to
 * the permission panel.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.DualListField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.ListField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Group;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelReplyEmail;

import java.util.ArrayList;
import java.util.List;

public abstract class UserPanel extends UserPanelBase {
	private DualListField _groupsField;
	private DualListField _replyEmailField;
	private TechPermissionPanel techPermissionPanel;
	/**
	 * Created only in the two-column branch of the constructor, so it stays null otherwise;
	 * initData and getUser check for that.
	 */
	private NumberField _rateField;

	public UserPanel() {
		this(null);
	}

	public UserPanel(User user) {
		super(user);

		// These flags decide which optional parts get built.
		boolean withGroupField = false;
		boolean withReplyEmailField = false;
		boolean withPermissionPanel = false;
		boolean withRateField = false;

		// When editing oneself, only admin or root users get groups, reply emails and rate, and
		// nobody gets a permission panel. A new user (null) or another user gets groups, reply
		// emails and the permission panel.
		if (user != null && user.equals(AppGlobal.getCurrentUser())) {
			if (AppGlobal.getCurrentUser().getRole() == User.ROLE_ADMIN
					|| AppGlobal.getCurrentUser().getRole() == User.ROLE_ROOT) {
				withGroupField = true;
				withReplyEmailField = true;
				withRateField = true;
			}
		} else {
			withGroupField = true;
			withPermissionPanel = true;
			withReplyEmailField = true;
		}

		// Either flag gives the two-column row, so the rate field also appears when only the
		// permission panel was requested, e.g. when editing another user.
		if (withPermissionPanel || withRateField) {
			LayoutContainer p = new LayoutContainer(new ColumnLayout());
			p.setLayoutOnChange(true);

			FormLayout l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer left = new LayoutContainer();
			left.setLayout(l);
			left.setStyleAttribute("paddingRight", "10px");

			l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer right = new LayoutContainer();
			right.setStyleAttribute("paddingLeft", "10px");
			right.setLayout(l);

			p.add(left, new ColumnData(.5));
			p.add(right, new ColumnData(.5));

			left.add(createExpiryField(), _formData100);

			_rateField = new NumberField();
			_rateField.setValue(0.0f);
			_rateField.setFieldLabel(AppGlobal.getAppConstants()
					.ratePerHour());

			right.add(_rateField, _formData100);

			add(p, _formData);
		} else {
			add(createExpiryField(), _formData);
		}

		if (user == null) {
			createEmailField();
		} else {
			createEmailGrid();
		}

		if (withGroupField)
			createGroupsField();
		if (withReplyEmailField)
			createReplyEmailField();

		createValidateCheckBox();

		if (withPermissionPanel)
			createPermissionPanel(user);

		// Must run last: initData fills only the fields that are non-null by now.
		initData();
	}

	/**
	 * Left empty; the constructor places the expiry field itself.
	 */
	@Override
	protected void createExpiryPanel() {

	}

	@Override
	protected void submitCallback1(User user) {
		// Only set when the permission panel was built. The user is set before doSubmit so the
		// panel submits against the saved user.
		if (techPermissionPanel != null) {
			techPermissionPanel.setUser(user);
			techPermissionPanel.doSubmit();
		}
	}

	protected void createPermissionPanel(User user) {
		techPermissionPanel = new TechPermissionPanel(user);
		add(techPermissionPanel, _formData);
	}

	private void createGroupsField() {
		_groupsField = new DualListField();
		_groupsField.setHeight(90);
		_groupsField.setFieldLabel(AppGlobal.getAppConstants().labelGroups());
		RpcProxy proxy = getGroupProxy();
		// Captured once at construction; every later group load filters against this list, not
		// against the current "to" list.
		final List<Group> groups = _user == null ? null : _user.getGroups();
		BasePagingLoader loader = new BasePagingLoader(proxy,
				new BeanModelReader() {

					// drops groups the user already belongs to from the available list
					@Override
					public ListLoadResult read(Object c, Object o) {
						ListLoadResult rst = super.read(c, o);
						List<BeanModel> beanModels = rst.getData();
						List<BeanModel> toBeRemoved = new ArrayList<BeanModel>();
						int n = beanModels.size();

						// Groups are matched by ID, so a bean is dropped even when its Group
						// object differs from the user's.
						for (int i = 0; i < n; i++) {
							ModelGroup mdGroup = (ModelGroup) beanModels.get(i)
									.getBean();
							if (groups != null && groups.size() > 0) {
								int m = groups.size();
								for (int j = 0; j < m; j++) {
									if (groups.get(j).getID() == mdGroup
											.getGroup().getID()) {
										toBeRemoved.add(beanModels.get(i));
									}
								}
							}
						}

						// Beans are collected first and removed after the loop so the index loop
						// over beanModels stays valid.
						if (toBeRemoved.size() > 0) {
							beanModels.removeAll(toBeRemoved);
						}

						return rst;
					}

				});

		loader.load();

		ListStore<BeanModel> storeGroup = new ListStore<BeanModel>(loader);

		ListField<BeanModel> fromList = _groupsField.getFromList();
		fromList.setDisplayField("groupName");
		fromList.setStore(storeGroup);

		ListField<BeanModel> toList = _groupsField.getToList();
		toList.setDisplayField("groupName");
		// The "to" list gets its own empty store; initData fills it with the user's current
		// groups.
		storeGroup = new ListStore<BeanModel>();
		toList.setStore(storeGroup);

		add(_groupsField, _formData);
	}

	private void createReplyEmailField() {
		_replyEmailField = new DualListField();
		_replyEmailField
				.setFieldLabel(AppGlobal.getAppConstants().replyEmail());

		_replyEmailField.getFromList().setDisplayField("email");
		ListStore<BeanModel> fromStore = new ListStore<BeanModel>();
		_replyEmailField.getFromList().setStore(fromStore);

		_replyEmailField.getToList().setDisplayField("email");
		ListStore<BeanModel> toStore = new ListStore<BeanModel>();
		_replyEmailField.getToList().setStore(toStore);

		_replyEmailField.setHeight(90);
		add(_replyEmailField, _formData);

		// Runs asynchronously; the lists are filled later in handleGetReplyEmails.
		initReplyEmails();
	}

	protected void initReplyEmails() {
		ServiceProvider.getInstance().getEmailService()
				.getReplyEmails(new LogoutCallback<ArrayList<ReplyEmail>>() {
					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);
					}

					@Override
					public void doSuccess(ArrayList<ReplyEmail> replyEmails) {
						handleGetReplyEmails(replyEmails);
					}
				});
	}

	/**
	 * Uses ReplyEmail equality to drop the user's existing addresses from the fetched list. For an
	 * existing user the rest go to the available list. For a new user every fetched address goes
	 * straight to the selected list. A null reply shows an alert and adds nothing.
	 */
	protected void handleGetReplyEmails(List<ReplyEmail> replyEmails) {
		if (replyEmails != null) {
			if (_user != null && _user.getReplyEmails() != null)
				replyEmails.removeAll(_user.getReplyEmails());

			List<ModelReplyEmail> mds = new ArrayList<ModelReplyEmail>();

			for (ReplyEmail replyEmail : replyEmails) {
				ModelReplyEmail md = new ModelReplyEmail();
				md.setReplyEmail(replyEmail);
				mds.add(md);
			}

			BeanModelReader bmr = new BeanModelReader();
			ListLoadResult r = bmr.read(null, mds);

			if (_user != null) {
				_replyEmailField.getFromField().getStore().add(r.getData());
			} else {
				_replyEmailField.getToField().getStore().add(r.getData());
			}
		} else {
			AppGlobal.alert("Failed to get reply emails.");
		}
	}

	/**
	 * Forwards the loader's paging config to the group service; the combined callback from
	 * AppGlobal wraps the loader's callback.
	 */
	protected RpcProxy getGroupProxy() {
		return new RpcProxy() {
			@Override
			protected void load(Object o, AsyncCallback asyncCallback) {
				ServiceProvider.getInstance().getMainService()
						.getGroups((PagingLoadConfig) o,
								AppGlobal.getAsyncCallback(asyncCallback));
			}
		};
	}

	/**
	 * Does nothing beyond the base class for a new user. Each block runs only if its field was
	 * built, matching the constructor's flags.
	 */
	@Override
	protected void initData() {
		super.initData();

		if (_user == null)
			return;

		if (_groupsField != null) {
			List<Group> groups = _user.getGroups();

			if (groups != null && groups.size() > 0) {
				BeanModelReader bmr = new BeanModelReader();
				List<ModelGroup> mdGroups = new ArrayList<ModelGroup>();

				for (Group group : groups) {
					ModelGroup mdGroup = new ModelGroup();
					mdGroup.setGroup(group);
					mdGroups.add(mdGroup);
				}

				ListLoadResult rst = bmr.read(null, mdGroups);
				_groupsField.getToList().getStore().add(rst.getData());
			}
		}

		if (_replyEmailField != null) {
			List<ReplyEmail> replyEmails = _user.getReplyEmails();

			if (replyEmails != null && replyEmails.size() > 0) {
				_replyEmailField.getToList().getStore().removeAll();

				List<ModelReplyEmail> mds = new ArrayList<ModelReplyEmail>();

				for (ReplyEmail replyEmail : replyEmails) {
					ModelReplyEmail md = new ModelReplyEmail();
					md.setReplyEmail(replyEmail);
					mds.add(md);
				}

				BeanModelReader bmr = new BeanModelReader();
				ListLoadResult r = bmr.read(null, mds);
				_replyEmailField.getToList().getStore().add(r.getData());
			}
		}

		if (_rateField != null) {
			// Float.parseFloat throws if the rate string is null or not numeric.
			_rateField.setValue(Float.parseFloat(_user.getRateStr()));
		}
	}

	/**
	 * Groups and reply emails come from the "to" lists when those fields exist, else from the
	 * original user. Role is copied from the original user and then overridden by the role combo
	 * when the base class created one. An empty rate field gives 0.
	 */
	@Override
	public User getUser() {
		User user = super.getUser();
		if (user == null)
			return null;

		List<Group> groups = new ArrayList<Group>();

		if (_groupsField != null) {

			int n = _groupsField.getToList().getStore().getCount();
			for (int i = 0; i < n; i++) {
				BeanModel bm = (BeanModel) _groupsField.getToList().getStore().getAt(i);
				ModelGroup mdGroup = (ModelGroup) bm.getBean();
				groups.add(mdGroup.getGroup());
			}

			user.setGroups(groups);
		} else {
			if (_user != null)
				user.setGroups(_user.getGroups());
		}

		if (_replyEmailField != null) {
			int n = _replyEmailField.getToList().getStore().getCount();
			List<ReplyEmail> replyEmails = new ArrayList<ReplyEmail>();

			for (int i = 0; i < n; i++) {
				BeanModel bm = (BeanModel) _replyEmailField.getToList().getStore().getAt(i);
				ModelReplyEmail md = (ModelReplyEmail) bm.getBean();
				replyEmails.add(md.getReplyEmail());
			}

			user.setReplyEmails(replyEmails);
		} else {
			if (_user != null)
				user.setReplyEmails(_user.getReplyEmails());
		}

		if (_user != null)
			user.setRole(_user.getRole());

		if (_roleComboBox != null) {
			user.setRole(_roleComboBox.getSimpleValue().intValue());
		}

		if (_rateField != null)
			user.setRate(_rateField.getValue() == null ? 0.0f : _rateField
					.getValue().floatValue());

		return user;
	}
}
