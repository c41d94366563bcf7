/*
 * Form for adding or editing a canned reply, with a name field and a TokenHtmlEditor wrapped in an
 * AdapterField so the editor gets a label in the form layout. The constructor fills both from the
 * given reply. doSubmit builds a CannedReply and sends it to addCannedReply for new and edited
 * replies alike, the edited one carrying its original ID.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.CannedReply;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

public class AddCannedReplyPanel extends FormPanel {
	private TextField<String> 	   _nameField;
	private CannedReply _cannedReply;
	private TokenHtmlEditor _tokenEditor;
	public AddCannedReplyPanel(CannedReply cannedReply) {
		setHeaderVisible(false);
		setFrame(true);
		setFieldWidth(690);
		setLabelAlign(LabelAlign.TOP);
		setStyleName("add-canned-reply-panel");
		
		_cannedReply = cannedReply;
		_nameField = new TextField<String>();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().name());
		_nameField.focus();
		add(_nameField);
		_tokenEditor = new TokenHtmlEditor();
		AdapterField editorField = new AdapterField(_tokenEditor);
		editorField.setFieldLabel(AppGlobal.getAppConstants().labelReply());
		add(editorField);
		
		initData();
	}
	
	private void initData() {
		if (_cannedReply == null) {
			return;
		}
		_nameField.setValue(_cannedReply.getName());
		_tokenEditor.setValue(_cannedReply.getReply());
	}
	
	/**
	 * Returns null with no alert when the name or the reply is null or blank after trim, so
	 * doSubmit then quietly does nothing.
	 */
	private CannedReply getCannedReply() {
		String name = _nameField.getValue();
		String reply = _tokenEditor.getValue();
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		if (reply == null || reply.trim().length() == 0) {
			return null;
		}
		CannedReply cannedReply = new CannedReply();
		cannedReply.setName(name);
		cannedReply.setReply(reply);
		if (_cannedReply != null) {
			// Copying the ID is the only difference between a new reply and an edited one in what
			// gets sent.
			cannedReply.setID(_cannedReply.getID());
		}
		return cannedReply;
	}
	
	public void doSubmit() {
		CannedReply cannedReply = getCannedReply();
		if (cannedReply == null) {
			return;
		}
		ServiceProvider.getInstance().getCannedReplyService().addCannedReply(cannedReply, 
				new LogoutCallback<CannedReply>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(CannedReply cannedReply) {
				if (cannedReply == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
				} else {
					submitCallback(cannedReply);
				}
			}
		});
	}
	
	/**
	 * Does nothing here; override to react to the saved reply returned by the server.
	 */
	protected void submitCallback(CannedReply cannedReply) {
	}
}
