/*
 * Builds the form for answering a ticket in one of six modes and sends the result to the ticket or
 * user service. In the reply, forward and resend modes the constructor adds subject, reply-from,
 * recipient and cc fields, and prefills the subject and the first recipient. Every mode gets an
 * HTML comment editor and attachment tools. A submit either goes straight to the server, or first
 * uploads attachments and continues in submitAttachCallback, or first moves temporary attachments
 * on the server; all routes end in replyTicket, replyTicketFromDraft or addDraft. The _saveDraft,
 * _draft and _fromDraft fields and the "submitting" data flag are shared by these steps and decide
 * which route runs.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.ClientState;
import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Attach;
import com.fentenia.data.CannedReply;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Fields such as _ticket, _draft, _fromDraft, _saveDraft, uploadInstantly, _replyFromCombo,
 * ccPanel and attachesPanel are used here without being declared, so they come from
 * TicketPanelBase or above.
 */
public class ReplyTicketPanel extends TicketPanelBase {


	/**
	 * The mode decides which widgets are built and which numeric code submitTicketReply sends:
	 * REPLY 0, FORWARD 1, RESEND 2, COMMENT 3, MODIFY 4, FORWARD2 5.
	 */
	public enum Mode {
		COMMENT, REPLY, FORWARD, FORWARD2, RESEND, MODIFY

	}

	private Mode _panelMode = Mode.REPLY;

	/**
	 * Created only in createApplyTemplateTool for REPLY, FORWARD and FORWARD2. Its value shows or
	 * hides mailsField and, in REPLY, decides whether mail is sent.
	 */
	private CheckBox _chkSendMailAsWell;

	/**
	 * Also built only for REPLY, FORWARD and FORWARD2. A selected status becomes the comment's
	 * changeStatus.
	 */
	private SimpleComboBox2<TicketStatus> _changeTicketStatus;

	private TextField<String> _subjectField;

	private HtmlEditor _commentEditor;

	private CheckBox _visibleChk;

	/**
	 * Holds the subject, reply-from, recipient and cc widgets; it stays null in COMMENT and
	 * MODIFY.
	 */
	private LayoutContainer mailsField;

	/**
	 * Exists only for non-end-users in REPLY or MODIFY when time tracking is on, so every use
	 * checks for null.
	 */
	private TimeSpentPanel _timeSpentPanel;

	/**
	 * Comment being edited, set through setTicketComment; getComment copies its ID into each
	 * comment it builds.
	 */
	private TicketComment _comment;

	/**
	 * Set by applyTicketTemplate; when true, submitTicketReply also sends _ticket to editTicket.
	 */
	private boolean _ticketModifiedByTemplate;

	public ReplyTicketPanel(Ticket ticket, Mode mode) {
		this(ticket, mode, false);
	}

	@Override
	public HorizontalPanel createApplyTemplateTool(Button createButton) {

		HorizontalPanel c = super.createApplyTemplateTool(createButton);
		// Inserts start at index 2 of the parent tool panel. For REPLY the order is checkbox 2,
		// separator 3, label 4, status combo 5, separator 6. For the forward modes the checkbox is
		// hidden at 2 with no separator, so the label lands at 3.
		if (_panelMode == Mode.REPLY || _panelMode == Mode.FORWARD || _panelMode == Mode.FORWARD2) {
			createSendMailCheckBox();

			Label label = new Label("Set status to:");
			label.setStyleName("send-email-box");
			label.setStyleAttribute("text-align", "bottom");

			// With forced selection off the combo may stay empty; getComment then leaves
			// changeStatus unset.
			_changeTicketStatus = TicketPanel.createStatusComboObject(null, 0L);
			_changeTicketStatus.setForceSelection(false);
			int index = 2;
			c.insert(_chkSendMailAsWell, index++);
			if (_panelMode == Mode.FORWARD || _panelMode == Mode.FORWARD2)
				_chkSendMailAsWell.setVisible(false);
			else
				insertSeparator(c, null, index++);

			c.insert(label, index++);
			c.insert(_changeTicketStatus, index++);
			insertSeparator(c, null, index++);

		}
		UIUtils.log("commentEditor:" + _commentEditor);
		return c;
	}

