/*
 * Builds a ticket search form and turns whichever fields are filled in into a
 * TicketSearchCondition. The constructor adds the fields. The creator, group and assignee combos
 * are added only for some users or permissions, so those fields can stay null, and
 * getSearchCondition checks for that. Pressing Enter in the keyword field or clicking the search
 * button passes getSearchCondition's result to doSubmit. The add-view button instead opens a
 * dialog that saves the condition as a ticket view. Status options arrive asynchronously from the
 * ticket service, type options come from the initial data, and sub-category options are paged in
 * for the selected category, reloading whenever a category is picked.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.CategoryCondition;
import com.fentenia.data.Condition;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategorySet;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelGroup;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract search form; doSubmit receives the condition built here, and subclasses decide what a
 * search does with it.
 */
public abstract class TicketSearchPanel extends TicketSearchBase {
	private TextField<String> _subjectField;
	private BeanModelComboBox<BeanModelTag> _creatorCombo;
	private BeanModelComboBox<BeanModelTag> _groupCombo;
	private BeanModelComboBox<BeanModelTag> _assignToCombo;
	private BeanModelComboBox<BeanModelTag> _categoryCombo;
	private ComboBox<BeanModel> _subCategoryCombo;
	private SimpleComboBox2<TicketStatus> _statusCombo;
	private SimpleComboBox2<Short> _priorityCombo;
	private SimpleComboBox2<TicketType> _typeCombo;	
	private DateField  _startDateField;
	private DateField _endDateField;
	private NumberField _minSizeField;
	/**
	 * Default width of each form field; the type and sub-category combos are widened by 54 to 210.
	 */
	private static final int fieldWidth = 156;
	
	/**
	 * Same as passing false, so the creator combo is never added and getSearchCondition never
	 * emits a creator condition.
	 */
	public TicketSearchPanel(){
		this(false);
	}
	
	/**
	 * When enableSelectCreator is true, the creator combo is added only if the user's permissions
	 * allow it, as checked below.
	 */
	public TicketSearchPanel(boolean enableSelectCreator) {
		setStyleName("search-panel");
		setHeadingHtml(AppGlobal.getAppConstants().txtSearch());
		setIconStyle("icon-btn-search");
		FormLayout layout = new FormLayout();
		layout.setLabelAlign(FormPanel.LabelAlign.TOP);
		layout.setDefaultWidth(fieldWidth);
		setLayout(layout);
		
		setScrollMode(Style.Scroll.AUTO);
		
		setBorders(false);
		setBodyBorder(false);
		
		_subjectField = new TextField<String>();
		_subjectField.setFieldLabel(AppGlobal.getAppConstants().keywordInContent());
		_subjectField.addKeyListener(new KeyListener(){
			@Override
			public void componentKeyPress(ComponentEvent event) {
				// Key code 13 is Enter. If no field is filled, getSearchCondition returns null and
				// that null goes to doSubmit unchanged.
				if(event.getKeyCode()==13){
					TicketSearchCondition condition = getSearchCondition();
					doSubmit(condition);
				} 
			}
		});
		
		add(_subjectField);
		
		if(enableSelectCreator){
			PrefGlobal.PrefClientPermission prefPermission = AppGlobal.getPrefCustomer().getPrefPermission().getPrefClientPermission();		
			// If the client permission object is null, only the role check on the next step can
			// enable the creator combo.
			boolean b = prefPermission!=null && prefPermission.canViewAllTickets();
			
			// Any role other than end user may pick a creator even without the view-all-tickets
			// permission.
			b = b || AppGlobal.getCurrentUser().getRole()!=User.ROLE_ENDUSER;
			if(b){
				_creatorCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.CREATOR);
				_creatorCombo.setFieldLabel(AppGlobal.getAppConstants().labelCreator());
				_creatorCombo.setForceSelection(true);				
				add(_creatorCombo);
			}
		}
		
		_statusCombo = new SimpleComboBox2<TicketStatus>();
		_statusCombo.setFieldLabel(AppGlobal.getAppConstants().labelStatus());
		_statusCombo.setDisplayField(STATUS_DISPLAY_FIELD);
		_statusCombo.setForceSelection(true);
		ListStore<SimpleComboStore<TicketStatus>> statusStore = new ListStore<SimpleComboStore<TicketStatus>>();
		_statusCombo.setStore(statusStore);
		add(_statusCombo);
		// Must follow setStore, because loadStatuses clears and fills this store; the reply is
		// asynchronous, so the list starts out empty.
		loadStatuses();
		
