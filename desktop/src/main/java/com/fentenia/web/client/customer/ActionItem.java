/*
 * Edits one action of a ticket rule as a single row: an action picker, a value editor that changes
 * with the chosen action, and a delete button. Picking an action, or loading an existing
 * TicketRuleAction through initData, goes through rebuildActionValueCombo, which clears the value
 * area and installs the ValueComponent subclass for that action. getTicketRuleAction reads the
 * selected action and the editor's value back into a new TicketRuleAction, and validate checks
 * both parts. Every value editor shares the getValue/setValue/validate contract and converts
 * between its widgets or bean models and the domain object stored as the action's value.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.HtmlEditor2;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.Group;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketCustomerLabel;
import com.fentenia.data.TicketLabel;
import com.fentenia.data.TicketRuleAction;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketUserLabel;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.BeanModelComboBox;
import com.fentenia.web.client.comm.ConditionComboBoxFactory;
import com.fentenia.web.client.comm.NotificationUserCombobox;
import com.fentenia.web.client.comm.SubCategoryComboBox;
import com.fentenia.web.client.comm.TicketLabelComboBox;
import com.fentenia.web.client.comm.TokenPanel;
import com.fentenia.web.client.comm.UserComboBox;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelTicketStatus;
import com.fentenia.web.client.data.ModelTicketType;
import com.fentenia.web.client.data.ModelUser;

import java.io.Serializable;

/**
 * One rule action row; the enclosing editor collects rows and calls validate and
 * getTicketRuleAction on each.
 */
class ActionItem extends LayoutContainer {
	private SimpleComboBox2<TicketRuleAction.Action> _actionCombo;
	private LayoutContainer _valueContainer;
	/**
	 * The editor for the currently chosen action, held as a raw type so any value kind can pass
	 * through; it stays null until an action is selected or loaded.
	 */
	private ValueComponent _valueComponent;
	/**
	 * The action given to the constructor, possibly null; only initData reads it, and
	 * getTicketRuleAction never writes back to it.
	 */
	private TicketRuleAction _ticketRuleAction ;

	public ActionItem(){
		// A null action gives a blank row with no action selected and no value editor.
		this(null);
	}

	public ActionItem(TicketRuleAction ticketRuleAction){
		_ticketRuleAction = ticketRuleAction;

		HorizontalPanel panel = new HorizontalPanel();
		panel.setSpacing(1);
		//action combo
		_actionCombo = createActionCombo();
		// Replaces the width of 200 that createActionCombo set.
		_actionCombo.setWidth(150);
		panel.add(_actionCombo);

		//value container
		_valueContainer = new LayoutContainer();
		// Makes the container lay itself out again when rebuildActionValueCombo removes the old
		// editor and adds a new one.
		_valueContainer.setLayoutOnChange(true);

		//action combo listener
		_actionCombo.addListener(Events.Select,new Listener<FieldEvent>(){
			public void handleEvent(FieldEvent fieldEvent) {
				TicketRuleAction.Action a = _actionCombo.getSimpleValue();
				rebuildActionValueCombo(a);
			}
		});

		//add value container to panel
		panel.add(_valueContainer);

		// Removing detaches the whole row from its parent; nothing here clears or reports the
		// action it held.
		IconButton iconButtonRemove = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {
			@Override
			public void componentSelected(IconButtonEvent iconButtonEvent) {
				removeFromParent();
			}
		});

		TableData tdIco = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		tdIco.setWidth("24px");
		panel.add(iconButtonRemove, tdIco);