	public ReplyTicketPanel(Ticket ticket, Mode mode, boolean draft) {
		super();

		// These fields must be set before the widgets are built, because createCommentField and
		// the subject logic read _ticket and _panelMode.
		this._ticket = ticket;
		this._panelMode = mode;
		this._fromDraft = draft;
		setStyleAttribute("padding", "10px");

		FormLayout fl = new FormLayout(FormPanel.LabelAlign.TOP);
		fl.setLabelWidth(100);
		setLayout(fl);

		setScrollMode(Style.Scroll.AUTO);

		// A Submit event on this form, fired when the form-based attachment upload completes, is
		// handed to submitAttachCallback().
		addListener(Events.Submit, new Listener<FormEvent>() {
			public void handleEvent(final FormEvent be) {
				submitAttachCallback();
			}
		});
		// Mail fields are built only for REPLY, FORWARD, FORWARD2 and RESEND.
		if (mode != Mode.COMMENT && mode != Mode.MODIFY) {
			mailsField = new LayoutContainer();
			FormData formData;

			LayoutContainer mc = new LayoutContainer(new ColumnLayout());
			mc.setLayoutOnChange(true);

			FormLayout l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer left = new LayoutContainer(l);

			l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer right = new LayoutContainer(l);

			l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer center = new LayoutContainer(l);

			left.setStyleAttribute("paddingRight", "5px");
			right.setStyleAttribute("paddingLeft", "5px");

			formData = new FormData("100%");

			// Column widths are 30% for the reply-from address, 30% for recipients and 40% for
			// ccs.
			mc.add(left, new ColumnData(.3));
			mc.add(center, new ColumnData(.3));
			mc.add(right, new ColumnData(.4));

			mailsField.add(mc);

			_subjectField = new TextField<String>();
			_subjectField.setFieldLabel(AppGlobal.getAppConstants().labelSubject());

			l = new FormLayout(FormPanel.LabelAlign.TOP);
			LayoutContainer top = new LayoutContainer(l);

			top.add(_subjectField, new FormData("100%"));

			mailsField.add(top);

			createReplyFromComboBox();
			createRecipientsPanel();
			createCcPanel();

			left.add(_replyFromCombo, formData);
			center.add(_recipientField, formData);
			right.add(_ccField, formData);

			add(mailsField, new FormData("96%"));

			String subject = _ticket.getSubject();
			if (subject == null)
				subject = "";
			// The prefix test runs on a lowercased copy, so any case matches. Forwarding "AW: x"
			// keeps it as is, and "x" becomes "Fw: x". Replying to "RE: x" keeps it, and "x"
			// becomes "Re: x".
			String lsub = subject.toLowerCase();

			if (mode == Mode.FORWARD || mode == Mode.FORWARD2) {
				subject = (lsub.startsWith("fw:") || lsub.startsWith("aw:")) ? subject : ("Fw: " + subject);

			} else {
				subject = lsub.startsWith("re:") ? subject : ("Re: " + subject);

				// Only replies and resends get a preset recipient: the ticket's From address, else
				// the creator's primary email, else none.
				if (_ticket.getFrom() != null) {
					addRecipient(_ticket.getFrom());
				} else if (_ticket.getCreator().getPrimaryEmail() != null) {
					addRecipient(_ticket.getCreator().getPrimaryEmail().getEmail());
				}
			}

			_subjectField.setValue(subject);
		}

		createCommentField();

		createAttachmentsView();

		// Only FORWARD, not FORWARD2, starts with the ticket's own attachments.
		if (mode == Mode.FORWARD) {
			initTicketAttachments();
		}
		add(getAttachTools(), new FormData("96%"));
		add(getAttachmentsField(), new FormData("96%"));

		if (_ticket.getStatus().getID() == TicketStatus.STATUS_CLOSED) {
			_commentEditor.setEnabled(false);
		}

		// Only non-end-users fetch the ticket's ccs. They arrive asynchronously, are stored on
		// _ticket and are appended to the cc panel. A null or empty list, or a missing ccPanel,
		// leaves everything unchanged.
		if (!AppGlobal.getCurrentUser().isEndUser()) {
			ServiceProvider.getInstance().getTicketService().getTicketCcs(_ticket.getID(), new LogoutCallback<ArrayList<String>>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(ArrayList<String> ccs) {
					if (ccPanel != null && ccs != null && ccs.size() > 0) {
						_ticket.setCcs(ccs);
						for (String cc : ccs) {
							addCc(cc);
						}
					}
				}
			});
		}

