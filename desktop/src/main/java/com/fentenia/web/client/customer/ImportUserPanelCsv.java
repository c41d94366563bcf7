/*
 * Imports users from CSV data supplied either as an uploaded file or as text pasted into the
 * panel. When a file is chosen, doSubmit posts the form as a multipart request to the import
 * servlet. The form's Submit event then triggers uploadCallback, which fetches the upload result
 * from the main service, reports it, and afterwards imports any pasted text too. With no file
 * chosen, doSubmit goes straight to importPastedContent, which sends the text with the delimiter
 * and update option to the import service. Replies are marker strings: success runs the
 * importCallback hook, and other outcomes open a dialog showing the returned messages.
 */
package com.fentenia.web.client.customer;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.fentenia.data.Attach;
import com.fentenia.data.UserImportCsv;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.ConfirmDialog;

import java.util.ArrayList;

public class ImportUserPanelCsv extends ContentPanel
{
    private TextArea _importArea;
    /**
     * Posting form; its action URL is set here and rebuilt with query parameters in doSubmit
     * before each upload.
     */
    private FormPanel _frmPanel;
    private FileUploadField _fileField;
    private TextField<String> _delimiterField;
    private CheckBox _updateExistingUser;
    
    public ImportUserPanelCsv()
    {
        setHeaderVisible(false);
        setBorders(false);
        setBodyBorder(false);

        _frmPanel = new FormPanel();
        _frmPanel.setMethod(FormPanel.Method.POST);
        _frmPanel.setAction(AppGlobal.getBaseURL()+"UserImportServlet.hd?");
        _frmPanel.setEncoding(FormPanel.Encoding.MULTIPART);
        _frmPanel.setLabelAlign(FormPanel.LabelAlign.TOP);
        _frmPanel.setHeaderVisible(false);
        _frmPanel.setBorders(false);
        _frmPanel.setBodyBorder(false);
        _frmPanel.setFieldWidth(530);
		
		// The listener continues the flow after the form's post returns, so the upload result is
		// requested only after the file has been sent.
		_frmPanel.addListener(Events.Submit, new Listener<FormEvent>()
		{
			public void handleEvent(FormEvent be)
			{
				uploadCallback();
			}
		});

        // No name is set on this area; its content reaches the server through importPastedContent,
        // not through the form post.
        _importArea = new TextArea();
        _importArea.setWidth(530);
        _importArea.setHeight(250);
        _importArea.setFieldLabel(AppGlobal.getAppConstants().pasteInCsvData());
        
        final Anchor lnk = new Anchor("("+AppGlobal.getAppConstants().moreAboutCsv()+")");
        lnk.setStyleName("csv-help-lnk");
        lnk.addClickHandler(new ClickHandler()
        {
			@Override
			public void onClick(ClickEvent event)
			{
				UIUtils.showHelp("doc/helpdesk/help/csv_format.html");
			}
		});
        
        _frmPanel.add(_importArea);
        _frmPanel.add(lnk);
        
        _fileField = new FileUploadField();
        _fileField.setFieldLabel(AppGlobal.getAppConstants().selectCsvFile());
        // The name identifies the file part of the multipart post.
        _fileField.setName("import_file");
        _frmPanel.add(_fileField);

        _delimiterField = new TextField();
        _delimiterField.setFieldLabel(AppGlobal.getAppConstants().delimiterChar());
        _delimiterField.setName("delimiter_char");
        // Defaults to a comma; the narrow width fits a single character.
        _delimiterField.setValue(",");
        _delimiterField.setWidth(22);
        _frmPanel.add(_delimiterField);
        
        _updateExistingUser = new CheckBox();
        _updateExistingUser.setBoxLabel(AppGlobal.getAppConstants().updateExistingUsers());
        // Starts checked, so existing users are updated by default; the name labels this value in
        // the posted form.
        _updateExistingUser.setName("update_existing_user");
        _updateExistingUser.setHideLabel(true);
        _updateExistingUser.setValue(true);
        _frmPanel.add(_updateExistingUser);
    
        add(_frmPanel);
    }
    