		add(panel);
		// Runs last because it selects a combo entry and fills the value editor, and both need the
		// widgets built above.
		initData();
	}
	/**
	 * Depending on the selected action, change the value component
	 */
	private void rebuildActionValueCombo(TicketRuleAction.Action a) {
		// The old editor is removed first so the row never shows two editors at once.
		_valueContainer.removeAll();
		switch (a){
			case ASSIGN_TO:
				_valueComponent =  new AssignValueComponent() ;
				break;
			case SET_GROUP:
				_valueComponent  =  new GroupValueComponent() ;
				break;
			case SET_PRIORITY:
				_valueComponent  =  new PriorityValueComponent() ;
				break;
			case SET_STATUS:
				_valueComponent  =  new StatusValueComponent() ;
				break;
			case SET_TICKET_TYPE:
				_valueComponent  =  new TicketTypeValueComponent() ;
				break;
			case SET_CATEGORY:
				_valueComponent  = new CategoryValueComponent();
				break;
			case SET_LABEL:
				_valueComponent  = new LabelValueComponent();
				break;
			case MOVE_TO:
				_valueComponent =  new FolderValueComponent();
				break;
			case SEND_EMAIL:
				_valueComponent  = new NotificationValueComponent();
				break;
		}
		// Guards the case where no editor has been created yet.
		if ( _valueComponent != null){
			_valueContainer.add(_valueComponent);
		}
	}

	/**
	 * Create the action combo
	 */
	private SimpleComboBox2<TicketRuleAction.Action> createActionCombo(){
		SimpleComboBox2<TicketRuleAction.Action> combo = new SimpleComboBox2<TicketRuleAction.Action>();
		combo.setWidth(200);
		// The user can only pick a listed action; with setAllowBlank(false) below, validate fails
		// while nothing is picked.
		combo.setForceSelection(true);
		combo.setEditable(false);
		ListStore<SimpleComboStore<TicketRuleAction.Action>> store = new ListStore<SimpleComboStore<TicketRuleAction.Action>>();
		// The order of these adds sets the order shown in the list, independent of the enum order;
		// only the first label joins two constants with a space.
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().txtAdd() + " " + AppGlobal.getAppConstants().tokenAssignee(),TicketRuleAction.Action.ASSIGN_TO));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().group(),TicketRuleAction.Action.SET_GROUP));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().moveTo(),TicketRuleAction.Action.MOVE_TO));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().setCategory(),TicketRuleAction.Action.SET_CATEGORY));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().sendEmail(),TicketRuleAction.Action.SEND_EMAIL));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().setLabel(),TicketRuleAction.Action.SET_LABEL));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().setPriority(),TicketRuleAction.Action.SET_PRIORITY));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().setRequestType(),TicketRuleAction.Action.SET_TICKET_TYPE));
		store.add(new SimpleComboStore<TicketRuleAction.Action>(AppGlobal.getAppConstants().setStatus(),TicketRuleAction.Action.SET_STATUS));
		combo.setStore(store);
		combo.setAllowBlank(false);
		return combo;
	}

	private void initData(){
		// A new row keeps an empty action combo and no value editor.
		if (_ticketRuleAction == null){
			return;
		}
		//set value for action combo
		TicketRuleAction.Action action = _ticketRuleAction.getAction();
		// The combo selects store records rather than raw enums, so the record whose value matches
		// the stored action is found by a linear scan and compared with ==.
		int n = _actionCombo.getStore().getCount();
		for(int i = 0 ; i < n ; i ++){
			TicketRuleAction.Action a = _actionCombo.getStore().getAt(i).getValue();
			if (action == a){
				_actionCombo.setValue(_actionCombo.getStore().getAt(i));
				break;
			}
		}

		//rebuild value component
		rebuildActionValueCombo(action);

		// set value
		Serializable value = _ticketRuleAction.getValue();
		if (_valueComponent != null){
			_valueComponent.setValue(value);
		}
	}

	/**
	 * Needed because the raw ValueComponent returns an untyped value, which is then cast to
	 * Serializable.
	 */
	@SuppressWarnings("unchecked")
	public TicketRuleAction getTicketRuleAction(){
		SimpleComboStore<TicketRuleAction.Action> s = _actionCombo.getValue();
		// A row without an action yields null, and the caller receives no action for it.
		if ( s == null ) {
			return null;
		}

		// A new object is built each time, so the TicketRuleAction passed to the constructor is
		// never modified.
		TicketRuleAction ticketRuleAction = new TicketRuleAction() ;
		TicketRuleAction.Action a = s.getValue();
		ticketRuleAction.setAction(a);
		// Without an editor the action is returned with its value left unset.
		if (_valueComponent != null){
			ticketRuleAction.setValue( (Serializable)_valueComponent.getValue());
		}
		return  ticketRuleAction ;
	}

	/**
	 * Checks the action combo first and stops there, so the editor is only validated once an
	 * action is chosen.
	 */
	public boolean validate(){
		if (! _actionCombo.validate() ){
			return false;
		}

		if (_valueComponent != null && (! _valueComponent.validate())){
			return false;
		}
		return true;
	}


	/**
	 * getValue builds the domain value from the widgets, setValue fills the widgets from such a
	 * value, and validate reports whether the widgets hold an acceptable entry.
	 */
	private static abstract class ValueComponent<T> extends HorizontalPanel{
		abstract T getValue();
		abstract void setValue(T v);
		abstract boolean validate();

	}

	private static class PriorityValueComponent extends ValueComponent<Short>{
		/**
		 * The factory supplies the priority choices; this editor only sizes the combo, requires a
		 * selection and locks typing.
		 */
		private SimpleComboBox2<Short> _valueSimpleCombo = ConditionComboBoxFactory.createPriorityComboBox();
		public PriorityValueComponent() {
			_valueSimpleCombo.setWidth(400);
			_valueSimpleCombo.setAllowBlank(false);
			_valueSimpleCombo.setEditable(false);
			add(_valueSimpleCombo);
		}

		@Override
		Short getValue() {
			return _valueSimpleCombo.getSimpleValue();
		}

		@Override
		void setValue(Short v){
			_valueSimpleCombo.setSimpleValue(v);
		}

		@Override
		boolean validate() {
			return _valueSimpleCombo.validate();
		}
	}

	private static class StatusValueComponent extends ValueComponent<TicketStatus>{
		/**
		 * The combo holds bean models, and getValue unwraps the selected ModelTicketStatus; with
		 * allowBlank false, validate reports an empty combo before any read.
		 */
		private BeanModelComboBox<BeanModelTag> _valueSimpleCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.STATUS);
		public StatusValueComponent() {
			_valueSimpleCombo.setWidth(400);
			_valueSimpleCombo.setAllowBlank(false);
			_valueSimpleCombo.setEditable(false);
			add(_valueSimpleCombo);
		}

		@Override
		TicketStatus getValue() {
			return ((ModelTicketStatus) _valueSimpleCombo.getBeanValue()).getTicketStatus();
		}

		@Override
		void setValue(TicketStatus v) {
			// The status is wrapped in a new bean model because the combo accepts bean values, not
			// raw statuses.
			ModelTicketStatus m = new ModelTicketStatus();
			m.setTicketStatus(v);
			_valueSimpleCombo.setBeanValue(m);
		}

		@Override
		boolean validate() {
			return _valueSimpleCombo.validate();
		}

	}

	private static class TicketTypeValueComponent extends ValueComponent<TicketType>{
		/**
		 * Same pattern as the status editor, using ModelTicketType beans for the request type
		 * property.
		 */
		private BeanModelComboBox<BeanModelTag> _valueSimpleCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.REQUEST_TYPE);
		public TicketTypeValueComponent() {
			_valueSimpleCombo.setAllowBlank(false);
			_valueSimpleCombo.setWidth(400);
			_valueSimpleCombo.setEditable(false);
			add(_valueSimpleCombo);
		}

		@Override
		TicketType getValue() {
			 return ((ModelTicketType) _valueSimpleCombo.getBeanValue()).getTicketType();
		}

		@Override
		void setValue(TicketType v)  {
			// Wraps the type in a ModelTicketType for the bean-based combo.
			ModelTicketType m = new ModelTicketType();
			m.setTicketType(v);
			_valueSimpleCombo.setBeanValue(m);
		}

		@Override
		boolean validate() {
			return _valueSimpleCombo.validate();
		}

	}

	/**
	 * ValueComponent to choice an user to assign.
	 */
	private  static class  AssignValueComponent extends ValueComponent<User>{
		/**
		 * The user choices come from the factory's assignee list; values pass through ModelUser
		 * wrappers.
		 */
		private BeanModelComboBox<BeanModelTag> _valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.ASSIGNED_TO);

		public AssignValueComponent() {
			_valueCombo.setWidth(400);
			_valueCombo.setAllowBlank(false);
			_valueCombo.setEditable(false);
			add(_valueCombo);
		}

		User getValue(){
			// Unwraps the User from the selected ModelUser bean.
			return ((ModelUser)_valueCombo.getBeanValue()).getUser();
		}

		@Override
		void setValue(User v) {
			ModelUser model = new ModelUser();
			model.setUser(v);
			_valueCombo.setBeanValue(model);
		}

		@Override
		boolean validate() {
			return _valueCombo.validate();
		}
	}

	/**
	 * ValueComponent to choice a group to assign.
	 */
	private static class GroupValueComponent extends ValueComponent<Group>{
		/**
		 * Group choices come from the factory; values pass through ModelGroup wrappers.
		 */
		private BeanModelComboBox<BeanModelTag> _groupCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.GROUP);

		public GroupValueComponent() {
			_groupCombo.setWidth(400);
			_groupCombo.setAllowBlank(false);
			_groupCombo.setEditable(false);
			add(_groupCombo);
		}
		@Override
		Group getValue() {
			return ((ModelGroup)_groupCombo.getBeanValue()).getGroup()	;
		}

		@Override
		void setValue(Group v) {
			// Wraps the group in a ModelGroup for the bean-based combo.
			ModelGroup md = new ModelGroup();
			md.setGroup(v);
			_groupCombo.setBeanValue(md);
		}

		@Override
		boolean validate() {
			return _groupCombo.validate();
		}
	}



	/**
	 * ValueComponent to choice a category and sub category to set.
	 */
	private static class CategoryValueComponent extends ValueComponent<TicketCategorySet>{
		private BeanModelComboBox<BeanModelTag> _categoryCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.CATEGORY);
		/**
		 * The sub category is optional: unlike the category combo it is not marked
		 * allowBlank(false), and validate ignores it.
		 */
		private SubCategoryComboBox _subCategoryCombo;

		public CategoryValueComponent() {
			_categoryCombo.setAllowBlank(false);
			_categoryCombo.setWidth(200);
			_categoryCombo.setForceSelection(true);
			_categoryCombo.setEditable(false);
			add (_categoryCombo);
			_subCategoryCombo = new SubCategoryComboBox();
			_subCategoryCombo.setEditable(false);
			_subCategoryCombo.setWidth(200);
			_subCategoryCombo.setForceSelection(true);
			add(_subCategoryCombo);

			//listener to category
			_categoryCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>(){
				public void selectionChanged(SelectionChangedEvent<BeanModel> beanModelTagSelectionChangedEvent) {
					long categoryId = ((ModelCategory) _categoryCombo.getBeanValue()).getTicketCategory().getID();
					_subCategoryCombo.setCategoryID(categoryId);
				}
			});
		}

		@Override
		TicketCategorySet getValue() {
			TicketCategorySet set = new TicketCategorySet();
			// ModelCategory stores both levels through getTicketCategory, so the stored object is
			// cast to the level it represents here and again for the sub category below.
			set.setTicketCategory((TicketCategory) ((ModelCategory)_categoryCombo.getBeanValue()).getTicketCategory());
			ModelCategory m =(ModelCategory)_subCategoryCombo.getBeanValue();
			// With no sub category chosen, the set carries only the category.
			if ( m != null) {
				set.setTicketSubCategory( (TicketSubCategory)  m.getTicketCategory());
			}
			return set ;
		}

		@Override
		void setValue(TicketCategorySet set) {
			TicketCategory category = set.getTicketCategory();
			ModelCategory model = new ModelCategory();
			model.setTicketCategory(category);
			_categoryCombo.setBeanValue(model);
			TicketSubCategory subCategory = set.getTicketSubCategory();
			// A missing sub category leaves the sub combo as it was, so loading a category-only
			// set selects just the category.
			if ( subCategory != null) {
				ModelCategory subModel = new ModelCategory();
				subModel.setTicketCategory(subCategory);
				_subCategoryCombo.setBeanValue(subModel);
			}

		}

		@Override
		boolean validate() {
			// Only the category is required, matching the optional sub category.
			return _categoryCombo.validate();
		}
	}

	/**
	 * ValueComponent to choice a label to add.
	 */
	private static class LabelValueComponent extends ValueComponent<TicketLabel>{
		/**
		 * Picks the user whose labels the label combo offers; the label combo follows it through
		 * the listener below.
		 */
		private UserComboBox _scopeCombo ;
		private TicketLabelComboBox _labelCombo;

		public LabelValueComponent(){
			_scopeCombo = new UserComboBox();
			_scopeCombo.setEditable(false);
			_scopeCombo.setAllowBlank(false);
			_scopeCombo.setWidth(180);
			// Text spacers between the combos make the row read as "for user, set as label".
			add(new Html("&nbsp;&nbsp; " + AppGlobal.getAppConstants().txtFor() + " &nbsp;&nbsp;"));
			add(_scopeCombo);

			_labelCombo = new TicketLabelComboBox();
			_labelCombo.setEditable(false);
			_labelCombo.setAllowBlank(false);
			_labelCombo.setWidth(170);
			add(new Html("&nbsp;&nbsp; " + AppGlobal.getAppConstants().setAs() + " &nbsp;&nbsp;"));
			add(_labelCombo);

			_scopeCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>(){
				public void selectionChanged(SelectionChangedEvent<BeanModel> beanModelTagSelectionChangedEvent) {
					// Passes the chosen user on so the label combo lists labels for that user.
					_labelCombo.setUser( _scopeCombo.getUser());
				}
			});
		}

		@Override
		TicketLabel getValue() {

			// The label alone is returned; the scope combo only narrows which labels can be
			// picked.
			return _labelCombo.getTicketLabel();
		}

		@Override
		void setValue(TicketLabel v) {
			// A user label sets the scope to its owner, a customer label clears the scope to null,
			// and any other label type leaves the scope unchanged before the label itself is set.
			if (  v instanceof TicketUserLabel ){
				_scopeCombo.setUser( ((TicketUserLabel) v ).getUser());
			}else if ( v instanceof TicketCustomerLabel){
				_scopeCombo.setUser(null);
			}
			_labelCombo.setTicketLabel(v);
		}

		@Override
		boolean validate() {
			// Both the scope and the label must be chosen.
			return _scopeCombo.validate() && _labelCombo.validate();
		}

	}

	/**
	 * Builds an email action from a recipient, a subject, HTML content and a work-hours flag, laid
	 * out as a small form with labels above the fields.
	 */
	private static class NotificationValueComponent extends ValueComponent<EmailNotification>{
		private NotificationUserCombobox _userCombo;
		private TextField<String> _subjectField ;
		private HtmlEditor2 _contentField;
		private CheckBox _checkWorkTimeField;

		public NotificationValueComponent()	{
			LayoutContainer emailPanel = new LayoutContainer();
			FormLayout layout = new FormLayout();
			emailPanel.setLayout( layout);
			layout.setLabelAlign(FormPanel.LabelAlign.TOP);
			layout.setLabelWidth(60);
			layout.setDefaultWidth(580);

			//to user
			_userCombo = new NotificationUserCombobox();
			_userCombo.setEditable(false);
			_userCombo.setAllowBlank(false);
			_userCombo.setWidth(180);
			_userCombo.setFieldLabel(AppGlobal.getAppConstants().toInEmail());
			emailPanel.add(_userCombo);

			//subject field
			MultiField mtf = new MultiField();
			mtf.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
			_subjectField = new TextField();
			_subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());
			mtf.add(_subjectField);
			// The adapter adds a token button next to the subject field so tokens can be inserted
			// into it.
			AdapterField adf = new AdapterField(TokenPanel.createTokenButtonWithoutCurrentItems(_subjectField));
			mtf.add((Field) adf);
			// The subject takes the rest of a 520-pixel line after the token button, e.g. a
			// 30-pixel button leaves 490 pixels.
			_subjectField.setWidth(520 - adf.getWidth());
			emailPanel.add(mtf);

			// content editor
			_contentField = new HtmlEditor2();
			// The same token button is placed in the editor's toolbar so tokens can also be
			// inserted into the content.
			_contentField.addToolbarButton(TokenPanel.createTokenButtonWithoutCurrentItems(_contentField));
			_contentField.setHeight(120);
			_contentField.setFieldLabel(AppGlobal.getAppConstants().txtContent());
			emailPanel.add(_contentField);

			// check box work time
			_checkWorkTimeField = new CheckBox();
			_checkWorkTimeField.setHideLabel(true);
			_checkWorkTimeField.setBoxLabel(AppGlobal.getAppConstants().workHoursOnly());
			emailPanel.add(_checkWorkTimeField);
			add(new Html("&nbsp;&nbsp;"));
			add(emailPanel);
		}

		@Override
		EmailNotification getValue() {
			EmailNotification notification = new EmailNotification();
			notification.setTo( _userCombo.getUser());
			notification.setSubject(_subjectField.getValue());
			notification.setContent( _contentField.getValue());
			// The checkbox's Boolean value becomes the notification's check-in-work-time flag.
			notification.setCheckInWorkTime( _checkWorkTimeField.getValue());
			return notification;
		}

		@Override
		void setValue(EmailNotification v) {
			// Every field is overwritten from the notification, so a loaded value fully replaces
			// what the form showed.
			_userCombo.setUser( v.getTo() );
			_subjectField.setValue( v.getSubject() ) ;
			_contentField.setValue(v.getContent());
			_checkWorkTimeField.setValue(v.isCheckInWorkTime());
		}

		@Override
		boolean validate() {
			// Requires a recipient and a subject that passes its own validation, while the content
			// is only checked for null, not for blank text.
			return _userCombo.validate()  && _subjectField.validate() && _contentField.getValue() != null;
		}
	}

	private static class FolderValueComponent extends ValueComponent<Short>{
		/**
		 * A local combo of short codes, each paired with a label; the list shows them in the order
		 * 1, 100, 101, 0, not in numeric order.
		 */
		private SimpleComboBox2<Short> _valueSimpleCombo = new SimpleComboBox2<Short>();
		public FolderValueComponent(){
			_valueSimpleCombo.setEditable(false);
			_valueSimpleCombo.add((short)1, AppGlobal.getAppConstants().nonTicket() );
			_valueSimpleCombo.add((short)100, AppGlobal.getAppConstants().spam() );
			_valueSimpleCombo.add((short)101, AppGlobal.getAppConstants().trash());
			_valueSimpleCombo.add((short)0, AppGlobal.getAppConstants().txtTickets());
			_valueSimpleCombo.setWidth(400);
			// Code 1 is preselected, so a new move action already passes validate without the user
			// picking a folder.
			_valueSimpleCombo.setSimpleValue((short)1);
			_valueSimpleCombo.setEditable(false);
			_valueSimpleCombo.setForceSelection(true);
			_valueSimpleCombo.setAllowBlank(false);
			add(_valueSimpleCombo);
		}

		@Override
		Short getValue() {
			return _valueSimpleCombo.getSimpleValue();
		}

		@Override
		void setValue(Short v) {
			// Loading a stored action replaces the default selection with the stored code.
			_valueSimpleCombo.setSimpleValue(v);
		}

		@Override
		boolean validate() {
			return _valueSimpleCombo.validate();
		}
	}
}
