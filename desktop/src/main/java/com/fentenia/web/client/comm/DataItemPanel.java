/*
 * Builds the editor for one data series: a required name with a color, a ticket scope choice, and
 * a list of ticket conditions. The constructor lays out the widgets through initUI and, when given
 * an existing DataSeries, fills them through initData. Condition rows live in a shared vertical
 * container whose first item is the scope panel and whose last item is the "add condition" row, so
 * every condition row is inserted just before that last row. validate checks the name and each
 * condition row, and getDataSeries reads every widget back into a new DataSeries.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.VerticalPanel;
import com.extjs.gxt.ui.client.widget.button.ToolButton;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.MultiField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.DataSeries;
import com.fentenia.data.Group;
import com.fentenia.data.GroupCondition;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketTypeCondition;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelCategorySet;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelOrganization;
import com.fentenia.web.client.data.ModelTicketType;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DataItemPanel extends LayoutContainer {

	private TextField<String> _nameField;
	private ColorPicker _colorPicker;
	/**
	 * Holds, in order, the scope panel, any ConditionPanel rows, and the "add condition" row; code
	 * that walks it must skip the non-condition items.
	 */
	private VerticalPanel _conditionContainer;
	private ScopeConditionPanel _scopePanel;

	public DataItemPanel(DataSeries data) {
		super();

		setWidth(540);
		setStyleAttribute("padding", "10px");
		setStyleName("data-item-panel");

		FormLayout l = new FormLayout();
		setLayout(l);

		// The close tool removes this whole panel; the parent is captured before removal so it can
		// still be laid out afterwards, and it must be a LayoutContainer or the cast fails.
		add(new ToolButton("x-tool-close", new SelectionListener<IconButtonEvent>() {

			@Override
			public void componentSelected(IconButtonEvent ce) {
				LayoutContainer parent = (LayoutContainer) getParent();
				removeFromParent();
				parent.layout();
			}
		}));
		add(new Html("<div>&nbsp;</div>"));

		initUI();

		// With null data the widgets keep their defaults: the txtCount name, the UNCLOSED scope
		// and no conditions.
		if (data!=null) initData(data);
	}

	private void initUI() {
		_nameField = new TextField<String>();
		_nameField.setAllowBlank(false);
		_nameField.setWidth(200);
		_nameField.setValue(AppGlobal.getAppConstants().txtCount());
		_colorPicker = new ColorPicker();
		MultiField mField = new MultiField(AppGlobal.getAppConstants().dataSeriesName(), _nameField,
				new AdapterField(_colorPicker));
		mField.setSpacing(5);
		add(mField);

		_conditionContainer = new VerticalPanel();
		_conditionContainer.setSpacing(5);

		_scopePanel = new ScopeConditionPanel();
		// Added first so it stays at index 0, above every condition row.
		_conditionContainer.add(_scopePanel);

		HorizontalPanel addConditionPanel = new HorizontalPanel();
		Anchor addConditionHyperlink = new Anchor(AppGlobal.getAppConstants().addCondition());
		addConditionPanel.add(new Image("img/add.gif"));
		addConditionPanel.add(addConditionHyperlink);
		addConditionPanel.add(new Html("&nbsp; (" + AppGlobal.getAppConstants().meetAllAboveConditions() + ")"));
		addConditionHyperlink.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent clickEvent) {
				// new conditions go just above the "add condition" row, which stays last
				_conditionContainer.insert(new ConditionPanel(null), _conditionContainer.getItemCount() - 1);
				_conditionContainer.layout();
			}
		});
		_conditionContainer.add(addConditionPanel);
		add(_conditionContainer);
	}

	private void initData(DataSeries data) {
		_nameField.setValue(data.getName());
		_colorPicker.setColor(data.getColor());
		// Replaces the UNCLOSED default that the scope panel chose in its constructor.
		_scopePanel.setScope(data.getScope());
		
		List<Condition> conditions =  data.getConditions();
		// Each saved condition goes just before the "add condition" row, so they keep their saved
		// order: with two items, the first goes to index 1, the container grows to three, and the
		// second goes to index 2.
		for (Condition condition : conditions) {
			_conditionContainer.insert(new ConditionPanel(condition), _conditionContainer.getItemCount() - 1);
		}
	}

	public boolean validate() {
		// Returns at the first failure; the name fails when blank because initUI set allowBlank to
		// false.
		if (!_nameField.validate()) return false;
		
		List<Component> conditionComponents = _conditionContainer.getItems();
		for(Component c : conditionComponents){
			// The instanceof test skips the scope panel and the "add condition" row, which share
			// the container.
			if (c instanceof ConditionPanel){
				if (!((ConditionPanel)c).validate()) return false;
			}
		}
		
		return true;
	}

	public DataSeries getDataSeries() {
		DataSeries dataSeries = new DataSeries();
		dataSeries.setName(_nameField.getValue());
		dataSeries.setColor(_colorPicker.getColor());
		dataSeries.setScope(_scopePanel.getScope());

		List<Component> items = _conditionContainer.getItems();
		List<Condition> conditions = new ArrayList<Condition>();
		for(Component c : items){
			if (c instanceof ConditionPanel){
				Condition condition = ((ConditionPanel)c).getCondition();
				// A row returns null when its property has no case in getCondition; such rows are
				// left out of the series.
				if (condition!=null) conditions.add(condition);
			}
		}

		dataSeries.setConditions(conditions);
		return dataSeries;
	}

	/**
	 * Shows the label "For" followed by a non-editable combo of nine ticket scopes; the
	 * no-argument constructor preselects UNCLOSED.
	 */
	private static class ScopeConditionPanel extends HorizontalPanel {

		private SimpleComboBox2<DataSeries.Scope> _scopeCombo;

		public ScopeConditionPanel() {
			this(DataSeries.Scope.UNCLOSED);
		}
		
		public ScopeConditionPanel(DataSeries.Scope scope) {
			super();
			setSpacing(5);

			_scopeCombo = new SimpleComboBox2<DataSeries.Scope>();
			_scopeCombo.add(DataSeries.Scope.CREATED, AppGlobal.getAppConstants().createdTickets());
			_scopeCombo.add(DataSeries.Scope.OPEN, AppGlobal.getAppConstants().openTickets());
			_scopeCombo.add(DataSeries.Scope.ON_HOLD, AppGlobal.getAppConstants().onHoldTickets());
			_scopeCombo.add(DataSeries.Scope.RESOLVED, AppGlobal.getAppConstants().resolvedTickets());
			_scopeCombo.add(DataSeries.Scope.CLOSED, AppGlobal.getAppConstants().closedTickets());
			_scopeCombo.add(DataSeries.Scope.OVER_DUE, AppGlobal.getAppConstants().overDueTickets());
			_scopeCombo.add(DataSeries.Scope.ASSIGNED, AppGlobal.getAppConstants().assignedTickets());
			_scopeCombo.add(DataSeries.Scope.UNCLOSED, AppGlobal.getAppConstants().unclosedTickets());
			_scopeCombo.add(DataSeries.Scope.ALL, AppGlobal.getAppConstants().allTickets());
			_scopeCombo.setSimpleValue(scope);
			_scopeCombo.setEditable(false);

			add(new Text(AppGlobal.getAppConstants().txtFor()));
			add(_scopeCombo);
		}
		
		public void setScope(DataSeries.Scope scope){
			_scopeCombo.setSimpleValue(scope);
		}

		public DataSeries.Scope getScope() {
			return _scopeCombo.getSimpleValue();
		}
	}

	private static class ConditionPanel extends HorizontalPanel {
		/**
		 * The seven properties offered in the property combo; ASSIGNED_TO is handled by initData
		 * and getCondition but is not offered here.
		 */
		public final static Ticket.Property[] PROPERTIES = {
			Ticket.Property.REQUEST_TYPE,
			Ticket.Property.PRIORITY,
			Ticket.Property.CREATOR,
			Ticket.Property.CATEGORY,
			Ticket.Property.SUB_CATEGORY,
			Ticket.Property.ORGANIZATION,
			Ticket.Property.GROUP,
		};
		
		/**
		 * Maps each comparator to the label its combo shows; GT and LT show as plain symbols, and
		 * later puts for the same key replace earlier ones.
		 */
		private static final Map<Enum, String> comparatorI18n = new HashMap<Enum, String>();
		static {
			comparatorI18n.put(Condition.Comparator.IS, AppGlobal.getAppConstants().isText());
			comparatorI18n.put(Condition.Comparator.IS_NOT, AppGlobal.getAppConstants().isNotText());
			
			comparatorI18n.put(Condition.Comparator.IS, AppGlobal.getAppConstants().isText());
			comparatorI18n.put(Condition.Comparator.IS_NOT, AppGlobal.getAppConstants().isNotText());
			
			comparatorI18n.put(Condition.Comparator.IS, AppGlobal.getAppConstants().isText());
			comparatorI18n.put(Condition.Comparator.IS_NOT, AppGlobal.getAppConstants().isNotText());
			
			comparatorI18n.put(Condition.Comparator.GT, ">");
			comparatorI18n.put(Condition.Comparator.LT, "<");
		}

		private SimpleComboBox2<Ticket.Property> _propertiesCombo;
		private SimpleComboBox2<Condition.Comparator> _comparatorCombo;
		/**
		 * The concrete widget depends on the chosen property: initData and getCondition cast it to
		 * SimpleComboBox2 for PRIORITY and ORGANIZATION and to BeanModelComboBox for the others.
		 * It stays null until a property is selected.
		 */
		private TextField _valueCombo;

		public ConditionPanel(Condition condition) {
			super();
			setSpacing(5);

			// The condition is passed on so the organization combo can preselect its saved id once
			// its options load.
			initUI(condition);
			if (condition!=null) initData(condition);
		}

		private void initUI(final Condition condition) {
			// Row items start as property combo then delete button; the comparator and value
			// widgets are inserted between them on each Select.
			_propertiesCombo = ConditionComboBoxFactory.createPropertyComboBox(PROPERTIES);
			_propertiesCombo.setAllowBlank(false);
			_propertiesCombo.setEmptyText(AppGlobal.getAppConstants().selectOneCondition());
			_propertiesCombo.setEditable(false);
			add(_propertiesCombo);

			Image deleteButton = new Image("img/delete.gif");
			deleteButton.addStyleName("img-hover");
			deleteButton.addClickHandler(new ClickHandler() {
				public void onClick(ClickEvent clickEvent) {
					LayoutContainer parent = (LayoutContainer) getParent();
					removeFromParent();
					parent.layout();
				}
			});
			add(deleteButton);


			// On each selection the previous comparator and value widgets are removed and a new
			// pair is built for the chosen property. Starting from [property, delete], the
			// comparator goes to index 1 and the value to index 2, giving [property, comparator,
			// value, delete].
			_propertiesCombo.addListener(Events.Select, new Listener<FieldEvent>() {
				@Override
				public void handleEvent(FieldEvent be) {

					if (_valueCombo!=null) _valueCombo.removeFromParent();
					if (_comparatorCombo!=null) _comparatorCombo.removeFromParent();

					Ticket.Property selected = _propertiesCombo.getValue().getValue();
					switch (selected){
						case PRIORITY:{
							// PRIORITY is the only property that offers GT and LT.
							_comparatorCombo = createComparatorCombo(Condition.Comparator.IS, Condition.Comparator.IS_NOT, Condition.Comparator.GT, Condition.Comparator.LT);
							_valueCombo = ConditionComboBoxFactory.createPriorityComboBox();
							break;
						}
						case CATEGORY:
						case SUB_CATEGORY:{
							_comparatorCombo = createComparatorCombo(Condition.Comparator.IS, Condition.Comparator.IS_NOT);
							// Category lists get a wider dropdown, pages of 20 and a query only
							// after two typed characters.
							_valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(selected);
							((ComboBox) _valueCombo).setMinListWidth(350);
							((ComboBox) _valueCombo).setPageSize(20);
							((ComboBox) _valueCombo).setMinChars(2);
							break;
						}
						case REQUEST_TYPE:{
							_comparatorCombo = createComparatorCombo(Condition.Comparator.IS, Condition.Comparator.IS_NOT);
							_valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(selected);
							((ComboBox) _valueCombo).setPageSize(20);
							((ComboBox) _valueCombo).setMinChars(2);
							break;
						}
						case ORGANIZATION:{
							_comparatorCombo = createComparatorCombo(Condition.Comparator.IS, Condition.Comparator.IS_NOT);
							// The condition is passed so the saved organization id can be selected
							// after the asynchronous load.
							_valueCombo = createOrganizationValueCombo(condition);
							break;
						}
						// Covers CREATOR and GROUP among the offered properties.
						default:{
							_comparatorCombo = createComparatorCombo(Condition.Comparator.IS, Condition.Comparator.IS_NOT);
							_valueCombo = ConditionComboBoxFactory.createConditionValueComboBox(selected);
							((ComboBox) _valueCombo).setPageSize(20);
							((ComboBox) _valueCombo).setMinChars(2);
							break;
						}
					}
					// Makes the value required, so a row with a property but no value fails
					// validate.
					_valueCombo.setAllowBlank(false);
					insert(_comparatorCombo, indexOf(_propertiesCombo) + 1);
					insert(_valueCombo, indexOf(_comparatorCombo) + 1);
					layout();
				}
			});
		}
		
		/**
		 * Firing Select runs the listener above synchronously, which creates _comparatorCombo and
		 * _valueCombo; without it both would still be null when set below.
		 */
		private void initData(Condition condition){
			_propertiesCombo.setSimpleValue(condition.getProperty());
			_propertiesCombo.fireEvent(Events.Select);
			Condition.Comparator comparator = condition.getComparator();
			// Overrides the IS default that createComparatorCombo preselected.
			_comparatorCombo.setSimpleValue(comparator);
			
			Ticket.Property property = condition.getProperty();
			// ORGANIZATION has no case here because its value is selected inside
			// createOrganizationValueCombo once the options arrive.
			switch (property){
				case PRIORITY:{
					// Priority values are stored as Short, matching the values of the priority
					// combo.
					Short p = (Short) condition.getValue();
					((SimpleComboBox2)_valueCombo).setSimpleValue(p);
					break;
				}
				case CATEGORY:{
					TicketCategory category = (TicketCategory)condition.getValue();
					ModelCategory categoryModel = new ModelCategory();
					categoryModel.setTicketCategory(category);
					((BeanModelComboBox)_valueCombo).setBeanValue(categoryModel);					
					break;
				}
				case SUB_CATEGORY:{
					TicketSubCategory subCategory = (TicketSubCategory)condition.getValue();
					ModelCategory subCategoryModel = new ModelCategory();
					// A sub-category is wrapped in the same ModelCategory type as a category,
					// through setTicketCategory.
					subCategoryModel.setTicketCategory(subCategory);
					((BeanModelComboBox)_valueCombo).setBeanValue(subCategoryModel);
					break;
				}
				case REQUEST_TYPE:{
					TicketType type = (TicketType)condition.getValue();
					ModelTicketType typeModel = new ModelTicketType();
					typeModel.setTicketType(type);
					((BeanModelComboBox)_valueCombo).setBeanValue(typeModel);
					break;
				}
				case ASSIGNED_TO:
				case CREATOR:{
					User user = (User)condition.getValue();
					ModelUser modelUser = new ModelUser();
					modelUser.setUser(user);
					((BeanModelComboBox)_valueCombo).setBeanValue(modelUser);
					break;
				}
				case GROUP:{
					Group group = (Group)condition.getValue();
					ModelGroup groupModel = new ModelGroup();
					groupModel.setGroup(group);
					((BeanModelComboBox)_valueCombo).setBeanValue(groupModel);
					break;
				}
			}
		}

		/**
		 * Labels come from comparatorI18n and the first argument is preselected, so at least one
		 * comparator must be passed; the combo is not editable, so the user can only pick from the
		 * list.
		 */
		private SimpleComboBox2<Condition.Comparator> createComparatorCombo(Condition.Comparator... comparators){
			SimpleComboBox2<Condition.Comparator> combo = new SimpleComboBox2<Condition.Comparator>();
			for(Condition.Comparator c : comparators){
				combo.add(c, comparatorI18n.get(c));
			}
			combo.setSimpleValue(comparators[0]);
			combo.setEditable(false);
			return combo;
		}
		
		public boolean validate(){
			// The && short-circuits: a row with no property fails on the property combo before the
			// value combo, which does not exist yet, is touched. The comparator is not checked
			// since it always starts with a preselected value.
			return _propertiesCombo.validate() && _valueCombo.validate();
		}

		public Condition getCondition() {
			Ticket.Property property = _propertiesCombo.getSimpleValue();

			Condition c;

			// Chooses the condition subclass by property: PRIORITY and ORGANIZATION both use
			// NumberCondition, and CATEGORY and SUB_CATEGORY both use CategoryCondition.
			switch (property) {
				case REQUEST_TYPE:{
					c = new TicketTypeCondition();
					ModelTicketType bean = (ModelTicketType) ((BeanModelComboBox) _valueCombo).getBeanValue();
					c.setValue(bean.getTicketType());
					break;
				}
				case PRIORITY:{
					c = new Condition.NumberCondition();
					c.setValue(((SimpleComboBox2)_valueCombo).getSimpleValue());
					break;
				}
				case CREATOR:
				case ASSIGNED_TO:{
					c = new UserCondition();
					ModelUser user = (ModelUser)((BeanModelComboBox)_valueCombo).getBeanValue();
					c.setValue(user.getUser());
					break;
				}
				case CATEGORY:{
					c = new CategoryCondition();
					ModelCategory category = (ModelCategory)((BeanModelComboBox)_valueCombo).getBeanValue();
					c.setValue(category.getTicketCategory());
					break;
				}
				case SUB_CATEGORY:{
					c = new CategoryCondition();
					Object subCategoryBean = ((BeanModelComboBox)_valueCombo).getBeanValue();
					// The selected sub-category bean can be a ModelCategorySet, whose set's
					// sub-category is used, or a plain ModelCategory.
					if (subCategoryBean instanceof ModelCategorySet) {
						ModelCategorySet categorySet = (ModelCategorySet) subCategoryBean;
						c.setValue(categorySet.getTicketCategorySet().getTicketSubCategory());
					} else {
						c.setValue(((ModelCategory) subCategoryBean).getTicketCategory());
					}
					break;
				}
				case GROUP:{
					c = new GroupCondition();
					ModelGroup group = (ModelGroup)((BeanModelComboBox)_valueCombo).getBeanValue();
					c.setValue(group.getGroup());
					break;
				}
				case ORGANIZATION:{
					c = new Condition.NumberCondition();
					// The selected Long is unboxed here and boxed again by setValue.
					long value = (Long) ((SimpleComboBox2) _valueCombo).getSimpleValue();
					c.setValue(value);
					break;
				}
				default:
					// Any other property yields null, which getDataSeries leaves out.
					return null;
			}

			// Property and comparator are set once here for every non-null result.
			c.setProperty(property);
			c.setComparator(_comparatorCombo.getSimpleValue());
			return c;
		}

		/**
		 * Returns an empty combo at once; its store is filled later when getOrganizations answers,
		 * each option labelled with the organization name and valued by its id as a Long.
		 */
		private SimpleComboBox2<Long> createOrganizationValueCombo(final Condition condition){
			final SimpleComboBox2<Long> combo = new SimpleComboBox2<Long>();
			ListStore<SimpleComboStore<Long>> store = new ListStore<SimpleComboStore<Long>>();
			combo.setStore(store);

			ServiceProvider.getInstance().getMainService().getOrganizations(
					new LogoutCallback<ArrayList<ModelOrganization>>() {

						@Override
						public void onFailure(Throwable throwable) {
							// Failures are passed to the application's shared request error
							// handler and the combo stays empty.
							AppGlobal.handleRequestException(throwable);
						}

						@Override
						public void doSuccess(ArrayList<ModelOrganization> organizations) {
							if (organizations != null) {
								for (ModelOrganization organization : organizations) {
									combo.getStore().add(
											new SimpleComboStore<Long>(organization.getName(),
													Long.valueOf(organization.getOrganization().getId())));
								}
								// the saved selection can only be applied once the options have loaded
								if (condition!=null && condition.getProperty() == Ticket.Property.ORGANIZATION){
									// The saved value is cast to Long so it matches the Long
									// values just added to the store.
									Long oid = (Long)condition.getValue();
									combo.setSimpleValue(oid);
								}
							} else {
								// A null list leaves the combo with no options and only shows this
								// alert.
								AppGlobal.alert("Failed to get groups or no groups");
							}
						}
					});
			
			return combo;
		}
	}
}
