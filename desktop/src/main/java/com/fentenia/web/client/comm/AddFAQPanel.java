/*
 * Form for writing an FAQ entry, either fresh, seeded from a Ticket, or editing an existing FAQ,
 * with a question field, an HTML answer editor, a visibility checkbox and a save-as-draft button.
 * initData picks a loader by the runtime type of the passed object, and answers for a Ticket or a
 * non-draft FAQ arrive asynchronously. Both the public doSubmit and saveDraft go through
 * doSubmit(boolean). The first validates and calls addFAQ, while the second skips validation and
 * wraps the FAQ in a Draft for addDraft. _draft holds the last saved draft so that repeated saves
 * reuse its ID.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.Draft;
import com.fentenia.data.FAQ;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelAttach;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddFAQPanel extends FormPanel {
	
	private TextField<String> _qField;
	private HtmlEditor 		  _aEditor;
	private CheckBox 		  _chkVisible;
	/**
	 * The Ticket or FAQ the panel was opened with, or null; getFAQ reads it again at submit time
	 * to carry over the FAQ ID and the ticket link.
	 */
	private Serializable 	  _obj;
	private Draft			  _draft;
	/**
	 * True when the FAQ came from a draft, whose answer is then used as given instead of being
	 * fetched from the server.
	 */
	private boolean 		  _fromDraft;
	
	private static final String formDataWidth = "100%";
	
	public AddFAQPanel(Serializable obj) {
		this(obj,false);
	}
	
	public AddFAQPanel(Serializable obj, boolean draft) {
		_obj = obj;
		_fromDraft = draft;
		setHeaderVisible(false);
		setLabelAlign(LabelAlign.TOP);
		setLayoutOnChange(true);
		
		_qField = new TextField<String>();
		_qField.setFieldLabel(AppGlobal.getAppConstants().labelQ());
		_qField.focus();
		
		_aEditor = new HtmlEditor();
		_aEditor.setHeight(280);
        _aEditor.setFieldLabel(AppGlobal.getAppConstants().labelA());
        
		add(_qField, new FormData(formDataWidth));
		add(_aEditor, new FormData(formDataWidth));
		
		_chkVisible = new CheckBox();
		_chkVisible.setBoxLabel(AppGlobal.getAppConstants().labelVisibleToUser());
		_chkVisible.setFieldLabel("");
		_chkVisible.setLabelSeparator("&nbsp;");
		// New FAQs default to visible; initData overrides this for a passed FAQ.
		_chkVisible.setValue(true);
		
		HorizontalPanel hp = new HorizontalPanel();
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("245px");
		hp.add(_chkVisible,td);
		
		Button saveDraft = new Button(AppGlobal.getAppConstants().saveAsDraft(),new SelectionListener<ButtonEvent>(){
			@Override
			public void componentSelected(ButtonEvent be) {
				// Passes the current _draft, so saveDraft's null check leaves it unchanged; the ID
				// used is whatever setDraft or an earlier save stored.
				saveDraft(_draft);			
			}
		});
		
	    td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("220px");
		// Empty spacer cell; with cells of 245, 220 and 80 pixels, the button sits at the right of
		// the row.
		hp.add(new Html(""), td);
		
	    td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("80px");
		hp.add(saveDraft,td);
		
		add(hp, new FormData(formDataWidth));
		
		initData(obj);
	}
	
	private void initData(Serializable obj) {
		if (obj == null) {
			return;
		}
		if (obj instanceof Ticket) {
			initData((Ticket)obj);
		} else if (obj instanceof FAQ) {
			initData((FAQ)obj);
		}
	}
	
	private void initData(Ticket ticket) {
		// The subject shows at once; the answer is filled in only when the full ticket arrives.
		_qField.setValue(ticket.getSubject());
		ServiceProvider.getInstance().getTicketService().getTicket(ticket.getID(), true, new LogoutCallback<Ticket>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}
			@Override
			public void doSuccess(Ticket ticket) {
				if (ticket != null) { 
					StringBuilder strBuffer = new StringBuilder();
					String desc = ticket.getDescription();
					if(desc != null) {
						strBuffer.append(desc);
					}
					ArrayList<TicketComment> modelComments = ticket.getComments();
					if (modelComments != null && modelComments.size() > 0) {
						// A divider goes between the description and the comments only when there
						// is a description, and between comments only before the last one; a
						// description plus three comments gives 1 + 2 = 3 dividers.
						if (strBuffer.length() > 0) {
							strBuffer.append("<div style=\"height:1px;overflow:hidden;background:gray;margin:10px 0px\">&nbsp;</div>");
						}
						  int n = modelComments.size();
						  for (int i = 0; i < n; i++) {
							  TicketComment md = modelComments.get(i);
							  strBuffer.append(md.getContent());
							  List<Attach> mdAttaches = md.getAttaches();
							  if (mdAttaches != null && mdAttaches.size() > 0) {
								  for (Attach attach : mdAttaches) {
									  // The link target and display name go through escapeText,
									  // while the comment content above is appended as it is, as
									  // HTML.
									  strBuffer.append("<div class=\"comment-item-lnk\" style=\"font-size:10px;padding-left:15px\"><a href=\"")
									  .append(escapeText(ModelAttach.getLink(attach))).append("\" target=\"_blank\">").append(escapeText(attach.getDisplayName())).append("</a></div>");
								  }
							  }
							  if (i < n - 1) {
								  strBuffer.append("<div style=\"height:1px;overflow:hidden;background:gray;margin:10px 0px\">&nbsp;</div>");
							  }
						  }
					}
					_aEditor.setValue(strBuffer.toString());
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
				}
			}
		});
	}
	
	/**
	 * Null becomes an empty string, so a missing link or name adds nothing to the markup.
	 */
	private static String escapeText(String text) {
		return text == null ? "" : SafeHtmlUtils.htmlEscape(text);
	}
	
	private void initData(FAQ faq) {
		_qField.setValue(faq.getQuestion());
		// A draft FAQ already holds the unsaved answer, so it must not be replaced by the stored
		// one.
		if (_fromDraft) {
			_aEditor.setValue(faq.getAnswer());
		} else {
			ServiceProvider.getInstance().getFAQService().getFAQ(faq.getID(), new LogoutCallback<FAQ>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
				@Override
				public void doSuccess(FAQ faq) {
					if (faq != null) {
						_aEditor.setValue(faq.getAnswer());
					} else {
						AppGlobal.alert(AppGlobal.getAppConstants().getFAQFailed());
					}
				}
			});
		}
		// Set from the passed FAQ right away, not from the fetched copy.
		_chkVisible.setValue(faq.isVisible());
	}
	
	/**
	 * By default this shows a success alert; subclasses may override it.
	 */
	protected void submitCallback() {
		AppGlobal.alert(AppGlobal.getAppConstants().addFaqSucceed());
	}
	protected void saveDraftCallback(Draft draft){
	}
	
	private boolean checkFields() {
		String q = _qField.getValue();
		if (q == null || q.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().questiionRequired());
			return false;
		}
		
		String a = _aEditor.getValue();
		if (a == null || a.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().answerRequired());
			return false;
		}
		return true;
	}
	private FAQ getFAQ(boolean draft) {
		// Drafts skip validation, so a blank question or answer can still be saved as a draft.
		if (!draft && !checkFields()) {
			return null;
		}
		FAQ faq = new FAQ();
		faq.setQuestion(_qField.getValue());
		faq.setAnswer(_aEditor.getValue());
		if (_obj != null && _obj instanceof FAQ) {
			faq.setID(((FAQ)_obj).getID());
			if (((FAQ)_obj).getTicket() != null) {
				faq.setTicket(((FAQ)_obj).getTicket());
			}
		} else if (_obj != null && _obj instanceof Ticket) {
			faq.setTicket(((Ticket)_obj));
		}
		// Visibility is written only when the box is unchecked; a checked box leaves the new FAQ's
		// own default in place.
		if (!_chkVisible.getValue()) {
			faq.setVisible(false);
		}
		return faq;
	}
	
	
	public void saveDraft(Draft draft){
		// A draft that is already held wins over the argument, so once a draft is saved, its ID is
		// kept across calls.
		if(_draft == null){
	    	_draft = draft;
	    }
		doSubmit(true);
	}
	public void setDraft(Draft draft){
		_draft = draft;
	}
	
	public void doSubmit() {
		doSubmit(false);
	}
	
	private void doSubmit(boolean saveDraft) {
		FAQ faq = getFAQ(saveDraft);
		if (faq == null) {
			return;
		}
		if(saveDraft){
			Draft draft = new Draft();
			// draft type used for FAQs
			draft.setType(5);
			draft.setData(faq);
			// The draft's name is its type as text, "5".
			draft.setName(draft.getType()+"");
			if(_draft != null){
				draft.setID(_draft.getID());
			}
			// The second argument tells addDraft whether a draft was already held, which matches
			// whether an ID was copied above.
			ServiceProvider.getInstance().getUserService().addDraft(draft,((_draft != null)), new LogoutCallback<Draft>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}
				@Override
				public void doSuccess(Draft draft) {
					if (draft == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					} else {
						// Keeping the returned draft means the next save sends its ID.
						_draft = draft;
						saveDraftCallback(draft);
					}
				}
			});
		}else{
			ServiceProvider.getInstance().getFAQService().addFAQ(faq, new LogoutCallback<FAQ>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(FAQ faq) {
					// A null result alerts addFailed; otherwise submitCallback runs, and by
					// default it shows the success alert.
					if (faq == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
					} else {
						submitCallback();
					}
				}
			});
		}
	}
	/**
	 * Lets the hosting container resize the answer editor, for example when the window changes
	 * size.
	 */
	public void setEditorHeight(int height){
		_aEditor.setHeight(height);
	}
}
