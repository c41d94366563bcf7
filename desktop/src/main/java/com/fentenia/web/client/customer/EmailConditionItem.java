/*
 * Edits one email rule condition as a row: a combo choosing which ticket property to test (From,
 * To, Subject or Content), a condition tail holding a comparator and a value, and a delete button
 * that removes the row from its parent. Selecting a property discards the current tail and builds
 * a new one, a mailbox picker for To and a text field otherwise, placed between the combo and the
 * button. A row built from an existing TicketRuleCondition preselects its property and fills the
 * tail, and getTicketRuleCondition reads the widgets back into a new condition object.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.IconButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.button.IconButton;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Condition;
import com.fentenia.data.MailBox;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketRuleCondition;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.BeanModelComboBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class EmailConditionItem extends HorizontalPanel {
	private SimpleComboBox2<Ticket.Property> _propertiesCombo;
	private TicketRuleCondition _ticketRuleCondition;
	/**
	 * The current tail, null until a property is chosen and replaced on every rebuild.
	 */
	private ConditionTail _conditionTail;

	public EmailConditionItem() {
		this(null);
	}

	/**
	 * A null condition leaves the property unselected and builds no tail.
	 */
	public EmailConditionItem(TicketRuleCondition ticketRuleCondition) {
		_ticketRuleCondition = ticketRuleCondition;
		setSpacing(1);

		_propertiesCombo = new SimpleComboBox2<Ticket.Property>();
		_propertiesCombo.add(Ticket.Property.FROM, "From");
		_propertiesCombo.add(Ticket.Property.TO, "To");
		_propertiesCombo.add(Ticket.Property.SUBJECT, "Subject");
		_propertiesCombo.add(Ticket.Property.DESCRIPTION, "Content");
		// Selection is limited to the four listed properties, so the combo's value is either null
		// or one of them.
		_propertiesCombo.setForceSelection(true);
		_propertiesCombo.setEditable(false);
		_propertiesCombo.addListener(Events.Select, new Listener<FieldEvent>() {
			public void handleEvent(FieldEvent fieldEvent) {
				rebuildConditionTail();
			}
		});
		add(_propertiesCombo);
		_propertiesCombo.setWidth(120);

		IconButton icoBtn = new IconButton("icon-btn-delete", new SelectionListener<IconButtonEvent>() {
			public void componentSelected(IconButtonEvent iconButtonEvent) {
				EmailConditionItem.this.removeFromParent();
			}
		});
		TableData tdIco = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		tdIco.setWidth("24px");
		add(icoBtn, tdIco);

		initData();
	}

	/**
	 * Does nothing while no property is selected. Otherwise the old tail is removed before the new
	 * one is made, so the row holds one tail at a time.
	 */
	public void rebuildConditionTail() {
		SimpleComboStore<Ticket.Property> selected = _propertiesCombo.getValue();
		if (selected == null) {
			return;
		}
		Ticket.Property property = selected.getValue();

		if (property == null) {
			return;
		}
		if (_conditionTail != null) {
			remove(_conditionTail);
		}

		// "To" picks a known mailbox; other properties take free text
		switch (property) {
			case TO:
				_conditionTail = new ComboBoxConditionTail(_propertiesCombo);
				break;
			default:
				_conditionTail = new TextConditionTail(_propertiesCombo);
				break;
		}

		// Index 1 puts the tail after the property combo at index 0 and before the delete button;
		// layout() makes the new tail appear.
		insert(_conditionTail, 1);
		layout();
	}

	private void initData() {
		if (_ticketRuleCondition == null) {
			return;
		}

		// Scans the combo store for the entry whose property matches the saved one and selects it;
		// the tail is then built for that property before the saved comparator and value are
		// written into it.
		Ticket.Property property = _ticketRuleCondition.getProperty();
		int count = _propertiesCombo.getStore().getCount();
		for (int i = 0; i < count; i++) {
			Ticket.Property itemProperty = _propertiesCombo.getStore().getAt(i).getValue();
			if (itemProperty == property) {
				_propertiesCombo.setValue(_propertiesCombo.getStore().getAt(i));
				break;
			}
		}

		rebuildConditionTail();
		_conditionTail.setData(_ticketRuleCondition);
	}

	/**
	 * Returns null when no property is selected; otherwise it builds a new condition from the
	 * selected property and the current tail's comparator and value.
	 */
	public TicketRuleCondition getTicketRuleCondition() {
		SimpleComboStore<Ticket.Property> sRule = _propertiesCombo.getValue();
		if (sRule == null) {
			return null;
		}
		TicketRuleCondition ticketRuleCondition = new TicketRuleCondition();
		Ticket.Property property = sRule.getValue();
		ticketRuleCondition.setProperty(property);
		ticketRuleCondition.setComparator(_conditionTail.getCondition());
		ticketRuleCondition.setValue(_conditionTail.getValue());
		return ticketRuleCondition;
	}

	public Ticket.Property getProperty() {
		return _propertiesCombo.getSimpleValue();
	}

	/**
	 * Delegates to the tail, so the test depends on its kind: a non-null text or a valid mailbox
	 * choice.
	 */
	public boolean validate() {
		return _conditionTail.validate();
	}

	/**
	 * Shared part of a tail: the comparator combo, whose choices depend on the property selected
	 * when the tail is built, plus abstract value handling for subclasses.
	 */
	private static abstract class ConditionTail extends HorizontalPanel {
		protected SimpleComboBox2<Ticket.Property> _propertiesCombo;
		protected SimpleComboBox2<Condition.Comparator> _conditionCombo;

		public ConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
			_propertiesCombo = propertiesCombo;

			setSpacing(1);
			_conditionCombo = new SimpleComboBox2<Condition.Comparator>();
			_conditionCombo.setWidth(230);
			// condition is the display key that each SimpleComboStore entry below is created with.
			_conditionCombo.setDisplayField("condition");
			_conditionCombo.setForceSelection(true);
			_conditionCombo.setEditable(false);
			_conditionCombo.setStore(new ListStore<SimpleComboStore<Condition.Comparator>>());
			_conditionCombo.getStore().add(getConditionStore(_propertiesCombo.getSimpleValue()));
			// The first comparator, IS for every property, starts selected.
			_conditionCombo.setValue(_conditionCombo.getStore().getAt(0));
			add(_conditionCombo);

			// Each comparator choice lets the subclass adjust its value widget.
			_conditionCombo.addListener(Events.Select, new Listener<FieldEvent>() {
				public void handleEvent(FieldEvent fieldEvent) {
					rebuildValueField();
				}
			});

		}

		protected abstract void rebuildValueField();

		private List<SimpleComboStore<Condition.Comparator>> getConditionStore1() {
			List<SimpleComboStore<Condition.Comparator>> sl = new ArrayList<SimpleComboStore<Condition.Comparator>>();

			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isText(), Condition.Comparator.IS, "condition"));
			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().isNotText(), Condition.Comparator.IS_NOT, "condition"));

			return sl;
		}

		private List<SimpleComboStore<Condition.Comparator>> getConditionStore2() {
			List<SimpleComboStore<Condition.Comparator>> sl = new ArrayList<SimpleComboStore<Condition.Comparator>>();
			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().contains(), Condition.Comparator.CONTAINS, "condition"));
			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().doesNotContains(), Condition.Comparator.DOES_NOT_CONTAINS, "condition"));
			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().beginsWith(), Condition.Comparator.STARTS_WITH, "condition"));
			sl.add(new SimpleComboStore<Condition.Comparator>(AppGlobal.getAppConstants().endsWith(), Condition.Comparator.ENDS_WITH, "condition"));

			return sl;
		}

		/**
		 * To offers only IS and IS_NOT; every other property gets those two plus CONTAINS,
		 * DOES_NOT_CONTAINS, STARTS_WITH and ENDS_WITH, six in all. The property must be non-null
		 * because switching on a null enum throws NullPointerException, and rebuildConditionTail
		 * builds tails only after checking that.
		 */
		protected List<SimpleComboStore<Condition.Comparator>> getConditionStore(Ticket.Property property) {
			List<SimpleComboStore<Condition.Comparator>> list = new ArrayList<SimpleComboStore<Condition.Comparator>>();
			switch (property) {
				case TO:
					list.addAll(getConditionStore1());
					break;
				default:
					list.addAll(getConditionStore1());
					list.addAll(getConditionStore2());
					break;
			}
			return list;
		}

		public Condition.Comparator getCondition() {
			return _conditionCombo.getSimpleValue();
		}

		abstract void setData(TicketRuleCondition ticketRuleCondition);

		abstract Serializable getValue();

		abstract boolean validate();

	}

	/**
	 * Tail for free-text properties; a comparator change leaves its value field as it is.
	 */
	private static class TextConditionTail extends ConditionTail {
		private TextField<String> _valueField;

		public TextConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
			super(propertiesCombo);
			_valueField = new TextField<String>();
			_valueField.setWidth(280);
			add(_valueField);
		}

		@Override
		protected void rebuildValueField() {
		}

		public void setData(TicketRuleCondition condition) {
			_conditionCombo.setSimpleValue(condition.getComparator());
			// Writes the stored value's toString into the text field.
			_valueField.setValue(condition.getValue().toString());
		}

		public Serializable getValue() {
			return _valueField.getValue();
		}

		/**
		 * Valid when the field's value is not null.
		 */
		boolean validate() {
			return _valueField.getValue() != null;
		}
	}

	/**
	 * Tail for the To property, which picks a known mailbox from a server-paged list.
	 */
	private static class ComboBoxConditionTail extends ConditionTail {
		private BeanModelComboBox<MailBox> _valueCombo;

		public ComboBoxConditionTail(SimpleComboBox2<Ticket.Property> propertiesCombo) {
			super(propertiesCombo);
			_valueCombo = new BeanModelComboBox<MailBox>();

			// The proxy forwards each load config, carrying paging and the typed query, to the
			// email service, with the loader's callback wrapped by AppGlobal.
			RpcProxy proxy = new RpcProxy() {
				protected void load(Object o, AsyncCallback asyncCallback) {
					BasePagingLoadConfig config = (BasePagingLoadConfig) o;
					ServiceProvider.getInstance().getEmailService().getEmails(config, AppGlobal.getAsyncCallback(asyncCallback));
				}
			};
			BasePagingLoader loader = new BasePagingLoader(proxy, (DataReader) new BeanModelReader());
			ListStore store = new ListStore<BeanModel>(loader);
			_valueCombo.setStore(store);
			_valueCombo.setDisplayField("email");
			_valueCombo.setWidth(280);
			// Ten mailboxes per page, a query after one typed character, and a value that must be
			// a chosen list entry and not blank.
			_valueCombo.setPageSize(10);
			_valueCombo.setAllowBlank(false);
			_valueCombo.setForceSelection(true);
			_valueCombo.setMinChars(1);
			_valueCombo.setMinListWidth(350);
			add(_valueCombo);
		}

		@Override
		protected void rebuildValueField() {
			// Hides the mailbox picker for the comparators CHANGED and NOT_CHANGED and shows it
			// for any other.
			Condition.Comparator comparator = _conditionCombo.getSimpleValue();
			if (comparator == Condition.Comparator.CHANGED
					|| comparator == Condition.Comparator.NOT_CHANGED) {
				_valueCombo.setVisible(false);
			} else {
				_valueCombo.setVisible(true);
			}
		}

		public void setData(TicketRuleCondition condition) {
			_conditionCombo.setSimpleValue(condition.getComparator());
			// The stored value is the email string; wrapping it in a new MailBox lets the combo
			// show it without loading the list.
			String value = (String) condition.getValue();
			MailBox mail = new MailBox();
			mail.setEmail(value);
			_valueCombo.setBeanValue(mail);
		}

		public Serializable getValue() {
			// Returns the email string of the chosen mailbox, the same form that setData reads.
			return _valueCombo.getBeanValue().getEmail();
		}

		boolean validate() {
			return _valueCombo.validate();
		}
	}
}
