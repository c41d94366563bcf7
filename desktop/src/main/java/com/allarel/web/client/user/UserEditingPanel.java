/*
 * Builds the form used to add or modify a user. The constructor creates the fields, lays them out,
 * then fills them from an existing user, and getUser reads them back into a new User. The customer
 * combo is filled asynchronously from the main service, so its selection can arrive after the
 * other fields are set. Root users get the customer and role controls hidden.
 */
package com.allarel.web.client.user;

import com.common.client.data.Customer;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.user.User;
import com.allarel.web.client.CustomerModel;
import com.allarel.web.client.CustomersComboBox;
import com.allarel.web.client.ServiceProvider;
import com.extjs.gxt.ui.client.widget.form.AdapterField;

public class UserEditingPanel extends BaseUserEditingPanel {
    private CustomersComboBox _customersCombo;
    private AdapterField _adapterRoleField = null;
    
    /**
     * Order matters: init creates the combo that buildUI adds, and setUser needs the role help
     * field that buildUI creates.
     */
    public UserEditingPanel(boolean isAddUser, User oldUser) {
        _isAddUser = isAddUser;
        setHeaderVisible(false);
        init();
        buildUI();
        layout();
        setUser(oldUser);
    }

    public UserEditingPanel(User oldUser) {
        this(false, oldUser);
    }  

    private void buildUI() {
        add(_customersCombo);
        _adapterRoleField = UIUtils.createHelpField(_roleField, "doc/help/admin/user_role.html");
        add(_adapterRoleField);
        add(_usernameField);
        add(_passwordField);

        add(_mailField);
        add(_displayNameField);
        add(_phoneField);
    }

    private void setUser(User user) {
        if (user != null) {            
            _oldUser = user;           
            // The combo forces a selection from its store, so the fetched customer's model is
            // added to the store before it is set as the value.
            ServiceProvider.getInstance().getMainService().getCustomer(_oldUser.getCustomerID(), new LogoutCallback<Customer>() {
                public void doSuccess(Customer customer) {
                    CustomerModel currentModel = new CustomerModel(customer);
                    _customersCombo.getStore().add(currentModel);
                    _customersCombo.setValue(currentModel);
                }
            });
            String name = user.getName();      
            _usernameField.setValue(name);
            // A fixed mask is shown instead of any password taken from the user.
            _passwordField.setValue("*********");
            _adapterRoleField.setVisible(true);
            _customersCombo.setVisible(true);
            
            // Root accounts get no customer or role choice, so those controls are hidden here
            // after the lines above made them visible.
            if (user.getRole() == User.ROLE_ROOT) {
               _customersCombo.setVisible(false);
               _customerRadio.setVisible(false);
                _adapterRoleField.setVisible(false);
            }
            
            // Any other role leaves the role radios as they were.
            switch (user.getRole()) {
                case User.ROLE_ADMIN:
                    _adminRadio.setValue(true);
                    break;
                case User.ROLE_TECHNICIAN:
                    _technicianRadio.setValue(true);
                    break;

                case User.ROLE_ENDUSER:
                    _endUserRole.setValue(true);
                    break;
            }
            _mailField.setValue(user.getPrimaryEmailAccount());
            _displayNameField.setValue(user.getDisplayName());
            _phoneField.setValue(user.getPhone());
        } else {
            // A new user defaults to the technician role.
            _technicianRadio.setValue(true);
        }
        layout();
    }

    protected void init() {
        super.init();
        _customersCombo = new CustomersComboBox(20, true);
        _customersCombo.setAllowBlank(false);
        _customersCombo.setForceSelection(true);
    }

    /**
     * Always builds a fresh User from the current field values; the user passed in is not changed.
     */
    public User getUser() {
        User user = new User();
        user.setCustomerID(_customersCombo.getCustomer().getId());
        String name = _usernameField.getValue();
        user.setName(name);        
        user.setPassword(getPassword());
        user.setRole(getRole());
        user.setEmails(_mailField.getValue());
        user.setDisplayName(_displayNameField.getValue());
        user.setPhone(_phoneField.getValue());
        return user;
    }
}
