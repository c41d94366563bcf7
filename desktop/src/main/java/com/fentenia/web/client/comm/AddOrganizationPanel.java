/*
 * Lays out an organization form with name, description, group combo, domain and a shared checkbox,
 * pre-filled when an organization is passed in. The group combo pages through groups fetched by an
 * RpcProxy that forwards the loader's config to getGroups. doSubmit validates through checkFields,
 * builds an Organization in getOrganization and sends it with addOrganization. Known server error
 * messages become specific alerts, and a non-null reply calls submitCallback for subclasses.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Organization;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelGroup;

public class AddOrganizationPanel extends LayoutContainer {
    private TextField<String> _nameField;
    private TextArea _descriptionArea;
    private BeanModelComboBox<ModelGroup> _comboGroup;
    private CheckBox _chkShared;
    private TextField<String> _domainField;
    /**
     * Organization being edited, or null when adding; its ID is copied into the submitted object.
     */
    private Organization _organization;

    public AddOrganizationPanel() {
        this(null);
    }

    public AddOrganizationPanel(Organization organization) {
        _organization = organization;

        setStyleAttribute("padding", "10px");

        FormLayout l = new FormLayout();
        l.setDefaultWidth(340);
        setLayout(l);

        _nameField = new TextField<String>();
        // The caption's HTML adds a red asterisk because checkFields rejects a blank name.
        _nameField.setFieldLabel(AppGlobal.getAppConstants().name() + "<span style=\"color:red;font-size:10px\">*</span>");
        add(_nameField);

        _descriptionArea = new TextArea();
        _descriptionArea.setFieldLabel(AppGlobal.getAppConstants().labelDescription());
        _descriptionArea.setHeight(120);
        add(_descriptionArea);

        _comboGroup = new BeanModelComboBox<ModelGroup>();
        _comboGroup.setFieldLabel(AppGlobal.getAppConstants().group());
        _comboGroup.setDisplayField("groupName");
        // The combo shows ten groups per page, queries after one typed character and accepts only
        // listed groups.
        _comboGroup.setPageSize(10);
        _comboGroup.setMinChars(1);
        _comboGroup.setMinListWidth(200);
        _comboGroup.setForceSelection(true);
        _comboGroup.setTriggerAction(ComboBox.TriggerAction.ALL);
        UIUtils.attachHelp(_comboGroup, "doc/helpdesk/admin/org_group.html");

        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                // The loader passes an untyped config, cast here to BasePagingLoadConfig;
                // AppGlobal.getAsyncCallback wraps the loader's callback before the service call.
                ServiceProvider.getInstance().getMainService().getGroups((BasePagingLoadConfig)o, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };
        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());

        ListStore<BeanModel> store = new ListStore<BeanModel>(loader);
        _comboGroup.setStore(store);
        // Starts loading groups at construction.
        loader.load();
        add(_comboGroup);

        _domainField = new TextField<String>();
        _domainField.setFieldLabel(AppGlobal.getAppConstants().domainName());
        add(_domainField);
        UIUtils.attachHelp(_domainField, "doc/helpdesk/admin/org_domain.html");

        // Gray note under the domain field; the empty caption and separator keep it aligned with
        // the fields.
        AdapterField adp = new AdapterField(new Html("<span style=\"color:gray\">" + AppGlobal.getAppConstants().organizationDomainsNote() + "</span>"));
        adp.setFieldLabel("");
        adp.setLabelSeparator("");
        add(adp);

        _chkShared = new CheckBox();
        _chkShared.setFieldLabel("");
        _chkShared.setLabelSeparator("&nbsp;");
        _chkShared.setBoxLabel(AppGlobal.getAppConstants().txtPublicOrg() + "?");
        add(_chkShared);

        initData();
    }

    private void initData() {
        if (_organization == null)
            return;

        _nameField.setValue(_organization.getName());
        _descriptionArea.setValue(_organization.getDescription());
        // The combo gets a value only when the organization has a group, wrapped in a ModelGroup
        // to match the combo's bean type.
        if (_organization.getGroup() != null) {
            ModelGroup md = new ModelGroup();
            md.setGroup(_organization.getGroup());
            _comboGroup.setBeanValue(md);
        }
        _domainField.setValue(_organization.getDomain());
        _chkShared.setValue(_organization.shared());
    }

    public void doSubmit() {
        Organization organization = getOrganization();
        if (organization == null)
            return;
        ServiceProvider.getInstance().getMainService().addOrganization(organization, new LogoutCallback<Organization>() {
            @Override
            public void onFailure(Throwable throwable) {
                String message = throwable.getMessage();
                // Messages starting with domain_exists: carry the conflicting domains after the
                // prefix, which replace _DOMAIN_ in the localized text; for example
                // domain_exists:a.com puts a.com where _DOMAIN_ was.
                if (message != null && message.indexOf("domain_exists:") == 0) {
                    String s = message.substring("domain_exists:".length());
                    String msg = AppGlobal.getAppConstants().theseDomainsExist();
                    msg = msg.replace("_DOMAIN_", s);
                    AppGlobal.alert(msg);
                }
                else if ("organization_exists".equals(message)) {
                    AppGlobal.alert(AppGlobal.getAppConstants().alreadyExists());
                }
                else {
                    // Any other failure goes to the shared request error handler.
                    AppGlobal.handleRequestException(throwable);
                }
            }

            @Override
            public void doSuccess(Organization organization) {
                // A null reply counts as a failed add.
                if (organization != null)
                    submitCallback();
                else
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
            }
        });
    }

    /**
     * Hook called after a successful submit; empty here so subclasses can override it.
     */
    protected void submitCallback() {
        // to be overrided.
    }

    private boolean checkFields() {
        String name = _nameField.getValue();
        if (name == null || name.trim().length() == 0) {
            AppGlobal.alert(AppGlobal.getAppConstants().organizationNameRequired());
            return false;
        }
        return true;
    }

    /**
     * Returns null when the name is blank. Otherwise builds a new Organization from the fields,
     * keeping the edited organization's ID when there is one.
     */
    private Organization getOrganization() {
        if (!checkFields())
            return null;
        Organization organization = new Organization();
        if (_organization != null) {
            organization.setId(_organization.getId());
        }
        organization.setName(_nameField.getValue());
        organization.setDescription(_descriptionArea.getValue());
        organization.setDomain(_domainField.getValue());
        organization.setShared(_chkShared.getValue());

        // The group is kept only when a bean is selected and the combo text is non-blank, so
        // clearing the text drops the group even if a bean value remains.
        if (_comboGroup.getBeanValue() != null && _comboGroup.getRawValue() != null && _comboGroup.getRawValue().trim().length() > 0) {
            organization.setGroup(_comboGroup.getBeanValue().getGroup());
        }

        return organization;
    }

}
