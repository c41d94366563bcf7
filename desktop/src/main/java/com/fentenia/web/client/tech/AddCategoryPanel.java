/*
 * Builds a two-field form (name and description) for creating or editing a ticket category or
 * sub-category, with the mode fixed at construction by an action code. The constructor picks the
 * name label from the mode and, in the two edit modes, prefills both fields from the passed
 * object. doAdd is the entry point: it checks that the name is not blank, builds a fresh
 * TicketCategory or TicketSubCategory from the fields, copies the needed ID from the passed
 * object, and sends it through the ticket service. Each server reply that returns a non-null
 * object calls addCategoryCallback, an empty public hook that subclasses can override.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCategoryBase;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class AddCategoryPanel extends FormPanel {
	private TextField<String> _categoryField;
	private TextArea _descriptionArea;
	/**
	 * Object being edited, or, in the add-sub-category mode, the parent category whose ID becomes
	 * the new sub-category's category ID; null with the no-argument constructor.
	 */
	private TicketCategoryBase _category;
	public static final int ACT_ADD_CATEGORY = 0;
	public static final int ACT_ADD_SUB_CATEGORY = 1;
	public static final int ACT_EDIT_CATEGORY = 2;
	public static final int ACT_EDIT_SUB_CATEGORY = 3;
	/**
	 * Holds one of the ACT_ constants; the -1 set by the no-argument constructor matches no case,
	 * so initData prefills nothing and doAdd does nothing.
	 */
	private int _act = -1;

	public AddCategoryPanel() {
		this(null, -1);
	}

	public AddCategoryPanel(TicketCategoryBase category, int act) {
		setHeaderVisible(false);
		setBodyBorder(false);
		setFieldWidth(200);
		_category = category;
		_act = act;
		setStyleName("category-panel");

		_categoryField = new TextField<String>();
		_descriptionArea = new TextArea();
		_descriptionArea.setHeight(80);
		// Only the two category modes get the category label; every other value, including -1,
		// gets the sub-category label.
		if (act == ACT_ADD_CATEGORY || act == ACT_EDIT_CATEGORY)
			_categoryField.setFieldLabel(AppGlobal.getAppConstants().labelCategory());
		else
			_categoryField.setFieldLabel(AppGlobal.getAppConstants().labelSubCategory());

		_descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
		add(_categoryField);
		add(_descriptionArea);
		// Runs after both fields exist, since initData writes into them.
		initData();
	}

	private void initData() {
		switch (_act) {
		case ACT_EDIT_CATEGORY:
		case ACT_EDIT_SUB_CATEGORY:
			// The edit modes read the passed object here, so they need a non-null category.
			_categoryField.setValue(_category.getCategory());
			_descriptionArea.setValue(_category.getDescription());
			break;
		}
	}

	private boolean checkFields() {
		String category = _categoryField.getValue();
		// Whitespace-only names count as empty: "  " trims to length 0 and triggers the alert.
		if (category == null || category.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().categoryRequired());
			return false;
		}
		return true;
	}

	private TicketCategory getCategory() {
		TicketCategory category = new TicketCategory();
		if (!checkFields()) {
			return null;
		}

		category.setCategory(_categoryField.getValue());
		category.setDescription(_descriptionArea.getValue());

		return category;
	}

	private TicketSubCategory getSubCategory() {
		if (!checkFields()) {
			return null;
		}
		TicketSubCategory c = new TicketSubCategory();
		c.setCategory(_categoryField.getValue());
		c.setDescription(_descriptionArea.getValue());		
		return c;
	}

	public void doAdd() {
		switch (_act) {
		case ACT_ADD_CATEGORY:
		case ACT_EDIT_CATEGORY:
			TicketCategory category = getCategory();
			if (category == null)
				break;
			// ACT_ADD_CATEGORY and ACT_EDIT_CATEGORY both land here; whether an existing object
			// was passed decides between add and update, not the act code.
			if (_category == null)
				addCategory(category);
			else {
				category.setID(_category.getID());
				updateCategory(category);
			}
			break;
		case ACT_ADD_SUB_CATEGORY:
			TicketSubCategory sub = getSubCategory();
			if (sub != null) {
				// In this mode _category is the parent, so its ID links the new sub-category to it
				// rather than identifying the sub-category itself.
				sub.setCategoryID(_category.getID());
				addSubCategory(sub);
			}
			break;
		case ACT_EDIT_SUB_CATEGORY:
			sub = getSubCategory();
			if (sub != null) {
				// Here _category is the sub-category being edited, so its ID marks which record to
				// update.
				sub.setID(_category.getID());
				updateSubCategory(sub);
			}
			break;
		}
	}

	private void addCategory(TicketCategory category) {
		// Repeats the blank-name check so that a direct call with an empty name sends no request.
		if (category == null || category.getCategory() == null
				|| category.getCategory().trim().length() == 0)
			return;
		ServiceProvider.getInstance().getTicketService()
				.addCategory(category, new LogoutCallback<TicketCategory>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void doSuccess(TicketCategory category) {
						// A null result from the server is shown as an alert; the hook runs only
						// for a non-null result.
						if (category == null)
							AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						else {
							addCategoryCallback();
						}
					}
				});
	}

	private void updateCategory(TicketCategory category) {
		if (category == null || category.getCategory() == null
				|| category.getCategory().trim().length() == 0)
			return;
		ServiceProvider.getInstance().getTicketService()
				.editCategory(category, new LogoutCallback<TicketCategory>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void doSuccess(TicketCategory category) {
						if (category == null)
							AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						else {
							addCategoryCallback();
						}
					}
				});
	}

	private void addSubCategory(TicketSubCategory category) {
		ServiceProvider.getInstance().getTicketService()
				.addSubCategory(category, new LogoutCallback<TicketSubCategory>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void doSuccess(TicketSubCategory category) {
						if (category == null)
							AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						else {
							addCategoryCallback();
						}
					}
				});
	}

	private void updateSubCategory(TicketSubCategory category) {
		ServiceProvider.getInstance().getTicketService()
				.editSubCategory(category, new LogoutCallback<TicketSubCategory>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void doSuccess(TicketSubCategory category) {
						if (category == null)
							AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
						else {
							addCategoryCallback();
						}
					}
				});
	}

	/**
	 * Called after each successful add or update; the body is empty, so the panel does nothing
	 * further unless a subclass overrides it.
	 */
	public void addCategoryCallback() {

	}
}