    // Fetches the upload result, then imports any pasted CSV content as well.
    private void uploadCallback()
    {
    	ServiceProvider.getInstance().getMainService().
    			submitAttachCallback(new LogoutCallback<ArrayList<Attach>>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				AppGlobal.handleRequestException(caught);
			}

			@Override
			public void doSuccess(ArrayList<Attach> result)
			{
				// Exactly one Attach is expected. Its name holds the status marker and its display
				// name holds the message text. A null, empty or multi-element result counts as a
				// failure and raises an alert.
				if(result != null && result.size() == 1)
				{
					final Attach attach = result.get(0);					
					
					// A name matching none of the three markers shows nothing, and only the
					// pasted-text import below follows.
					if("import_user_succeed".equals(attach.getName()))
					{
						importCallback();
					}
					else if("import_user_failed".equals(attach.getName()))
					{
	                	LayoutContainer panel = new LayoutContainer();
	                	panel.setHeight(500);
	                	panel.setWidth(500);
	                	panel.setScrollMode(Style.Scroll.AUTOY);
	                	panel.setStyleAttribute("padding", "8px");
	                	
	                	panel.add(new Html("<div style=\"color:rgb(225,55,55)\">"+
		                	"Check the fallowing message.</div>"));
	                	// The message is HTML-escaped first and newlines then become <br>; for
	                	// example, "a<b\nc" shows as two lines with the < kept as plain text.
	                	panel.add(new Html(SafeHtmlUtils.htmlEscape(attach.getDisplayName()).replace("\n", "<br>")));
	                	
	                	ConfirmDialog dlg = new ConfirmDialog(panel, true)
	                	{
							@Override
							public void doOk()
							{
								setVisible(false);
							}
	                	};

	                	dlg.setHeadingHtml("<div><span style=\"color:red\">"+ 
	                			AppGlobal.getAppConstants().failure() + ":</span>&nbsp;&nbsp;"+ 
	                			AppGlobal.getAppConstants().importFailed() + "</div>");
	                	dlg.hideOkButton();
	                	dlg.getCancelButton().setText(AppGlobal.getAppConstants().close());
	                	dlg.show();
					}
					else if("import_user_partly_failed".equals(attach.getName()))
					{
	                	LayoutContainer panel = new LayoutContainer();
	                	panel.setHeight(500);
	                	panel.setWidth(500);
	                	panel.setScrollMode(Style.Scroll.AUTOY);
	                	panel.setStyleAttribute("padding", "8px");
	                	
	                	panel.add(new Html("<div style=\"color:rgb(225,55,55)\">"+ 
		                	AppGlobal.getAppConstants().checkFallowMessage() +".</div>"));
	                	panel.add(new Html(SafeHtmlUtils.htmlEscape(attach.getDisplayName()).replace("\n", "<br>")));
	                	
	                	ConfirmDialog dlg = new ConfirmDialog(panel, true)
	                	{
							@Override
							public void doOk()
							{
								setVisible(false);
							}
	                	};

	                	dlg.setHeadingHtml("<div><span style=\"color:red\">"+
	                		AppGlobal.getAppConstants().partComplete() + ":</span>&nbsp;&nbsp;"+ 
	                		AppGlobal.getAppConstants().importPartly() + "</div>");
	                	dlg.hideOkButton();
	                	dlg.getCancelButton().setText(AppGlobal.getAppConstants().close());
	                	dlg.show();
	                	
	                	importCallback();
					}
				}
				else
				{
					AppGlobal.alert(AppGlobal.getAppConstants().importFailed());
				}
				
				// Runs after every result that reaches doSuccess, success or not, so text pasted
				// alongside a chosen file is imported in a second request.
				importPastedContent();
			}
		});
    }
    
    // Called after a successful import; subclasses override it.
    protected void importCallback()
    {
    }
    
    /**
     * Nothing is sent when the text area is null or whitespace-only.
     */
    private void importPastedContent()
    {
        final String s = _importArea.getValue();
        if(s == null || s.trim().length() == 0) return;
        
		final LogoutCallback<String> callback = new LogoutCallback<String>()
        {
            @Override
            public void onFailure(Throwable caught)
            {
            	AppGlobal.handleRequestException(caught);
            }
            
            @Override
            public void doSuccess(String result)
            {
            	// Only the success marker is recognised here; any other reply is shown as escaped
            	// message text in the dialog.
            	if("import_user_succeed".equals(result))
            	{
            		importCallback();
            	}
            	else
            	{
                	LayoutContainer panel = new LayoutContainer();
                	panel.setHeight(500);
                	panel.setWidth(500);
                	panel.setScrollMode(Style.Scroll.AUTOY);
                	panel.setStyleAttribute("padding", "8px");
                	
                	panel.add(new Html("<div style=\"color:rgb(225,55,55)\">"+
	                	AppGlobal.getAppConstants().checkFallowMessage() +"</div>"));
                	panel.add(new Html(SafeHtmlUtils.htmlEscape(result).replace("\n", "<br>")));
                	
                	ConfirmDialog dlg = new ConfirmDialog(panel, true)
                	{
						@Override
						public void doOk()
						{
							setVisible(false);
						}
                	};

                	dlg.setHeadingHtml("<div><span style=\"color:red\">"+
                		AppGlobal.getAppConstants().partComplete() + ":</span>&nbsp;&nbsp;"+ 
                		AppGlobal.getAppConstants().importFailed() + "</div>");
                	
                	dlg.hideOkButton();
                	dlg.getCancelButton().setText(AppGlobal.getAppConstants().close());
                	dlg.show();
            	}
            }
        };
        
        final UserImportCsv.UserImportCsvOption csvImportOption = new UserImportCsv.UserImportCsvOption();
        final String delim = _delimiterField.getValue();
        // The delimiter is applied only when exactly one character is entered. For example, ";"
        // sets ';', while an empty field or ";;" leaves the delimiter unset by this code.
        if(delim != null && delim.length() == 1)
        	csvImportOption.setDelimiterChar(delim.charAt(0));
        csvImportOption.setUpdateExistingUsers(_updateExistingUser.getValue());
        
        // The text area is read again here instead of using s, so the content is sent untrimmed.
        ServiceProvider.getInstance().getImportService().importUsers(_importArea.getValue(), csvImportOption, callback);
    }
    
    public void doSubmit()
    {
    	// A chosen file takes the upload path, and any pasted text is then handled once the upload
    	// result arrives.
    	if(_fileField.getValue() != null)
    	{
    		// The action URL is rebuilt on each submit, so the current checkbox and delimiter
    		// values are sent with every file.
    		_frmPanel.setAction(AppGlobal.getBaseURL()+"UserImportServlet.hd?");
    		// The action was just reset, so neither parameter is present yet and both are
    		// appended. The base ends in '?', giving for example
    		// ...UserImportServlet.hd?&update_existing_users=true&delimiter=,
    		if(_frmPanel.getAction().indexOf("&update_existing_users=") < 0)
    			_frmPanel.setAction(_frmPanel.getAction()+"&update_existing_users=" + (_updateExistingUser.getValue() ? "true" : "false"));
    		
    		if(_frmPanel.getAction().indexOf("&delimiter=") < 0)
    			_frmPanel.setAction(_frmPanel.getAction()+"&delimiter=" + _delimiterField.getValue());
    		
    		// Submission is asynchronous; the Submit listener added in the constructor continues
    		// from here.
    		_frmPanel.submit();
    	}
    	else
    	{
    		importPastedContent();
    	}
    }

}