		_priorityCombo = new SimpleComboBox2<Short>();
		_priorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelPriority());
		_priorityCombo.setName("priority");
		_priorityCombo.setDisplayField("priority");
		_priorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelPriority());
		_priorityCombo.setForceSelection(true);
	
		ListStore<SimpleComboStore<Short>> storeSimple = new ListStore<SimpleComboStore<Short>>();
		// Priorities 0 to 3; each entry shows the label from AppGlobal.getPriorityLabel and holds
		// the short value that becomes the PRIORITY condition.
		for(int i=0; i< 4; i++){			
			SimpleComboStore<Short> comboStore = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short)i),(short)i,"priority");
			storeSimple.add(comboStore);
		}
		_priorityCombo.setStore(storeSimple);
		add(_priorityCombo);

		_typeCombo = new SimpleComboBox2<TicketType>();
		_typeCombo.setFieldLabel(AppGlobal.getAppConstants().labelType());
		_typeCombo.setDisplayField(TYPE_DISPLAY_FIELD);
		_typeCombo.setWidth(fieldWidth+54);
		ListStore<SimpleComboStore<TicketType>> typeStore = new ListStore<SimpleComboStore<TicketType>>();
		_typeCombo.setStore(typeStore);
		// Called after setStore for the same reason as loadStatuses: it empties and refills the
		// combo's store.
		loadTypeCombo();
		add(_typeCombo);
			
		_categoryCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.CATEGORY);
		_categoryCombo.setFieldLabel(AppGlobal.getAppConstants().labelCategory());
		_categoryCombo.setItemSelector("div.search-item"); 
		_categoryCombo.setTemplate(getTemplate()); 
		add(_categoryCombo);
		
		_subCategoryCombo = new ComboBox<BeanModel>();
		_subCategoryCombo.setName("subcategory");
		_subCategoryCombo.setDisplayField("category");
		_subCategoryCombo.setFieldLabel(AppGlobal.getAppConstants().labelSubCategory());
		_subCategoryCombo.setTemplate(getTemplate());      
		_subCategoryCombo.setItemSelector("div.search-item"); 
		_subCategoryCombo.setWidth(fieldWidth+54);
		// Typing one character is enough to query sub-categories, and results come back ten per
		// page.
		_subCategoryCombo.setMinChars(1);
		_subCategoryCombo.setPageSize(COMBO_PAGE_LIMIT); 
		// Sub-categories are loaded for the currently selected category ("-1" when none is selected)
		RpcProxy subProxy = new RpcProxy() {
			@Override
			protected void load(Object loadConfig, final AsyncCallback cb) {
				BeanModel bm = _categoryCombo.getValue();				
				BasePagingLoadConfig config = (BasePagingLoadConfig)loadConfig;				
				// The loader may call with no config; a default of offset 0 and limit
				// COMBO_PAGE_LIMIT stands in, so the first page is requested.
				if(config==null){
					config = new BasePagingLoadConfig(0, COMBO_PAGE_LIMIT);
				}
				Map<String,Object> props = config.getProperties();
				if(props==null){
					props = new HashMap<String, Object>();
				}
				if(bm!=null){				
					ModelCategory md = (ModelCategory)bm.getBean();
					TicketCategory tc = (TicketCategory)md.getTicketCategory();
					// The category ID is sent as a string property, for example ID 7 becomes "7".
					props.put("categoryID", tc.getID()+"");
				}else{
					props.put("categoryID", "-1");
				}
				config.setProperties(props);
				// AppGlobal.getAsyncCallback wraps the loader's callback, so the service's result
				// feeds the BeanModelReader and then the store.
				ServiceProvider.getInstance().getTicketService().getSubCategories(config,false,AppGlobal.getAsyncCallback(cb));
			}
		};
		
		// On a category pick, the old options and value are cleared before reloading, so a
		// sub-category of the previous category cannot stay selected or end up in the search
		// condition.
		_categoryCombo.addListener(Events.Select, new Listener<FieldEvent>(){
			public void handleEvent(FieldEvent event) {
				_subCategoryCombo.getStore().removeAll();
				_subCategoryCombo.setValue(null);
				_subCategoryCombo.getStore().getLoader().load();
			}
		});
		
		// The loader's limit matches the combo's page size, so each request asks for exactly one
		// page of ten.
		BasePagingLoader subLoader = new BasePagingLoader(subProxy,new BeanModelReader());  
		subLoader.setLimit(COMBO_PAGE_LIMIT);
		ListStore<BeanModel> subStore = new ListStore<BeanModel>(subLoader);
		_subCategoryCombo.setStore(subStore);
		_subCategoryCombo.setForceSelection(true);
		add(_subCategoryCombo);
		
		// Both flags start false, so group and assignee combos are shown unless a technician's
		// view permission is ASSIGNED, which hides the group combo and leaves _groupCombo null.
		boolean noGroup = false;
		boolean noAssignTo = false;
		if(AppGlobal.isTechnician() && AppGlobal.getTechPermission()!=null){
			if(AppGlobal.getTechPermission().getPermissionView()!=null && AppGlobal.getTechPermission().getPermissionView().getView()==PrefTechnician.PrefPermission.View.ASSIGNED){
				noGroup = true;
			}else if(AppGlobal.getTechPermission().getPermissionView()!=null && AppGlobal.getTechPermission().getPermissionView().getView()==PrefTechnician.PrefPermission.View.ASSIGNED){
				noAssignTo = true;
			}
		}
		
		if(!noGroup){
			_groupCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.GROUP);
			_groupCombo.setFieldLabel(AppGlobal.getAppConstants().group());
			add(_groupCombo);
		}
		
		if(!noAssignTo){
			_assignToCombo = ConditionComboBoxFactory.createConditionValueComboBox(Ticket.Property.ASSIGNED_TO);
			_assignToCombo.setFieldLabel(AppGlobal.getAppConstants().labelAssignTo());
			add(_assignToCombo);
		}
		
		_startDateField = new DateField();
		_startDateField.setFieldLabel(AppGlobal.getAppConstants().labelStartDate());
		add(_startDateField);
		
		_endDateField = new DateField();
		_endDateField.setFieldLabel(AppGlobal.getAppConstants().labelEndDate());		
		add(_endDateField);
		
		_minSizeField = new NumberField();
		_minSizeField.setFieldLabel("Ticket Storage(MB) > ");
		// Values come back as Integer, and the minimum of 0 rejects negative sizes.
		_minSizeField.setPropertyEditorType(Integer.class);
		_minSizeField.setMinValue(0);
		add(_minSizeField);
		
		ButtonBar buttonBar = new ButtonBar();
		// End users get only the search button; other users also get a button that saves the
		// current filters as a ticket view, and nothing happens when no filter is set.
		if(!AppGlobal.getCurrentUser().isEndUser()){
			Button btnAddView = new Button(AppGlobal.getAppConstants().addTicketView(), new SelectionListener<ButtonEvent>(){
				@Override
				public void componentSelected(ButtonEvent buttonEvent) {	
					TicketSearchCondition condition = getSearchCondition();
					if(condition != null){
						addTicketView(condition);						
					}
				}
			});
			btnAddView.setIconStyle("icon-btn-add");
			buttonBar.add(btnAddView);		
		}
		
		Button btnSearch = new Button(AppGlobal.getAppConstants().txtSearch(), new SelectionListener<ButtonEvent>(){
			@Override
			public void componentSelected(ButtonEvent event) {
				TicketSearchCondition condition = getSearchCondition();
				doSubmit(condition);
			}
		});
		btnSearch.setIconStyle("icon-btn-search");
		
		setButtonAlign(Style.HorizontalAlignment.RIGHT);
		buttonBar.setAlignment(Style.HorizontalAlignment.RIGHT);
		buttonBar.add(btnSearch);
		
		setBottomComponent(buttonBar);
	}

	/**
	 * Delegates with customerID -1.
	 */
	public void loadTypeCombo() {
		loadTypeCombo(-1);
	}
	
	/**
	 * Clears the status options, then fetches all statuses. Default statuses with IDs 0 to 3 get
	 * localized names; others keep their stored name. A null list leaves the combo empty, and
	 * failures go to AppGlobal.handleRequestException.
	 */
	public void loadStatuses(){
		_statusCombo.getStore().removeAll();
		ServiceProvider.getInstance().getTicketService().getAllTicketStatuses(new LogoutCallback<ArrayList<TicketStatus>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<TicketStatus> ticketStatuses) {
				if (ticketStatuses != null) {
					for (TicketStatus ticketStatus : ticketStatuses) {
						String name = ticketStatus.getName();
						if (ticketStatus.isDefault()) {
							short typeId = ticketStatus.getID();
							switch (typeId) {
								case 0:
									name = AppGlobal.getAppConstants().statusOpen();
									break;
								case 1:
									name = AppGlobal.getAppConstants().statusOnhold();
									break;
								case 2:
									name = AppGlobal.getAppConstants().statusSolved();
									break;
								case 3:
									name = AppGlobal.getAppConstants().statusClosed();
									break;
							}
						}
						SimpleComboStore<TicketStatus> comboStore = new SimpleComboStore<TicketStatus>(name, ticketStatus, STATUS_DISPLAY_FIELD);
						_statusCombo.getStore().add(comboStore);
					}
				}
			}
		});
	}

	/**
	 * Fills the type combo synchronously from the initial data loaded at startup. Default types
	 * with IDs 0 to 3 get localized names, while custom types show their own name. If the list is
	 * null, the combo stays empty and an alert is shown.
	 */
	public void loadTypeCombo(long customerID){
		_typeCombo.getStore().removeAll();
		List<TicketType> ticketTypes = HelpDesk.getInitialData().ticketTypes;
		if(ticketTypes!=null){
			for(TicketType ticketType:ticketTypes){
				String name = ticketType.getName();
				if(ticketType.isDefault()){
					short typeId = (short)(int)ticketType.getID();
					switch(typeId){
						case 0:
							name = AppGlobal.getAppConstants().typeRequest();
							break;
						case 1:
							name = AppGlobal.getAppConstants().typeProblem();
							break;
						case 2:
							name = AppGlobal.getAppConstants().typeIncident();
							break;
						case 3:
							name = AppGlobal.getAppConstants().typeTask();
							break;
					}
				}

				SimpleComboStore<TicketType> comboStore = new SimpleComboStore<TicketType>(name, ticketType, TYPE_DISPLAY_FIELD);
				_typeCombo.getStore().add(comboStore);
			}
		}else{
			AppGlobal.alert(AppGlobal.getAppConstants().getTicketTypeFailed());
		}	
	}

	
	/**
	 * Holds the dialog opened most recently, so the panel's submitCallback can hide it; each call
	 * to addTicketView replaces it.
	 */
	private ConfirmDialog confirmDialogTicketView;
	/**
	 * Opens an 800 by 600 dialog that edits and saves the given condition as a ticket view; a null
	 * condition opens nothing.
	 */
	private void addTicketView(final TicketSearchCondition condition) {
		if(condition == null){
			return;
		}
		// The callback reads confirmDialogTicketView only when it runs, after the field is
		// assigned below. It refreshes the main panel's views menu and then hides the dialog.
		final AddTicketViewPanel p = new AddTicketViewPanel(null){
			@Override
			protected void submitCallback(TicketView view) {
				HelpDesk.getMainPanel().refreshTicketViewsMenu();
				confirmDialogTicketView.setVisible(false);
			}
		};
		p.setCondition(condition);
		// OK only starts the panel's submit, and the dialog closes only when submitCallback runs.
		confirmDialogTicketView = new ConfirmDialog(p,true){
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};
		confirmDialogTicketView.setHeadingHtml(AppGlobal.getAppConstants().addTicketView());
		confirmDialogTicketView.setLayout(new FitLayout());
		confirmDialogTicketView.setAutoSize(false);
		confirmDialogTicketView.setSize(800,600);
		confirmDialogTicketView.show();
	}
	
	
	/**
	 * Adds one Condition for each filled field and returns null if none is set. For example, the
	 * keyword "printer" plus a status whose ID is 0 gives two conditions: SUBJECT CONTAINS
	 * "printer" and STATUS IS 0.
	 */
	public TicketSearchCondition getSearchCondition() {
		List<Condition> conditions = new ArrayList<Condition>();

		String subject = _subjectField.getValue();
		// Whitespace-only input is ignored, but other input is stored untrimmed, so " vpn " keeps
		// its spaces.
		if(subject != null && subject.trim().length()>0){
			Condition.StringCondition condition = new Condition.StringCondition();
			condition.setComparator(Condition.Comparator.CONTAINS);
			condition.setProperty(Ticket.Property.SUBJECT);
			condition.setValue(subject);
			conditions.add(condition);
		}
		
		BeanModel bm = _categoryCombo.getValue();
		
		// A category with a sub-category produces a single SUB_CATEGORY condition carrying both as
		// a TicketCategorySet; a category alone produces a CATEGORY condition. A sub-category
		// without a category adds nothing.
		if(bm!=null){
			BeanModel sbm = _subCategoryCombo.getValue();
			if(sbm!=null){
				ModelCategory md = (ModelCategory)bm.getBean();		
				TicketRuleCondition condition = new TicketRuleCondition();
				condition.setProperty(Ticket.Property.SUB_CATEGORY);
				condition.setComparator(Condition.Comparator.IS);
				
				TicketCategorySet set = new TicketCategorySet();
				set.setTicketCategory((TicketCategory)md.getTicketCategory());
				md = (ModelCategory)sbm.getBean();
				set.setTicketSubCategory((TicketSubCategory)md.getTicketCategory());
				condition.setValue(set);
				conditions.add(condition);
			}else{
				ModelCategory md = (ModelCategory)bm.getBean();	
				CategoryCondition condition = new CategoryCondition();
				condition.setComparator(Condition.Comparator.IS);
				condition.setProperty(Ticket.Property.CATEGORY);
				condition.setValue(md.getTicketCategory());
				conditions.add(condition);
			}
		}
		

		
		// The group and assignee combos may never have been created, hence the null checks before
		// reading them.
		bm = _groupCombo==null?null:_groupCombo.getValue();
		if(bm != null){
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.GROUP);
			ModelGroup md = (ModelGroup)bm.getBean();
			condition.setValue(md.getGroup().getID());
			conditions.add(condition);
		}

		bm = _assignToCombo==null?null:_assignToCombo.getValue();
		if(bm !=null){
			ModelUser md = (ModelUser)bm.getBean();
			UserCondition condition = new UserCondition();
			condition.setProperty(Ticket.Property.ASSIGNED_TO);		
			condition.setValue(md.getUser());					
			condition.setComparator(Condition.Comparator.IS);			
			conditions.add(condition);
		}

		
		// Set only when the constructor added the creator combo.
		if(_creatorCombo!= null){
			bm = _creatorCombo.getValue();
			if(bm != null){
				ModelUser md = (ModelUser)bm.getBean();
				UserCondition condition = new UserCondition();
				condition.setProperty(Ticket.Property.CREATOR);
				condition.setComparator(Condition.Comparator.IS);
				condition.setValue(md.getUser());					
				conditions.add(condition);
			}
		}

		
		// Status, priority and type are matched with IS against the numeric ID or value held by
		// the selected combo entry.
		TicketStatus status = _statusCombo.getSimpleValue();
		if(status != null){
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.STATUS);
			condition.setValue(status.getID());
			conditions.add(condition);
		}
		
		Short priority = _priorityCombo.getSimpleValue();
		if(priority != null){
			Condition.NumberCondition condition = new Condition.NumberCondition();				
			condition.setProperty(Ticket.Property.PRIORITY);
			condition.setComparator(Condition.Comparator.IS);
			condition.setValue(priority);
			conditions.add(condition);
		}
	
		TicketType type = _typeCombo.getSimpleValue();
		if(type != null){
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setComparator(Condition.Comparator.IS);
			condition.setProperty(Ticket.Property.REQUEST_TYPE);			
			condition.setValue(type.getID());
			conditions.add(condition);
		}

		// Both date bounds are strict comparisons on CREATE_DATE in epoch milliseconds, so a
		// ticket created exactly at a chosen instant is excluded by either bound.
		Date startDate = _startDateField.getValue();
		if(startDate!=null){
			Condition.NumberCondition condition = new Condition.NumberCondition();				
			condition.setProperty(Ticket.Property.CREATE_DATE);
			condition.setComparator(Condition.Comparator.GT);		
			condition.setValue(startDate.getTime());
			conditions.add(condition);
		}

		Date endDate = _endDateField.getValue();
		if(endDate !=null){
			Condition.NumberCondition condition = new Condition.NumberCondition();				
			condition.setProperty(Ticket.Property.CREATE_DATE);
			condition.setComparator(Condition.Comparator.LT);		
			condition.setValue(endDate.getTime());
			conditions.add(condition);
		}
		
		// Matches tickets whose SIZE is greater than or equal to the entered integer.
		Number n = _minSizeField.getValue();
		if(n != null){
			Condition.NumberCondition condition = new Condition.NumberCondition();
			condition.setProperty(Ticket.Property.SIZE);
			condition.setComparator(Condition.Comparator.GE);
			condition.setValue(n.intValue());
			conditions.add(condition);
		}

		// Callers get null rather than an empty condition list; addTicketView checks for it, and
		// both search triggers pass it to doSubmit as is.
		if(conditions.size()==0){
			return null;
		}else{
			TicketSearchCondition condition = new TicketSearchCondition();
			condition.setConditions(conditions);
			return condition;
		}
	}

	/**
	 * Property keys used both to build SimpleComboStore entries and as the combos' display fields,
	 * so each pair must stay identical for labels to show.
	 */
	private static final String TYPE_DISPLAY_FIELD = "type";
	private static final String STATUS_DISPLAY_FIELD = "status";
	/**
	 * Page size for the sub-category combo and its loader.
	 */
	private static final int COMBO_PAGE_LIMIT = 10;

	/**
	 * Only fills the keyword field; it does not start a search.
	 */
	public void setSubjectKeyword(String key) {
		_subjectField.setValue(key);	
	}
}