		// Starts with one empty upload field and gives it focus.
		FileUploadField field = addAttachField();
		field.focus();
	}

	@Override
	public void onRender(Element element, int index) {
		super.onRender(element, index);
		Widget parent = getParent();
		// When hosted in a tab, the Window is two parents above the TabItem.
		if (parent instanceof TabItem) {
			parent = parent.getParent().getParent();
		}
		// The editor grows to 460 when the window is maximized and shrinks back to 350 when it is
		// restored.
		if (parent instanceof Window) {
			((Window) parent).addListener(Events.Maximize, new Listener<WindowEvent>() {
				public void handleEvent(WindowEvent be) {
					setCommentEditorHeight(460);
				}
			});
			((Window) parent).addListener(Events.Restore, new Listener<WindowEvent>() {
				public void handleEvent(WindowEvent be) {
					setCommentEditorHeight(350);
				}
			});
		}
	}

	private void createSendMailCheckBox() {
		_chkSendMailAsWell = new CheckBox();
		_chkSendMailAsWell.setHideLabel(true);
		_chkSendMailAsWell.setBoxLabel(AppGlobal.getAppConstants().sendEmailAsWell());
		// Starts from the customer's reply-mail preference.
		_chkSendMailAsWell.setValue(AppGlobal.getPrefCustomer().getPrefGeneral().sendEmailWhenReplyTicket());
		_chkSendMailAsWell.addListener(Events.OnClick, new Listener<FieldEvent>() {
			public void handleEvent(FieldEvent fieldEvent) {
				// Turning mail on while the reply-from combo is disabled is undone with an alert,
				// so mail cannot be switched on without a sending account. The mail fields then
				// follow the box's final value.
				if (!_replyFromCombo.isEnabled() && _chkSendMailAsWell.getValue()) {
					_chkSendMailAsWell.setValue(false);
					AppGlobal.alert(AppGlobal.getAppConstants().supportEmailAccountRequired());
				}
				mailsField.setVisible(_chkSendMailAsWell.getValue());
			}
		});
		_chkSendMailAsWell.setStyleName("send-email-box");
	}

	private void createCommentField() {

		// Without a ticket no editor is created, which is why setComment and
		// setCommentEditorHeight check for null.
		if (_ticket == null) {
			return;
		}
		boolean isAgent = AppGlobal.getCurrentUser().getRole() != User.ROLE_ENDUSER;
		String html = AppGlobal.getAppConstants().labelComment() + "&nbsp;:&nbsp;";
		_commentEditor = createHtmlEditorPanel(isAgent, html);
		_commentEditor.setName("comment");
		add(_commentEditor, new FormData("96%"));

		if (!AppGlobal.getCurrentUser().isEndUser()) {
			// The visibility checkbox defaults to true and appears only for non-end-users in REPLY
			// or MODIFY.
			if (_panelMode == Mode.REPLY || _panelMode == Mode.MODIFY) {
				HorizontalPanel hp = new HorizontalPanel();
				hp.setTableWidth("100%");
				_visibleChk = new CheckBox();
				_visibleChk.setHideLabel(true);
				_visibleChk.setBoxLabel(AppGlobal.getAppConstants().txtCommentVisible());
				_visibleChk.setValue(true);

				TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
				hp.add(_visibleChk, td);
				
				if (ClientState.getInstance().timeTrackingEnabled()) {
					td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
					_timeSpentPanel = new TimeSpentPanel();
					hp.add(_timeSpentPanel, td);
				}
				add(hp, new FormData("96%"));
			} 

		}
		// Replying to an unvalidated creator disables the editor until a reset-password URL
		// arrives. A non-null URL appends a web-client link when the preference allows and
		// re-enables the editor. A null URL or a failure leaves it disabled.
		if (_panelMode == Mode.REPLY && !_ticket.getCreator().isValidated()) {
			_commentEditor.setEnabled(false);
			ServiceProvider.getInstance().getLoginService().getResetPasswordURL(_ticket.getCreator(), new LogoutCallback<String>() {
				@Override
				public void onFailure(Throwable throwable) {

				}

				@Override
				public void doSuccess(String s) {
					if (s != null) {
						String v = _commentEditor.getValue();
						if (v == null)
							v = "";
						String wc = AppGlobal.getPrefCustomer().getPrefGeneral().isWebClientIncludedInReply() ? "<br><br><div style=\"border:1px solid rgb(225,225,225);background:rgb(251,251,251);-moz-border-radius:3px;text-align:center;width:120px\"><a href=\""
								+ s
								+ "\" style=\"font-size:11px;display:block;border:1px solid white;text-align:center;text-decoration:none;padding:3px;-moz-border-radius:3px\" target=\"_blank\">"
								+ AppGlobal.getAppConstants().webClient() + "</a>" : "";
						_commentEditor.setEnabled(true);
						_commentEditor.setValue(v + wc);
					}
				}
			});
		}
	}

	@Override
	protected void handleSelectCannedReply(CannedReply cannedReply) {
		handleCreateCannedReply(cannedReply);
	}
	
	@Override
	protected void handleCreateCannedReply(CannedReply cannedReply) {
		String v = _commentEditor.getValue();
		if (v == null)
			v = "";
		_commentEditor.setValue(v + cannedReply.getReply());
	}

	public void setComment(String s) {
		if (_commentEditor != null) {
			_commentEditor.setValue(s);
		}
	}

	/**
	 * A null comment is ignored. Otherwise the comment is kept for its ID and its data is added to
	 * the form.
	 */
	public void setTicketComment(TicketComment comment) {
		if (comment != null) {
			this._comment = comment;
			initData(comment);
		}
	}

	/**
	 * Recipients, ccs and attachments are added to what the form already holds rather than
	 * replacing it; empty lists add nothing.
	 */
	private void initData(TicketComment comment) {
		if (comment.getReplyEmail() != null) {
			_replyFromCombo.setSimpleValue(comment.getReplyEmail());
		}
		
		if (_timeSpentPanel != null) {
			_timeSpentPanel.setTime(comment.getTimeSpend());
		}

		if (comment.getRecipients() != null && comment.getRecipients().size() > 0) {
			for (String recipient : comment.getRecipients()) {
				addRecipient(recipient);
			}
		}
		if (comment.getCcs() != null && comment.getCcs().size() > 0) {
			for (String cc : comment.getCcs()) {
				addCc(cc);
			}
		}
		if (comment.getAttaches() != null && comment.getAttaches().size() > 0) {
			for (Attach attach : comment.getAttaches()) {
				addAttachment(attach);
			}
		}
	}

	public void setCommentEditorHeight(int height) {
		if (_commentEditor != null) {
			_commentEditor.setHeight(height);
		}
	}

	/**
	 * When no reply-from addresses come back, mail is switched off and the mail fields are hidden.
	 * The null check covers modes without the checkbox.
	 */
	@Override
	protected void getEmailsCallback(List<ReplyEmail> res) {
		if ((res == null || res.size() == 0) && _chkSendMailAsWell != null) {
			_chkSendMailAsWell.setValue(false);
			mailsField.setVisible(false);
		}
	}

	@Override
	public boolean doSubmit() {
		return onSubmitReply(false);
	}

	@Override
	public void saveDraft() {
		saveDraft(null);
	}

	/**
	 * A passed draft is adopted only when none is held yet; an existing _draft wins.
	 */
	public void saveDraft(Draft draft) {
		if (_draft == null) {
			_draft = draft;
		}
		onSubmitReply(true);
	}

	/**
	 * Recipients are checked only for real submits, so a draft can be saved with none. The return
	 * value means the submit started, not that it finished.
	 */
	private boolean onSubmitReply(boolean draft) {
		if (!draft && !checkRecipients()) {
			return false;
		}
		// Later steps in the flow read this flag to choose between saving a draft and sending.
		_saveDraft = draft;

		if (uploadInstantly) {
			return onSubmitReply2();
		}

		// Pending upload fields go through uploadAttach, and the flow resumes in
		// submitAttachCallback. Otherwise the comment is sent now as a draft, a plain reply, or a
		// reply built from the held draft.
		if (withAttachment()) {
			uploadAttach();
		} else {

			if (_saveDraft) {
				Draft d = getDraft();
				d.setData(getComment());
				submitDraft(d);

			} else if (!_fromDraft && _draft == null) {
				submitTicketReply(getComment());
			} else {
				submitTicketReplyFromDraft(getAttachments(), null);
			}
		}

		return true;
	}

	private boolean onSubmitReply2() {
		// Submitting is refused while uploads are still running.
		if (isUploading()) {
			AppGlobal.alert(AppGlobal.getAppConstants().uploadingAttachments());
			return false;
		}

		// The branches run in this order: send from an existing draft, save a draft, or send a new
		// comment.
		if (!_saveDraft && (_fromDraft || _draft != null)) {
			submitTicketReplyFromDraft(getAttachments(), null);
		} else if (_saveDraft) {
			final Draft draft = getDraft();
			final TicketComment comment = getComment();
			ArrayList<Attach> l = comment.getAttaches();
			ArrayList<TempAttach> tl = new ArrayList<TempAttach>();
			ArrayList<Attach> al = new ArrayList<Attach>();
			// TempAttach entries are split off and passed to moveTempAttachToDraft, and the rest
			// stay on the comment. For example, [TempAttach a, Attach b] gives tl=[a], al=[b].
			for (Attach a : l) {
				if (a instanceof TempAttach) {
					tl.add((TempAttach) a);
				} else {
					al.add(a);
				}
			}
			if (tl.size() > 0) {
				comment.setAttaches(al);
				ServiceProvider.getInstance().getUserService()
						.moveTempAttachToDraft(tl, draft, new LogoutCallback<ArrayList<DraftAttach>>() {
							@Override
							public void onFailure(Throwable throwable) {
								AppGlobal.handleRequestException(throwable);
							}

							@Override
							public void doSuccess(ArrayList<DraftAttach> draftAttaches) {
								if (draftAttaches != null && draftAttaches.size() > 0) {
									// A new draft without an ID takes the draftId of the first
									// returned attachment, so the following addDraft uses that ID.
									// An empty or null result submits nothing.
									if (draft.getID() <= 0) {
										draft.setID(draftAttaches.get(0).getDraftId());
									}
									comment.getAttaches().addAll(draftAttaches);
									draft.setData(comment);
									updateAttachmentsView(draftAttaches);
									submitDraft(draft);
								}
							}
						});
			} else {
				draft.setData(comment);
				submitDraft(draft);
			}
		} 
		else {
			final TicketComment comment = getComment();
			// getComment has already alerted the user when it returns null; true is still
			// returned.
			if (comment == null) {
				return true;
			}

			// In these modes temporary attachments are moved into the comment on the server, and
			// the returned comment is what gets sent. The forward modes and RESEND send the
			// comment with its attachments unchanged.
			if (_panelMode == Mode.MODIFY || _panelMode == Mode.REPLY || _panelMode == Mode.COMMENT) {
				ArrayList<Attach> l = comment.getAttaches();
				ArrayList<Attach> tl = new ArrayList<Attach>();
				ArrayList<Attach> al = new ArrayList<Attach>();
				for (Attach a : l) {
					if (a instanceof TempAttach) {
						tl.add(a);
					} else {
						al.add(a);
					}
				}
				if (tl.size() > 0) {
					comment.setAttaches(al);
					ServiceProvider.getInstance().getTicketService()
							.moveTempAttachToComment(comment, tl, new LogoutCallback<TicketComment>() {
								@Override
								public void onFailure(Throwable throwable) {
									AppGlobal.handleRequestException(throwable);
								}

								@Override
								public void doSuccess(TicketComment ticketComment) {
									if (ticketComment != null) {
										submitTicketReply(ticketComment);
									}
								}
							});
				} else {
					submitTicketReply(comment);
				}
			} else {
				submitTicketReply(comment);
			}
		}

		return true;
	}

	protected void submitAttachCallback(ArrayList<Attach> attaches) {
		// A null or empty upload result only shows an upload-failure alert.
		if (attaches != null && attaches.size() > 0) {
			if (!_saveDraft && (_fromDraft || _draft != null)) {
				submitTicketReplyFromDraft(getAttachments(), attaches);
			} else if (_saveDraft) {
				Draft draft = getDraft();
				// When no draft exists yet, the last uploaded entry is used only for its ID. For
				// [a1, a2, x], the draft ID becomes x's ID and only a1 and a2 are attached.
				if (_draft == null) {
					draft.setID(attaches.get(attaches.size() - 1).getID());
					attaches.remove(attaches.size() - 1);
				}
				for (Attach attach : attaches) {
					addAttachment(attach);
				}
				// The upload fields are cleared after their results have been added as
				// attachments.
				attachesPanel.removeAll();
				draft.setData(getComment());
				submitDraft(draft);
			} else {
				for (Attach attach : attaches) {
					addAttachment(attach);
				}
				attachesPanel.removeAll();
				submitTicketReply(getComment());
			}

		} else {
			AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
		}

	}

	private void submitTicketReply(TicketComment comment) {
		if (comment == null) {
			return;
		}
		// The "submitting" data flag blocks a second send until a callback resets it to "false".
		if ("true".equals(getData("submitting"))) {
			return;
		}
		setData("submitting", "true");

		// The dialog text shows mail sending for modes that always mail, and for REPLY when the
		// mail box is checked.
		if (_panelMode == Mode.FORWARD || _panelMode == Mode.FORWARD2 || _panelMode == Mode.RESEND || (_panelMode == Mode.REPLY && _chkSendMailAsWell.getValue())) {
			createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().sendingMail());
			AppGlobal.handleSendReplyEmail();
		} else {
			createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
		}

		int mode = -1;
		switch (_panelMode) {
		case REPLY:
			mode = 0;
			break;
		case FORWARD:
			mode = 1;
			break;
		case FORWARD2:
			mode = 5;
			break;
		case RESEND:
			mode = 2;
			break;
		case COMMENT:
			mode = 3;
			break;
		case MODIFY:
			mode = 4;
			break;
		default:
			break;
		}
		ServiceProvider.getInstance().getTicketService().replyTicket(comment, mode, new LogoutCallback<TicketComment>() {
			@Override
			public void onFailure(Throwable throwable) {
				setData("submitting", "false");
				closeWaitingDialog();

				String message = throwable.getMessage();
				// The server's "mail_send_failed" and "ticket_closed" messages get their own
				// alerts and still run submitReplyCallback. Other errors go to the generic
				// handler.
				if ("mail_send_failed".equals(message)) {
					AppGlobal.alert(AppGlobal.getAppConstants().sendFailed());
					submitReplyCallback(null);
				} else if ("ticket_closed".equals(message)) {

					AppGlobal.alert(AppGlobal.getAppConstants().txtTicketClosed());
					submitReplyCallback(null);
				} else {
					AppGlobal.handleRequestException(throwable);
				}
			}

			@Override
			public void doSuccess(TicketComment ticketComment) {
				// A null result alerts, but still runs the normal completion.
				if (ticketComment == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().replyTicketFailed());
				}
				submitReplyCallback(ticketComment);
				if (_panelMode == Mode.COMMENT || _panelMode == Mode.REPLY || _panelMode == Mode.MODIFY) {
					removeCommentAttachments();
				}

			}
		});

		// The template edit is sent at the same time as the reply, without waiting for it, and its
		// result is ignored.
		if (_ticketModifiedByTemplate) {
			ServiceProvider.getInstance().getTicketService().editTicket(_ticket, new LogoutCallback<Ticket>() {
				@Override
				public void onFailure(Throwable throwable) {

				}

				@Override
				public void doSuccess(Ticket ticket) {

				}
			});
		}

	}

	private void submitDraft(Draft draft) {
		if (draft == null) {
			return;
		}
		createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
		// The boolean tells addDraft whether a draft is already held. The stored result makes
		// later saves reuse it through getDraft.
		ServiceProvider.getInstance().getUserService().addDraft(draft, _draft != null, new LogoutCallback<Draft>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
				setData("submitting", "false");
				closeWaitingDialog();
			}

			@Override
			public void doSuccess(Draft draft) {
				setData("submitting", "false");
				closeWaitingDialog();

				if (draft == null) {
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
				} else {
					_draft = draft;
					saveDraftCallback(draft);
					removeCommentAttachments();
				}
			}
		});
	}

	private void submitTicketReplyFromDraft(ArrayList<Attach> draftAttaches, ArrayList<Attach> newAttaches) {
		TicketComment comment = getComment();
		if (comment == null) {
			return;
		}
		// The new attachments are sent when there is at least one; with none, the comment goes
		// out with null attachments and only draftAttaches are passed.
		if (newAttaches != null && newAttaches.size() > 0) {
			comment.setAttaches(newAttaches);
		} else {
			comment.setAttaches(null);
		}

		// Only REPLY (0) and COMMENT (3) get a code here; every other mode sends -1.
		int mode = -1;
		switch (_panelMode) {
		case REPLY:
			mode = 0;
			break;
		case COMMENT:
			mode = 3;
			break;
		default:
			break;
		}

		createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
		ServiceProvider.getInstance().getTicketService().replyTicketFromDraft(draftAttaches, comment, mode, new LogoutCallback<TicketComment>() {
			@Override
			public void onFailure(Throwable throwable) {
				setData("submitting", "false");
				closeWaitingDialog();
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(TicketComment comment) {
				setData("submitting", "false");
				closeWaitingDialog();
				if (comment != null) {
					submitReplyCallback(comment);
				} else {
					AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
				}
			}
		});
	}

	private Draft getDraft() {
		if (_draft != null) {
			return _draft;
		} else {
			Draft draft = new Draft();
			// REPLY drafts get type 4 and COMMENT drafts type 3; other modes keep Draft's default
			// type. The name is that type as text, for example "4".
			if (_panelMode == Mode.REPLY)
				draft.setType(4);
			else if (_panelMode == Mode.COMMENT)
				draft.setType(3);
			draft.setName(draft.getType() + "");
			return draft;
		}

	}

	private boolean checkRecipients() {
		if (_panelMode == Mode.COMMENT) {
			return true;
		}
		List<String> recipients = getRecipients();
		List<String> ccs = getCcs();

		// Mail-sending modes need at least one recipient or cc. For example, a REPLY with mail on,
		// no recipients and one cc passes.
		if ((_panelMode == Mode.RESEND || _panelMode == Mode.FORWARD || _panelMode == Mode.FORWARD2 || (_panelMode == Mode.REPLY && _chkSendMailAsWell.getValue()))
				&& (recipients == null || recipients.size() == 0) && (ccs == null || ccs.size() == 0)) {
			AppGlobal.alert(AppGlobal.getAppConstants().recipientsRequired());
			return false;
		}

		return true;
	}

	/**
	 * The returned comment is not used; completion clears the flag, closes the dialog and reports
	 * the ticket.
	 */
	public void submitReplyCallback(TicketComment ticketComment) {
		setData("submitting", "false");
		closeWaitingDialog();
		submitCallback(_ticket);
	}

	@Override
	protected void onClosingWaitingDialog() {
	}

	private TicketComment getComment() {
		boolean commented = true;
		String strComment = _commentEditor.getValue();
		// Text that is blank, or that stripTags reduces to an empty string, counts as no comment.
		if (strComment != null && strComment.trim().length() != 0) {
			String stripedComment = AppGlobal.stripTags(strComment);
			if (stripedComment == null || stripedComment.length() == 0) {
				commented = false;
			}
		} else {
			commented = false;
		}
		ArrayList<Attach> attachments = getAttachments();

		// Unless a draft is being saved, either a comment or a non-null attachment list is
		// required.
		if (!_saveDraft && attachments == null && !commented) {
			AppGlobal.alert(AppGlobal.getAppConstants().commentAttachmentRequired());
			return null;
		}
		TicketComment comment = new TicketComment();
		if ((_panelMode == Mode.REPLY || _panelMode == Mode.FORWARD || _panelMode == Mode.FORWARD2) && _changeTicketStatus.getSimpleValue() != null) {
			comment.setChangeStatus(_changeTicketStatus.getSimpleValue().getID());
		}

		if (_panelMode == Mode.REPLY) {
			comment.setSendMailAsWell(_chkSendMailAsWell.getValue());
		} else if (_panelMode == Mode.FORWARD || _panelMode == Mode.RESEND) {
			comment.setSendMailAsWell(true);
		} else if (_panelMode == Mode.COMMENT) {
			comment.setSendMailAsWell(false);
		} else if (_panelMode == Mode.MODIFY) {
			comment.setSendMailAsWell(false);
		}
		// Subject, recipients, ccs and reply-from address are filled in only when mail goes out.
		if (comment.sendMailAsWell()) {
			comment.setSubject(_subjectField.getValue());
			List<String> recipients = getRecipients();
			List<String> ccs = getCcs();
			comment.setRecipients(recipients);
			comment.setCcs(ccs);

			// The combo's value is a store entry that wraps the selected ReplyEmail.
			SimpleComboStore<ReplyEmail> simpleComboStore = (SimpleComboStore) _replyFromCombo.getValue();

			if (simpleComboStore != null) {
				ReplyEmail re = simpleComboStore.getValue();
				comment.setReplyEmail(re);
			}
		}

		comment.setContent(strComment);
		if (_visibleChk != null) comment.setVisible(_visibleChk.getValue());
		comment.setAttaches(attachments);
		comment.setTicketID(_ticket.getID());
		if (_timeSpentPanel != null) {
			comment.setTimeSpend(_timeSpentPanel.getTime());
		}
		// Reusing the edited comment's ID ties the new data to that comment.
		if (_comment != null) {
			comment.setID(_comment.getID());
		}
		return comment;

	}

	protected void initData(Ticket ticket) {
		if (ticket != null) {
			// The template's subject replaces the current one, and its description goes before the
			// existing editor text. For example, description "D" and editor "E" give "DE".
			_subjectField.setValue(ticket.getSubject());
			String v = _commentEditor.getValue();
			if (v == null)
				v = "";

			String d = ticket.getDescription();
			if (d == null) {
				d = "";
			}

			_commentEditor.setValue(d + v);
		}
	}

	@Override
	public void applyTicketTemplate(Ticket ticket) {
		initData(ticket);
		_ticketModifiedByTemplate = initOptionalData(ticket);
	}

	/**
	 * Each template field that is present is copied onto _ticket, and any one of them marks the
	 * ticket modified. Lists, sets and the property map are put into new collections.
	 */
	private boolean initOptionalData(Ticket ticket) {
		boolean modified = false;
		if (ticket.getFrom() != null) {
			_ticket.setFrom(ticket.getFrom());
			modified = true;
		}

		List<String> recipients = ticket.getRecipients();
		if (recipients != null && recipients.size() > 0) {
			_ticket.setRecipients(new ArrayList<>(recipients));
			modified = true;
		}

		if (ticket.getDueDate() != null) {
			_ticket.setDueDate(ticket.getDueDate());
			modified = true;
		}

		List<String> ccs = ticket.getCcs();
		if (ccs != null && ccs.size() > 0) {
			_ticket.setCcs(new ArrayList<>(ccs));
			modified = true;
		}

		// A priority of 0 or more is applied, so 0 counts; only a negative value is skipped.
		if (ticket.getPriority() >= 0) {
			_ticket.setPriority(ticket.getPriority());
			modified = true;
		}
		TicketCategory category = ticket.getCategory();
		if (category != null) {
			_ticket.setCategory(category);
			// A subcategory is taken only together with a category.
			TicketSubCategory subCategory = ticket.getSubCategory();
			if (subCategory != null) {
				_ticket.setSubCategory(subCategory);
			}
			modified = true;
		}

		if (ticket.getAssignTechs() != null && ticket.getAssignTechs().size() > 0) {
			_ticket.setAssignTechs(new HashSet<>(ticket.getAssignTechs()));
			modified = true;
		}
		if (ticket.getAssignees() != null) {
			_ticket.setAssignees(ticket.getAssignees());
			modified = true;
		}
		if (ticket.getCreator() != null) {
			_ticket.setCreator(ticket.getCreator());
			modified = true;
		}
		if (ticket.getStatus() != null) {
			_ticket.setStatus(ticket.getStatus());
			modified = true;
		}
		if (ticket.getLinkedProblemID() > 0) {
			_ticket.setLinkedProblemID(ticket.getLinkedProblemID());
			modified = true;
		}

		Map<Long, TicketCustomProperty> attrID2Prop = ticket.getCustomProperties();
		if (attrID2Prop != null) {
			HashMap<Long, TicketCustomProperty> clone = new HashMap<Long, TicketCustomProperty>(attrID2Prop);
			_ticket.setCustomProperties(clone);
			modified = true;
		}
		return modified;
	}

}
