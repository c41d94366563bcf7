/*
 * Builds a form for creating or editing a ticket template. The form has a name field and an
 * embedded TicketPanel holding the template's ticket. Users who are not end users also get a
 * three-choice radio group for who the template is available to. The constructor lays out the
 * widgets and then fills them from the given template. doSubmit validates the input, builds a
 * fresh TicketTemplate (carrying over the ID when editing) and sends it to the user service. On
 * success it updates the shared template list in HelpDesk's initial data and calls submitCallback.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketTemplate;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;

import java.util.List;

public class AddTicketTemplatePanel extends FieldSet
{

	public AddTicketTemplatePanel(TicketTemplate ticketTemplate)
	{
		
		final FormData formData = new FormData("-10");
		_ticketTemplate = ticketTemplate;
		
		FormLayout layout = new FormLayout();
		this.setLayout(layout);		
		layout.setLabelAlign(FormPanel.LabelAlign.TOP);	
		this.setBorders(false);
		
		_ticketTemplate = ticketTemplate;
		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().name());
		this.add(_nameField,formData);
		
		// A null template gives the ticket panel a null ticket, so creating and editing share this
		// one constructor.
		_panel = new TicketPanel(ticketTemplate == null ? null : ticketTemplate.getTicket(), 4L);
		AdapterField field = new AdapterField(_panel);
		_panel.setDescEditorHeight(150);
		field.setFieldLabel(AppGlobal.getAppConstants().ticketTemplate());
		this.add(field,formData);
		
		// The radio group exists only for users who are not end users. For end users _group stays
		// null, and both initData and doSubmit check for that.
		if (!AppGlobal.getCurrentUser().isEndUser())
		{
			_group = new RadioGroup();   
			
			_group.setFieldLabel(AppGlobal.getAppConstants().availableFor());   
			 
			Radio r = new Radio();   
			r.setBoxLabel(AppGlobal.getAppConstants().forSelf());   
			r.setName("templateType");
			// Each radio stores its type code (0, 1 or 2) under "templateType"; initData matches
			// that code against the template's type and doSubmit reads it back. The first radio
			// starts checked, so a new template defaults to type 0.
			r.setData("templateType", 0);
			r.setValue(true);
			_group.add(r);   

			r = new Radio();   
			r.setBoxLabel(AppGlobal.getAppConstants().forGroup());
			r.setName("templateType");
			r.setData("templateType", 1);
			_group.add(r);
			
			r = new Radio();   
			r.setBoxLabel(AppGlobal.getAppConstants().forAllAgent());
			r.setName("templateType");
			r.setData("templateType", 2);
			_group.add(r);			
			add(_group);
		}
		
		this.initData();
	}
	
	private void initData()
	{
		// With no template to edit, the name stays blank and the default radio stays checked.
		if (_ticketTemplate != null)
		{
			_nameField.setValue(_ticketTemplate.getName());
			if (_group != null)
			{
				// getAll yields the three radios added in the constructor, in order, typed as
				// Field<?>; hence the cast below.
				List<Field<?>> radios = _group.getAll();
				
				for (Field<?> field : radios)
				{
					Radio radio = (Radio)(Object)field;
					int v = ((Integer)radio.getData("templateType")).intValue();
					// If no radio carries the stored type, the first radio keeps its default
					// check.
					if (v == _ticketTemplate.getType())
					{
						radio.setValue(true);
						_group.setValue(radio);
						break;
					}
				}
			}
		}
	}
	
    public void doSubmit()
    {
    	
    	// Submission stops here, before any request, when the ticket panel yields no ticket.
    	Ticket ticket = _panel.getTicket();
    	if (ticket == null)
    	{
    		AppGlobal.alert("template null");
    		return ;
    	}
    	
    	String name = _nameField.getValue();
    	if (name == null || name.trim().length() == 0)
    	{
    		AppGlobal.alert(AppGlobal.getAppConstants().templateNameRequired());
    		return ;
    	}
    	
    	TicketTemplate ticketTemplate = new TicketTemplate();
    	ticketTemplate.setName(name);
    	ticketTemplate.setTicket(ticket);
    	// Falls back to type 0 when there is no group (end users) or nothing is selected, so an
    	// end user's template is always type 0.
    	if (_group != null && _group.getValue() != null)
    	{
    		Radio r = _group.getValue();
    		ticketTemplate.setType(((Integer)r.getData("templateType")).intValue());
    	}
    	else
    		ticketTemplate.setType(0);
    	
    	// Copying the edited template's ID makes the new object refer to the same stored template;
    	// a new template leaves the ID unset.
    	if (_ticketTemplate != null)
    		ticketTemplate.setID(_ticketTemplate.getID());
    	
    	ServiceProvider.getInstance().getUserService().addTicketTemplate(ticketTemplate, new LogoutCallback<TicketTemplate>() {

			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(TicketTemplate result) {
				// A null result is reported as a failed add, and the cached list is left
				// untouched.
				if(result != null){
					// The old cached entry is removed before the result is added, so the list does
					// not hold both versions; removal depends on the list finding _ticketTemplate.
					if (_ticketTemplate != null)
						HelpDesk.getInitialData().templates.remove(_ticketTemplate);
					HelpDesk.getInitialData().templates.add(result);
					submitCallback(result);
				}
				else
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
			}
    	});
    }
    
    /**
     * Called only after a successful save, with the saved template; it does nothing here, so
     * subclasses override it, for example to close their dialog.
     */
    protected void submitCallback(TicketTemplate ticketTemplate)
    {
    	
    }
	
    /**
     * The template being edited, or null when creating a new one.
     */
    private TicketTemplate     _ticketTemplate;
    private TextField<String>  _nameField;
    private RadioGroup         _group;
    private TicketPanel        _panel;
}
