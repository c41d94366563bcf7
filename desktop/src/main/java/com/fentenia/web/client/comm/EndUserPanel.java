/*
 * Form for creating or editing an end user, built on UserPanelBase. The constructor chooses the
 * fields: a new user gets an organization picker and an email field, while an existing user gets
 * an email grid, plus the picker only when the signed-in user is not an end user. The picker is a
 * dual list, available organizations on the left and assigned ones on the right, filled
 * asynchronously by initOrganizations. _organizationsLoaded records whether a non-empty list
 * arrived, and getUser uses it to decide whether the right-hand list or the edited user's original
 * organizations go into the returned User.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.DualListField;
import com.fentenia.data.Organization;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelOrganization;

import java.util.ArrayList;
import java.util.List;

public abstract class EndUserPanel extends UserPanelBase {
    private DualListField _organizationField;
    /**
     * Set only when a non-empty organization list arrives, and never reset.
     */
    private boolean _organizationsLoaded;

    public EndUserPanel(User user) {
        super(user);
        if (user == null) {
            createOrganizationField();
            createEmailField();
        } else {
            if (!AppGlobal.getCurrentUser().isEndUser())
                createOrganizationField();
            createEmailGrid();
        }
        createValidateCheckBox();
        initData();
    }

    private void createOrganizationField() {
        _organizationField = new DualListField();
        _organizationField.setFieldLabel(AppGlobal.getAppConstants().labelOrganization());

        _organizationField.getFromList().setDisplayField("name");
        ListStore<SimpleComboStore<Organization>> fromStore = new ListStore<SimpleComboStore<Organization>>();
        _organizationField.getFromList().setStore(fromStore);
        _organizationField.getToList().setDisplayField("name");
        ListStore<SimpleComboStore<Organization>> toStore = new ListStore<SimpleComboStore<Organization>>();
        _organizationField.getToList().setStore(toStore);

        // The two lists share a fixed 90 pixel height.
        _organizationField.setHeight(90);

        add(_organizationField, _formData);

        initOrganizations();
    }

    private void initOrganizations() {
        // Only the left list is cleared before the request; the right list is filled solely in the
        // reply handler.
        _organizationField.getFromList().getStore().removeAll();

        ServiceProvider.getInstance().getMainService().getOrganizations(new LogoutCallback<ArrayList<ModelOrganization>>() {
            @Override
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            @Override
            public void doSuccess(ArrayList<ModelOrganization> modelOrganizations) {
                // If the server returns no organizations, the user's current organizations are not
                // shown in the right-hand list either, and getUser keeps them as they are.
                if (modelOrganizations != null && modelOrganizations.size() > 0) {
                    _organizationsLoaded = true;
                    // Organizations the user already belongs to go to the right-hand list instead
                    for (ModelOrganization md : modelOrganizations) {
                        // Relies on Organization equality: if the user belongs to A and the server
                        // returns A and B, B goes to the left list and A to the right.
                        if (_user != null && _user.getOrganizations() != null && _user.getOrganizations().contains(md.getOrganization()))
                            continue;
                        String lbl = md.getOrganization().getName();
                        // Shared organizations get the txtPublic suffix in their label only; the
                        // stored value is still the Organization itself.
                        if (md.getOrganization().shared())
                            lbl += "(" + AppGlobal.getAppConstants().txtPublic() + ")";
                        _organizationField.getFromList().getStore().add(new SimpleComboStore<Organization>(lbl, md.getOrganization(), "name"));
                    }
                    if (_user != null && _user.getOrganizations() != null) {
                        for (Organization organization : _user.getOrganizations()) {
                            _organizationField.getToList().getStore().add(new SimpleComboStore<Organization>(organization.getName(), organization, "name"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public User getUser() {
        // Starts from the base class's User and forces the end-user role, which the role combo box
        // then overrides when one exists.
        User user = super.getUser();
        if (user != null)
            user.setRole(User.ROLE_ENDUSER);
        if (_roleComboBox != null)
            user.setRole(_roleComboBox.getSimpleValue().intValue());
        // Once the organizations have loaded, the right-hand list fully replaces the user's
        // organizations, so an empty list clears them. Without the picker, or before the list has
        // loaded (request failed, empty or unanswered), an existing user keeps the organizations
        // they had.
        if (_organizationField != null && (_user == null || _organizationsLoaded))
        {
            // The right-hand list is read in display order, so the organizations keep the order
            // shown to the user.
            int n = _organizationField.getToList().getStore().getCount();
            List<Organization> organizations = new ArrayList<Organization>();
            for (int i = 0; i < n; i++) {
                SimpleComboStore<Organization> m = (SimpleComboStore<Organization>)_organizationField.getToList().getStore().getAt(i);
                organizations.add(m.getValue());
            }
            user.setOrganizations(organizations);
        }
        if ((_organizationField == null || !_organizationsLoaded) && _user != null)
            user.setOrganizations(_user.getOrganizations());
        return user;
    }
}
