/*
 * Static builders for the combo boxes used to edit ticket rule conditions: one lists ticket
 * properties by localized label, one lists the four priority levels, and one loads values page by
 * page from the ticket service for a given property. getPropertyLabel supplies the labels shown in
 * the property list. The value combo's proxy adds the chosen property to every load request under
 * "rule", and the server uses it to choose the values to return.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox.TriggerAction;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Ticket.Property;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConditionComboBoxFactory
{
	/**
	 * Properties are listed in alphabetical order of their localized labels, not in the order of
	 * the arguments.
	 */
	public static SimpleComboBox2<Property> createPropertyComboBox(Property... properties)
	{
		SimpleComboBox2<Property> combo = new SimpleComboBox2<Property>();
		ListStore<SimpleComboStore<Property>> store = new ListStore<SimpleComboStore<Property>>();
		combo.setDisplayField("property");

		ArrayList<String> list = new ArrayList<String>();
		HashMap<String, Property> map = new HashMap<String, Property>();

		for (Property property : properties)
		{
			String prop = getPropertyLabel(property);
			list.add(prop);
			// The label is the key used to find the property again after sorting; if two
			// properties shared a label, both entries would carry the later one.
			map.put(prop, property);
		}

		Collections.sort(list);

		for (String prop : list)
		{
			Property property = map.get(prop);
			SimpleComboStore<Property> s = new SimpleComboStore<Property>(prop, property, "property");
			store.add(s);
		}

		combo.setStore(store);

		return combo;
	}

	public static String getPropertyLabel(Property property)
	{
		// A null property throws here, because a switch on an enum dereferences it. Properties
		// without a case fall back to the unknown label.
		switch (property)
		{
			case CATEGORY:
				return AppGlobal.getAppConstants().labelCategory();
			case ASSIGNED_TO:
				return AppGlobal.getAppConstants().tokenAssignee();
			case CC:
				return AppGlobal.getAppConstants().cc();
			case CREATOR:
				return AppGlobal.getAppConstants().labelCreator();
			case ORGANIZATION:
				return AppGlobal.getAppConstants().labelOrganization();
			case GROUP:
				return AppGlobal.getAppConstants().group();
			case DESCRIPTION:
				return AppGlobal.getAppConstants().labelDescription();
			case PRIORITY:
				return AppGlobal.getAppConstants().labelPriority();
			case STATUS:
				return AppGlobal.getAppConstants().labelStatus();
			case REQUEST_TYPE:
				return AppGlobal.getAppConstants().labelType();
			case SUB_CATEGORY:
				return AppGlobal.getAppConstants().subCategory();
			case SUBJECT:
				return AppGlobal.getAppConstants().labelSubject();
			case CREATE_DATE:
				return AppGlobal.getAppConstants().labelCreateDate();
			case COMMENT:
				return AppGlobal.getAppConstants().labelComment();
		}

		return AppGlobal.getAppConstants().unknown();
	}

	public static SimpleComboBox2<Short> createPriorityComboBox()
	{
		// Defaults to preselecting priority 0.
		return createPriorityComboBox((short) 0);
	}

	public static SimpleComboBox2<Short> createPriorityComboBox(short priority)
	{
		SimpleComboBox2<Short> combo = new SimpleComboBox2<Short>();
		combo.setDisplayField("priority");
		ListStore<SimpleComboStore<Short>> simpleStore = new ListStore<SimpleComboStore<Short>>();

		// Fixed levels 0 to 3, each shown with the label AppGlobal gives for it.
		simpleStore.add(new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 0), Short.valueOf((short) 0), "priority"));
		simpleStore.add(new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 1), Short.valueOf((short) 1), "priority"));
		simpleStore.add(new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 2), Short.valueOf((short) 2), "priority"));
		simpleStore.add(new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short) 3), Short.valueOf((short) 3), "priority"));

		combo.setStore(simpleStore);
		// A negative value leaves the combo with nothing selected, as with
		// createPriorityComboBox((short) -1).
		if (priority >= 0)
			combo.setSimpleValue((Short) priority);

		// Not editable and forced selection, so only the four listed values can be chosen.
		combo.setEditable(false);
		combo.setForceSelection(true);

		return combo;
	}

	public static BeanModelComboBox<BeanModelTag> createConditionValueComboBox(final Property property)
	{
		BeanModelComboBox<BeanModelTag> combo = new BeanModelComboBox<BeanModelTag>();
		String displayField = "value";

		// Picks the bean property shown for each kind of value; properties without a case, such as
		// CC or SUBJECT, keep "value".
		switch (property)
		{
			case CATEGORY:
				displayField = "category";
				break;
			case ASSIGNED_TO:
				displayField = "name";
				break;
			case CREATOR:
				displayField = "name";
				break;
			case GROUP:
				displayField = "groupName";
				break;
			case PRIORITY:
				displayField = "name";
				break;
			case STATUS:
				displayField = "status";
				break;
			case REQUEST_TYPE:
				displayField = "name";
				break;
			case SUB_CATEGORY:
				displayField = "category";
				break;
		}

		combo.setDisplayField(displayField);
		// Loads 10 values per page and starts querying after one typed character, and the trigger
		// reloads the full list.
		combo.setPageSize(10);
		combo.setMinChars(1);
		combo.setMinListWidth(200);
		combo.setTriggerAction(TriggerAction.ALL);

		RpcProxy proxy = new RpcProxy()
		{
			@Override
			protected void load(Object o, AsyncCallback asyncCallback)
			{
				// The combo supplies a paging config whose property map may be absent, so a map is
				// created before the rule is added.
				BasePagingLoadConfig config = (BasePagingLoadConfig) o;
				Map<String, Object> props = config.getProperties();

				if (props == null)
				{
					props = new HashMap<String, Object>();
				}

				// the server picks the value list by the rule's property
				props.put("rule", property);
				config.setProperties(props);

				ServiceProvider.getInstance().getTicketService().getRuleConditionValue(config, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};

		// The BeanModelReader turns the returned beans into BeanModels for the store.
		BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());

		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
		combo.setStore(store);

		return combo;
	}
}
