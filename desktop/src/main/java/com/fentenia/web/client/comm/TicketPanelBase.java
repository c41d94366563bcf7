/*
 * Abstract base for the ticket and reply form panels, holding the parts they share: the To and Cc
 * address lists, the reply-from picker, attachment upload and display, the canned-reply and
 * ticket-template menus, and an HTML editor prefilled with a signature. Each address list lives as
 * a data entry on its container ("recipients" or "ccs"), and each saved attachment lives as data
 * on its row, so the getters read that state back instead of keeping separate fields. In instant
 * mode an attachment goes through addAttachField, then uploadAttach and startProgress, then
 * submitAttachCallback, then addAttachment, with updateFieldState switching the row between
 * uploading, failed and finished. Subclasses supply doSubmit and override the empty hooks
 * (submitCallback, handleSelectCannedReply, applyTicketTemplate, saveDraft and others) to react to
 * these events. _ticket and _draft must be set before the widgets that read them are built or
 * used.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.Label;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.ProgressBar;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Attach;
import com.fentenia.data.AttachProgress;
import com.fentenia.data.CannedReply;
import com.fentenia.data.CommentAttach;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketAttach;
import com.fentenia.data.TicketTemplate;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ClientBundle;
import com.fentenia.web.client.HelpDesk;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TicketPanelBase extends ContentPanel {
	/**
	 * Data key on a form or on the panel that marks a submit in flight; uploadAttach sets it to
	 * "true" and skips any call made while it is set.
	 */
	protected final static String SUBMITTING = "submitting";

	/**
	 * Static, so every panel on the page draws from one counter; field names and upload indexes
	 * stay distinct across panels.
	 */
	protected static int attachIndex = 1;
	protected final static int labelWidth = 100;
	protected final static String formDataWidth = "96%";
	protected final static String innerFormDataWidth = "100%";
	protected final static int COMBO_PAGE_LIMIT = 10;

	protected ConfirmDialog _waitingDialog;

	protected LayoutContainer _recipientsPanel;
	protected BeanModelComboBox<ModelUser> _recipientCombo;
	protected AdapterField _recipientField;

	protected SimpleComboBox2<ReplyEmail> _replyFromCombo;

	protected LayoutContainer ccPanel;
	protected ComboBox<BeanModel> ccCombo;
	protected AdapterField _ccField;

	private LayoutContainer _attachmentsView;
	protected AdapterField _attachmentsViewField;

	/**
	 * Attachments the user deleted from the view; removeTicketAttachments or
	 * removeCommentAttachments sends them to the server later.
	 */
	protected ArrayList<Attach> removedAttachments = new ArrayList<Attach>();

	protected LayoutContainer attachesPanel;

	protected Ticket _ticket;

	protected boolean _fromDraft = false;
	protected boolean _saveDraft = false;
	protected Draft _draft = null;
	/**
	 * When true, each chosen file uploads at once through its own multipart form with a progress
	 * bar; when false, rows are plain panels holding only the file field.
	 */
	protected boolean uploadInstantly = true;

	/**
	 * Indexes of upload forms that are uploading or have failed; finished, cancelled or removed
	 * forms leave it, and isUploading reports whether any remain.
	 */
	protected List<Integer> uploadingForm = new ArrayList<Integer>();

	private ConfirmDialog cannedReplyDialog;

	private ConfirmDialog confirmDialogTemplate;
	protected HorizontalPanel _descriptionRightPanel;

	public TicketPanelBase() {
		setScrollMode(Style.Scroll.AUTO);
		setHeaderVisible(false);
		setBorders(false);
		setBodyBorder(false);
	}

	protected void createReplyFromComboBox() {
		_replyFromCombo = new SimpleComboBox2<ReplyEmail>();
		_replyFromCombo.setFieldLabel(AppGlobal.getAppConstants().from());
		_replyFromCombo.setDisplayField("email");
		ListStore<SimpleComboStore<ReplyEmail>> store = new ListStore<SimpleComboStore<ReplyEmail>>();
		_replyFromCombo.setStore(store);

		// The fetch is asynchronous, so the combo starts empty and fills when the reply arrives;
		// initReplyFromEmails runs before the subclass hook so the hook sees the combo already
		// filled and selected.
		ServiceProvider.getInstance().getEmailService().getUserReplyEmails(AppGlobal.getCurrentUser(), new LogoutCallback<ArrayList<ReplyEmail>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<ReplyEmail> res) {
				initReplyFromEmails(res);
				getEmailsCallback(res);
			}
		});
	}

	/**
	 * Needs _ticket to be non-null, since its recipients are read with no check. Every reply
	 * address is added to the store; the selection is the first address whose lowercased text
	 * contains some lowercased ticket recipient. If a recipient string is a substring of the
	 * second reply address only, that second address is chosen. If nothing matches, the first
	 * store entry is used, but only when no value is set yet. A null or empty result leaves the
	 * combo unchanged.
	 */
	protected void initReplyFromEmails(List<ReplyEmail> res) {
		List<String> recipients = _ticket.getRecipients();
		SimpleComboStore<ReplyEmail> setValue = null;
		if (res != null && res.size() > 0) {
			for (ReplyEmail re : res) {
				SimpleComboStore<ReplyEmail> s = new SimpleComboStore<ReplyEmail>(re.getEmail(), re, "email");
				_replyFromCombo.getStore().add(s);
				String email = re.getEmail().toLowerCase();
				// Once a match is found, later addresses are still added to the store but no
				// longer tested.
				if (setValue == null && recipients != null) {
					for (String e : recipients) {
						if (e != null && email.contains((e.toLowerCase()))) {
							setValue = s;
							break;
						}
					}
				}
			}
			if (setValue != null) {
				_replyFromCombo.setValue(setValue);
			} else if (_replyFromCombo.getValue() == null && _replyFromCombo.getStore().getCount() > 0) {
				_replyFromCombo.setValue(_replyFromCombo.getStore().getAt(0));
			}
		}
	}

	protected void getEmailsCallback(List<ReplyEmail> replyEmails) {
	}

	protected void createRecipientsPanel() {
		_recipientsPanel = new LayoutContainer();
		_recipientsPanel.setLayoutOnChange(true);
		_recipientsPanel.setStyleName("to-panel");
		// The list stored here is the single source for the To addresses; addRecipient and the
		// remove links change it, and getRecipients returns it.
		_recipientsPanel.setData("recipients", new ArrayList<String>());

		_recipientCombo = new BeanModelComboBox<ModelUser>();
		_recipientCombo.setDisplayField("email");
		_recipientCombo.setMinChars(1);
		_recipientCombo.setPageSize(COMBO_PAGE_LIMIT);
		_recipientCombo.setHideTrigger(true);
		_recipientCombo.setEmptyText(AppGlobal.getAppConstants().infoEnterAddMoreEmail());
		_recipientCombo.setToolTip(AppGlobal.getAppConstants().infoEnterAddMoreEmail());

		RpcProxy proxy = new RpcProxy() {
			@Override
			protected void load(Object o, final AsyncCallback asyncCallback) {
				final BasePagingLoadConfig c = (BasePagingLoadConfig) o;
                // The paging config may arrive without a property map, so one is created before
                // the email_user flag is added for the user search.
                Map<String, Object> props = c.getProperties();
                if (props == null)
                    props = new HashMap<String, Object>();
                props.put("email_user", "true");
                c.setProperties(props);
				ServiceProvider.getInstance().getUserService().getUsers(c, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};

		final BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
		ListStore<BeanModel> store = new ListStore<BeanModel>(loader);

		_recipientCombo.setStore(store);

		_recipientsPanel.add(_recipientCombo);
		_recipientCombo.setWidth("90%");
		_recipientCombo.setMinListWidth(500);

		_recipientCombo.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				// Key code 13 is Enter; it turns the typed text into an address chip, ignoring
				// blank text and addresses already in the list.
				if (event.getKeyCode() == 13) {
					List<String> recipients = (List<String>) _recipientsPanel.getData("recipients");
					final String to = _recipientCombo.getRawValue();
					if (to == null || to.trim().length() == 0) {
						return;
					}
					if (recipients.contains(to)) {
						return;
					}

					addRecipient(to);
				}
			}
		});

		_recipientField = new AdapterField(_recipientsPanel);
		_recipientField.setFieldLabel(AppGlobal.getAppConstants().toInEmail());
	}

	/**
	 * Creates the recipient list if it is missing and ignores duplicates, so each address has one
	 * chip. The chip shows the HTML-escaped address and a remove link that drops both the list
	 * entry and the chip. The combo is cleared so the next address can be typed.
	 */
	protected void addRecipient(final String v) {
		List<String> recipients = (List<String>) _recipientsPanel.getData("recipients");
		if (recipients == null) {
			recipients = new ArrayList<String>();
			_recipientsPanel.setData("recipients", recipients);
		}
		if (recipients.contains(v)) {
			return;
		}

		recipients.add(v);

		final HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("to-item-panel adapter-field-panel");
		final Html txt = new Html(SafeHtmlUtils.htmlEscape(v));
		// The raw address is kept on the chip so the remove handler deletes exactly this entry
		// from the list.
		hp.setData("to", v);
		txt.setStyleAttribute("font-size", "10px");
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		hp.add(txt, td);
		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		hp.add(new Html("<div>&nbsp;</div>"), td);
		final Anchor lnk = new Anchor("<span style=\"font-size:10px\">" + AppGlobal.getAppConstants().txtRemove() + "</span>", true);
		td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("60px");
		hp.add(lnk, td);

		lnk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				String to = hp.getData("to");
				List<String> recipients = (List<String>) _recipientsPanel.getData("recipients");
				recipients.remove(to);
				_recipientsPanel.remove(hp);
			}
		});
		_recipientCombo.setValue(null);
		_recipientsPanel.add(hp);
	}

	protected void createCcPanel() {
		ccPanel = new LayoutContainer();
		ccPanel.setStyleName("cc-panel");
		// Same scheme as the To panel: the "ccs" list on this container holds the Cc addresses
		// that getCcs returns.
		ccPanel.setData("ccs", new ArrayList<String>());

		ccCombo = new ComboBox<BeanModel>();
		ccCombo.setPageSize(COMBO_PAGE_LIMIT);
		ccCombo.setMinChars(1);
		ccCombo.setHideTrigger(true);
		ccCombo.setName("ccemail");
		ccCombo.setDisplayField("email");
		ccCombo.setEmptyText(AppGlobal.getAppConstants().infoEnterAddMoreEmail());
		ccCombo.setToolTip(AppGlobal.getAppConstants().infoEnterAddMoreEmail());

		RpcProxy emailProxy = new RpcProxy() {
			@Override
			protected void load(Object o, final AsyncCallback asyncCallback) {
				final BasePagingLoadConfig c = (BasePagingLoadConfig) o;
                Map<String, Object> props = c.getProperties();
                if (props == null)
                    props = new HashMap<String, Object>();
                props.put("email_user", "true");
                c.setProperties(props);
				ServiceProvider.getInstance().getUserService().getUsers(c, AppGlobal.getAsyncCallback(asyncCallback));
			}
		};
		final BasePagingLoader emailLoader = new BasePagingLoader(emailProxy, new BeanModelReader());
		ListStore<BeanModel> emailStore = new ListStore<BeanModel>(emailLoader);
		ccCombo.setStore(emailStore);

		ccPanel.add(ccCombo);

		// The Reply All link appears only when the ticket already has more than one recipient, and
		// _ticket must be set before this method runs for the link to appear.
		if (_ticket != null && _ticket.getRecipients() != null && _ticket.getRecipients().size() > 1) {
			Anchor lnk = new Anchor("Reply All", true);

			lnk.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent clickEvent) {
					// Merges the ticket's recipients and Ccs and adds each one as a Cc, except
					// addresses already in To or Cc and the currently chosen reply-from address.
					// For example, with recipients [a, b], Ccs [c] and reply-from b, only a and c
					// become Cc chips. This reads _replyFromCombo, so createReplyFromComboBox must
					// have run first.
					ArrayList<String> list1 = _ticket.getRecipients();
					ArrayList<String> list2 = _ticket.getCcs();

					List<String> recipients = (List<String>) _recipientsPanel.getData("recipients");
					List<String> ccs = (List<String>) ccPanel.getData("ccs");

					String from = null;
					SimpleComboStore<ReplyEmail> simpleComboStore = _replyFromCombo.getValue();
					if (simpleComboStore != null) {
						ReplyEmail re = simpleComboStore.getValue();
						from = re.getEmail();
					}

					ArrayList<String> list = new ArrayList<String>();
					if (list1 != null) {
						list.addAll(list1);
					}
					if (list2 != null) {
						list.addAll(list2);
					}

					for (String s : list) {
						if ((recipients != null && recipients.contains(s)) || (ccs != null && ccs.contains(s)) || s.equals(from)) {
							continue;
						}
						addCc(s);
					}
				}
			});

			ccPanel.add(lnk);
		}

		ccCombo.setWidth("90%");
		ccCombo.setMinListWidth(500);

		ccCombo.addKeyListener(new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == 13) {
					// A picked suggestion adds the user's user name, not the typed text; with no
					// picked model the raw text is used. Blank text and addresses already listed
					// are ignored.
					BeanModel bm = ccCombo.getValue();
					String v = ccCombo.getRawValue();
					if (bm != null) {
						ModelUser md = (ModelUser) bm.getBean();
						v = md.getUserName();
					}
					List<String> ccs = (List<String>) ccPanel.getData("ccs");
					if (v != null && v.trim().length() > 0 && !ccs.contains(v)) {
						addCc(v);
					}
				}
			}
		});

		_ccField = new AdapterField(ccPanel);
		_ccField.setFieldLabel(AppGlobal.getAppConstants().cc());
	}

	/**
	 * Mirrors addRecipient for the Cc list. It also forces a layout afterwards, since this
	 * container is not set to relayout on change.
	 */
	protected void addCc(final String v) {
		List<String> ccs = (List<String>) ccPanel.getData("ccs");
		if (ccs == null) {
			ccs = new ArrayList<String>();
			ccPanel.setData("ccs", ccs);
		}
		if (ccs.contains(v)) {
			return;
		}

		ccs.add(v);

		final HorizontalPanel hp = new HorizontalPanel();
		hp.setStyleName("cc-item-panel adapter-field-panel");
		Html txt = new Html(SafeHtmlUtils.htmlEscape(v));
		hp.setData("cc", v);

		txt.setStyleAttribute("font-size", "10px");
		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		hp.add(txt, td);
		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		hp.add(new Html("<div>&nbsp;</div>"), td);
		final Anchor lnk = new Anchor("&nbsp;<span style=\"cursor:pointer;font-size:10px\">(" + AppGlobal.getAppConstants().txtRemove() + ")</span>", true);

		td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		td.setWidth("60px");
		hp.add(lnk, td);

		lnk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				String cc = (String) hp.getData("cc");
				List<String> ccs = (List<String>) ccPanel.getData("ccs");
				ccs.remove(cc);
				ccPanel.remove(hp);
			}
		});
		ccCombo.setValue(null);
		ccPanel.add(hp);

		ccPanel.layout();
	}

	protected Button createCannedReplyButton() {
		Button btnCannedReply = new Button(AppGlobal.getAppConstants().cannedReply());
		btnCannedReply.setStyleName("app-header-btn btn-canned-reply");
		final Menu menuCannedReply = new Menu();
		btnCannedReply.setMenu(menuCannedReply);
		btnCannedReply.setIcon(AbstractImagePrototype.create(ClientBundle.INSTANCE.cannedReply()));
		// The menu is filled on mouse-over instead of at construction, so the canned replies are
		// fetched only when the user first reaches for the button.
		btnCannedReply.addListener(Events.OnMouseOver, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent be) {
				loadCannedReply(menuCannedReply);
			}
		});

		return btnCannedReply;
	}

	private void loadCannedReply(final Menu menuCannedReply) {
		// The "canned_reply" flag is set before the request goes out, so later hovers do not fetch
		// again or rebuild the menu while the first fetch runs. createCannedReply resets it to
		// "false" so the next hover reloads the list with the new entry.
		if (!"true".equals(getData("canned_reply")) || getData("canned_reply") == null) {
			setData("canned_reply", "true");
			menuCannedReply.removeAll();
			ServiceProvider.getInstance().getCannedReplyService().getCannedReplies(new LogoutCallback<ArrayList<CannedReply>>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(ArrayList<CannedReply> cannedReplies) {
					// A null list means the fetch failed on the server side; the menu then stays
					// empty, and the flag stays set, so later hovers do not fetch again.
					if (cannedReplies == null) {
						AppGlobal.alert(AppGlobal.getAppConstants().getCannedReplyFailed());
						return;
					}

					for (final CannedReply cannedReply : cannedReplies) {
						MenuItem item = new MenuItem(cannedReply.getName(), new SelectionListener<MenuEvent>() {
							@Override
							public void componentSelected(MenuEvent menuEvent) {
								handleSelectCannedReply(cannedReply);
							}
						});
						menuCannedReply.add(item);
					}

					MenuItem itemCreate = new MenuItem(AppGlobal.getAppConstants().txtCreateNew() + "...", new SelectionListener<MenuEvent>() {
						@Override
						public void componentSelected(MenuEvent menuEvent) {
							createCannedReply();
						}
					});

					menuCannedReply.add(new SeparatorMenuItem());
					menuCannedReply.add(itemCreate);
				}
			});
		}
	}

	protected void handleSelectCannedReply(CannedReply cannedReply) {
	}

	protected void handleCreateCannedReply(CannedReply cannedReply) {
	}

	private void createCannedReply() {
		// After a new canned reply is saved, the dialog is hidden, the menu is marked for reload,
		// and the new reply is applied at once through the same hook a menu pick uses.
		final AddCannedReplyPanel p = new AddCannedReplyPanel(null) {
			@Override
			protected void submitCallback(CannedReply cannedReply) {
				TicketPanelBase.this.cannedReplyDialog.setVisible(false);
				TicketPanelBase.this.setData("canned_reply", "false");
				TicketPanelBase.this.handleSelectCannedReply(cannedReply);
			}
		};
		cannedReplyDialog = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};

		cannedReplyDialog.setHeadingHtml(AppGlobal.getAppConstants().addCannedReply());
		cannedReplyDialog.setAutoWidth(false);
		cannedReplyDialog.setWidth(750);
		cannedReplyDialog.show();
	}

	/**
	 * When no chips exist but the combo still holds typed text, that text counts as the single
	 * recipient. The returned list is the same object stored on the panel, so this added entry and
	 * any change a caller makes stay in the panel's state. Before createRecipientsPanel runs, it
	 * returns a new empty list.
	 */
	protected List<String> getRecipients() {
		List<String> recipients = new ArrayList<String>();
		if (_recipientsPanel != null) {
			recipients = (List<String>) _recipientsPanel.getData("recipients");
			String s = _recipientCombo.getRawValue();
			if (recipients.size() == 0 && s != null && s.trim().length() > 0) {
				recipients.add(s);
			}
		}

		return recipients;
	}

	/**
	 * Same rule as getRecipients for Cc: typed text is used only when no chips exist. It also
	 * allows the stored list to be null, and it returns the stored list itself.
	 */
	protected List<String> getCcs() {
		List<String> ccs = new ArrayList<String>();
		if (ccPanel != null) {
			ccs = (List<String>) ccPanel.getData("ccs");
			String s = ccCombo.getRawValue();
			if ((ccs == null || ccs.size() == 0) && s != null && s.trim().length() > 0) {
				if (ccs == null) {
					ccs = new ArrayList<String>();
				}
				ccs.add(s);
			}
		}

		return ccs;
	}

	protected void saveDraftCallback(Draft draft) {

	}

	protected void submitCallback(Ticket ticket) {
		_ticket = ticket;
	}

	protected void onClosingWaitingDialog() {

	}

	/**
	 * Every Hide of the waiting dialog, from user action or code, reaches the
	 * onClosingWaitingDialog hook.
	 */
	protected void createWaitingDialog(String title, String message) {
		_waitingDialog = AppGlobal.createWaitingDialog(title, message, true);
		_waitingDialog.addListener(Events.Hide, new Listener<ComponentEvent>() {
			@Override
			public void handleEvent(ComponentEvent be) {
				onClosingWaitingDialog();
			}
		});
	}

	protected void closeWaitingDialog() {
		if (_waitingDialog != null) {
			_waitingDialog.setVisible(false);
		}
	}

	protected HorizontalPanel getAttachTools() {
		// The add-attachment link appends a new file row to attachesPanel each time it is clicked;
		// getAttachmentsField must have built that panel first.
		Anchor lnk = new Anchor("<span class=\"c\" style=\"font-size:12px\">" + AppGlobal.getAppConstants().txtAddAttach() + "</span>", true);
		lnk.setStyleName("lnk-add-attach");
		lnk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				addAttachField();
			}
		});
		HorizontalPanel hp = new HorizontalPanel();

		final Label label = new Label(AppGlobal.getAppConstants().labelAttach() + ":&nbsp;");
		label.setStyleName("x-form-item-label");
		hp.add(label, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		hp.add(new Html("&nbsp;&lt;"), new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		hp.add(lnk, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		hp.add(new Html("&gt;"), new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
		hp.add(new Html("&nbsp;"));

		return hp;
	}

	/**
	 * Builds one attachment row and adds it to attachesPanel, so getAttachmentsField must have run
	 * first. In instant mode the row sits inside its own multipart POST form, and picking a file
	 * starts uploadAttach. In deferred mode the bare row is added and the file is sent later by
	 * the subclass. The status widgets are tagged with the "on-uploading" or "on-retry" style
	 * classes that updateFieldState uses to show or hide them.
	 */
	protected FileUploadField addAttachField() {
		final FormPanel form = new FormPanel();
		form.setPadding(0);
		form.setHeaderVisible(false);
		form.setBorders(false);
		form.setBodyBorder(false);
		form.setMethod(FormPanel.Method.POST);
		form.setEncoding(FormPanel.Encoding.MULTIPART);

		final HorizontalPanel hp = new HorizontalPanel();
		hp.setTableWidth("100%");
		hp.setSpacing(2);
		hp.setStyleName("adapter-field-panel");

		FileUploadField field = new FileUploadField();
		// Post-increment: with attachIndex at 1 the field is named "attach_1" and the counter
		// moves to 2.
		field.setName("attach_" + attachIndex++);

		TableData td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		if (uploadInstantly) {
			td.setWidth("310px");
			field.setWidth(350);
		} else {
			td.setWidth("510px");
			field.setWidth(500);
		}
		hp.add(field, td);

		if (uploadInstantly) {

			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			ProgressBar progressBar = new ProgressBar();
			progressBar.addStyleName("on-uploading");
			progressBar.setVisible(false);
			hp.add(progressBar, td);

			td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
			Html html = new Html("Upload failed.");
			html.setStyleName("on-retry upload-failed");
			html.setStyleAttribute("color", "red");
			html.setStyleAttribute("paddingLeft", "16px");
			html.setVisible(false);
			hp.add(html, td);

			// Read after the increment above, so in that example the form index is 2, one more
			// than the number in the field name; the server and the progress polling use this
			// index.
			final int index = attachIndex;

			form.setAction(AppGlobal.getBaseURL() + "AttachServlet.hd?index=" + index);
			form.setData("index", index);

			// The form's Submit event fires when the multipart post completes; the handler then
			// asks the server which attachment that upload produced.
			form.addListener(Events.Submit, new Listener<FormEvent>() {
				@Override
				public void handleEvent(FormEvent be) {
					submitAttachCallback(form);
				}
			});
			field.addListener(Events.OnChange, new Listener<ComponentEvent>() {
				@Override
				public void handleEvent(ComponentEvent be) {
					uploadAttach(form);
				}
			});
		}

		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);
		Html html = new Html("Uploading...");
		html.setStyleName("file-uploading on-uploading");
		html.setVisible(false);
		hp.add(html, td);

		Anchor lnkRetry = new Anchor("Retry");
		lnkRetry.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				uploadAttach(form);
			}
		});

		LayoutContainer c = new LayoutContainer();
		c.setVisible(false);
		lnkRetry.setStyleName("on-retry");
		c.setStyleName("c-upload-retry on-retry");
		c.add(lnkRetry);

		hp.add(c, td);

		Anchor lnkCancel = new Anchor(AppGlobal.getAppConstants().cancel());
		lnkCancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				// Cancelling stops the progress timer, if any, and removes the whole form in
				// instant mode or the bare row otherwise, so the row can no longer report progress
				// or count as uploading.
				uploadingForm.remove((Integer) form.getData("index"));
				if (uploadInstantly) {
					if (form.getData("timer") != null) {
						Timer timer = form.getData("timer");
						timer.cancel();
					}

					attachesPanel.remove(form);
				} else {
					attachesPanel.remove(hp);
				}
			}
		});
		lnkCancel.setStyleName("file-upload-cancel on-uploading");
		td = new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE);

		c = new LayoutContainer();
		c.setVisible(false);
		c.setStyleName("c-upload-cancel on-uploading");
		c.add(lnkCancel);

		hp.add(c, td);

		c = new LayoutContainer();
		c.setStyleName("c-upload-remove on-uploading");
		Anchor lnkRemove = new Anchor("&nbsp;<span style=\"font-size:10px\">(" + AppGlobal.getAppConstants().txtRemove() + ")</span>", true);
		c.add(lnkRemove);
		td = new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE);
		// The spacer Html is added with no table data; the right-aligned data set above applies
		// only to the remove container below it.
		hp.add(new Html("&nbsp;"));
		td.setWidth("60px");
		hp.add(c, td);

		lnkRemove.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Unlike cancel, removal in deferred mode leaves uploadingForm untouched, which
				// holds only instant-upload indexes.
				if (uploadInstantly) {
					uploadingForm.remove((Integer) form.getData("index"));
					if (form.getData("timer") != null) {
						Timer timer = form.getData("timer");
						timer.cancel();
					}
					attachesPanel.remove(form);
				} else {
					attachesPanel.remove(hp);
				}
			}
		});

		if (uploadInstantly) {
			form.add(hp);
			attachesPanel.add(form);
		} else {
			attachesPanel.add(hp);
		}

		return field;
	}

	// state 0: uploading, 1: upload failed, anything else: upload finished
	protected void updateFieldState(FormPanel form, int state) {
		// Does nothing before getAttachmentsField has built attachesPanel, or for a null form.
		if (attachesPanel == null) {
			return;
		}

		if (form == null) {
			return;
		}

		final Integer formIndex = form.getData("index");

		if (state == 0 || state == 1) {
			// The row is the form's first item, as placed by addAttachField. The file field always
			// stays visible. Items tagged "on-uploading" show only while uploading (state 0), and
			// every other item, such as the failure text and retry link, shows only on failure
			// (state 1).
			HorizontalPanel hp = (HorizontalPanel) form.getItem(0);
			List<Component> items = hp.getItems();
			for (Component item : items) {
				if (item instanceof FileUploadField) {
					continue;
				}
				if (item.getStyleName() != null && item.getStyleName().contains("on-uploading")) {
					item.setVisible(state == 0);
				} else {
					item.setVisible(state == 1);
				}
			}

			// A failed form stays in uploadingForm, so isUploading keeps reporting true until the
			// row is retried to completion, cancelled or removed.
			if (!uploadingForm.contains(formIndex)) {
				uploadingForm.add(formIndex);
			}
		} else {
			// Any state other than 0 or 1 means finished: the form leaves the uploading set and
			// its row disappears from the panel, because the saved file is then shown through
			// addAttachment.
			uploadingForm.remove(formIndex);
			attachesPanel.remove(form);
		}
	}

	private void uploadAttach(final FormPanel form) {
		final String primaryAction = form.getAction();

		String action = primaryAction;

		// The SUBMITTING flag makes a second change event or a retry click a no-op while a post is
		// in flight; only a failed progress poll clears it.
		if ("true".equals(form.getData(SUBMITTING))) {
			return;
		}

		form.setData(SUBMITTING, "true");

		// The ticket ID is sent only for a ticket not opened from a draft; the draft ID is added
		// whenever a draft exists. The contains checks keep a parameter from appearing twice.
		if (_ticket != null && !_fromDraft && !action.contains("&tid=")) {
			action += ("&tid=" + _ticket.getID());
		}
		if (_draft != null && !action.contains("&did=")) {
			action += ("&did=" + _draft.getID());
		}

		if (_saveDraft && !action.contains("&" + "_utp" + "=")) {
			action = action + "&" + "_utp" + "=" + "upload_draft";
		}
		action.replace("&" + "_utp" + "=[^&]*", "");
		action = action + "&" + "_utp" + "=" + "upload_temp";

		// The action with extra parameters is used only for this submit; restoring the original
		// afterwards means a retry starts again from the bare index URL.
		form.setAction(action);
		form.submit();
		updateFieldState(form, 0);
		form.setAction(primaryAction);
		startProgress(form);
	}

	/**
	 * Does nothing unless the row holds a progress bar, which exists only in instant mode. The bar
	 * is reset to 0% and a timer polls the server every 500 ms for this form's index. The timer is
	 * stored on the form, so a retry reuses it rather than stacking a second poller, and cancel
	 * and remove can stop it.
	 */
	private void startProgress(final FormPanel form) {
		HorizontalPanel hp = (HorizontalPanel) form.getItem(0);
		List<Component> items = hp.getItems();
		ProgressBar bar = null;

		final int formIndex = (Integer) form.getData("index");

		for (final Component item : items) {
			if (item instanceof ProgressBar) {
				bar = (ProgressBar) item;
			}
		}

		if (bar == null) {
			return;
		}

		final ProgressBar progressBar = bar;

		progressBar.setWidth(150);
		progressBar.updateProgress(0, "0% Completed.");

		Timer timer = null;
		if (form.getData("timer") != null) {
			timer = (Timer) form.getData("timer");
		} else {
			timer = new Timer() {
				@Override
				public void run() {
					final Timer self = this;
					ServiceProvider.getInstance().getMainService().submitAttachProgress(formIndex, new LogoutCallback<AttachProgress>() {
						@Override
						public void onFailure(Throwable throwable) {
							// A failed poll marks the row as failed, clears the SUBMITTING flag so
							// Retry can post again, and stops polling.
							updateFieldState(form, 1);
							form.setData(SUBMITTING, "false");
							self.cancel();
						}

						@Override
						public void doSuccess(AttachProgress progress) {
							// A total of 0 means the server has no size yet, so the bar is left as
							// is. Otherwise the fraction is completed over total: 30 of 120 gives
							// 0.25 and the text "25% Completed". Polling stops once completed
							// reaches total.
							if (progress.getTotal() > 0) {
								progressBar.updateProgress(progress.getCompleted() * 1.0 / progress.getTotal(), (int) (progress.getCompleted() * 1.0 / progress.getTotal() * 100) + "% Completed");
								if (progress.getCompleted() >= progress.getTotal()) {
									self.cancel();
								}
							}
						}
					});
				}
			};

			form.setData("timer", timer);
		}

		timer.scheduleRepeating(500);
	}

	protected void uploadAttach() {
	}

	/**
	 * Only the first returned attachment is used, since each form carries one file. It is added to
	 * the view before state 2 removes the upload row. An empty or null list leaves the row and its
	 * uploading state as they are.
	 */
	private void submitAttachCallback(final FormPanel form) {
		ServiceProvider.getInstance().getMainService().submitAttachCallback((Integer) form.getData("index"), new LogoutCallback<ArrayList<Attach>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
			}

			@Override
			public void doSuccess(ArrayList<Attach> attaches) {
				if (attaches != null && attaches.size() > 0) {
					addAttachment(attaches.get(0));
					updateFieldState(form, 2);
				}
			}
		});
	}

	/**
	 * Deferred-mode counterpart: asks the server for the attachments of the last upload, clears
	 * this panel's SUBMITTING flag, closes the waiting dialog on either outcome, and passes the
	 * list to the subclass hook.
	 */
	protected void submitAttachCallback() {
		ServiceProvider.getInstance().getMainService().submitAttachCallback(new LogoutCallback<ArrayList<Attach>>() {
			@Override
			public void onFailure(Throwable throwable) {
				AppGlobal.handleRequestException(throwable);
				setData(SUBMITTING, "false");
				closeWaitingDialog();
			}

			@Override
			public void doSuccess(ArrayList<Attach> attaches) {
				setData(SUBMITTING, "false");
				closeWaitingDialog();
				submitAttachCallback(attaches);
			}
		});
	}

	/**
	 * Skips the call when nothing was removed. Any reply other than "succeed" counts as failure
	 * and raises an alert. The list is not cleared here.
	 */
	protected void removeTicketAttachments() {
		if (removedAttachments != null && removedAttachments.size() > 0) {
			ServiceProvider.getInstance().getTicketService().removeTicketAttachments(removedAttachments, new LogoutCallback<String>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(String s) {
					if (!"succeed".equals(s)) {
						AppGlobal.alert(AppGlobal.getAppConstants().removeAttachmentFailed());
					}
				}
			});
		}
	}

	/**
	 * Same as removeTicketAttachments, but sends the list to the comment-attachment removal
	 * service.
	 */
	protected void removeCommentAttachments() {
		if (removedAttachments != null && removedAttachments.size() > 0) {
			ServiceProvider.getInstance().getTicketService().removeCommentAttachments(removedAttachments, new LogoutCallback<String>() {
				@Override
				public void onFailure(Throwable throwable) {
					AppGlobal.handleRequestException(throwable);
				}

				@Override
				public void doSuccess(String s) {
					if (!"succeed".equals(s)) {
						AppGlobal.alert(AppGlobal.getAppConstants().removeAttachmentFailed());
					}
				}
			});
		}
	}

	protected void submitAttachCallback(List<Attach> attaches) {

	}

	protected boolean isUploading() {
		return uploadingForm.size() > 0;
	}

	/**
	 * Inspects only rows that are direct HorizontalPanel children of attachesPanel, which is the
	 * deferred-mode layout; instant-mode rows sit inside a FormPanel and are not seen here. A row
	 * counts when its file field is enabled, its input is not disabled and it holds a value.
	 */
	protected boolean withAttachment() {
		boolean withAttach = false;

		if (attachesPanel == null) {
			return withAttach;
		}

		int m = attachesPanel.getItemCount();

		for (int i = 0; i < m; ++i) {
			Widget w = attachesPanel.getItem(i);
			if (w instanceof HorizontalPanel) {
				int hm = ((HorizontalPanel) w).getItemCount();
				for (int j = 0; j < hm; ++j) {
					Widget wj = ((HorizontalPanel) w).getItem(j);
					if (wj instanceof FileUploadField) {
						FileUploadField field = (FileUploadField) wj;
						if (field.isEnabled() && !field.getFileInput().isDisabled() && field.getValue() != null) {
							withAttach = true;
							break;
						}
					}
				}
			}
		}

		return withAttach;
	}

	/**
	 * For every displayed row whose attachment ID matches one of the given draft attachments, the
	 * row is dropped and re-added for the draft attachment, so those rows move to the end of the
	 * view. Draft attachments with no matching row are not added, and nothing happens before
	 * createAttachmentsView runs.
	 */
	protected void updateAttachmentsView(List<DraftAttach> attachments) {
		List<Attach> l = new ArrayList<Attach>();
		List<HorizontalPanel> remItems = new ArrayList<HorizontalPanel>();
		if (_attachmentsView != null) {
			List<Component> items = _attachmentsView.getItems();
			for (Component item : items) {
				if (item instanceof HorizontalPanel) {
					Attach attach = item.getData("attachment");
					if (attach != null) {
						for (DraftAttach newAttach : attachments) {
							if (attach.getID() == newAttach.getID()) {
								remItems.add((HorizontalPanel) item);
								l.add(newAttach);
							}
						}
					}
				}
			}

			for (HorizontalPanel hp : remItems) {
				_attachmentsView.remove(hp);
			}

			for (Attach attach : l) {
				addAttachment(attach);
			}
		}
	}

	/**
	 * Reads the attachment stored on each view row, so renames made through the row's link, which
	 * change that object, are included.
	 */
	protected ArrayList<Attach> getAttachments() {
		ArrayList<Attach> attachments = new ArrayList<Attach>();
		if (_attachmentsView != null) {
			List<Component> items = _attachmentsView.getItems();
			if (items != null && items.size() > 0) {
				for (Component item : items) {
					if (item instanceof HorizontalPanel) {
						Attach attach = item.getData("attachment");
						if (attach != null) {
							attachments.add(attach);
						}
					}
				}
			}
		}

		return attachments;
	}

	/**
	 * Replaces attachesPanel with a new, empty container each call, so rows added earlier are no
	 * longer reachable through it.
	 */
	protected AdapterField getAttachmentsField() {
		attachesPanel = new LayoutContainer();
		attachesPanel.setStyleName("attach-fields-panel");
		attachesPanel.setBorders(false);
		attachesPanel.setLayoutOnChange(true);
		AdapterField adapterField = new AdapterField(attachesPanel);
		adapterField.setHideLabel(true);

		return adapterField;
	}

	public abstract boolean doSubmit();

	/**
	 * The field is added to this panel but stays hidden until addAttachment shows it.
	 */
	protected void createAttachmentsView() {
		_attachmentsView = new LayoutContainer();
		_attachmentsView.setLayoutOnChange(true);
		_attachmentsView.setStyleName("attach-view-panel");
		_attachmentsViewField = new AdapterField(_attachmentsView);
		_attachmentsViewField.setFieldLabel(AppGlobal.getAppConstants().txtAttaches());

		add(_attachmentsViewField, new FormData(formDataWidth));

		_attachmentsViewField.setVisible(false);
	}

	/**
	 * Needs createAttachmentsView to have run first. The view is shown only when the ticket has
	 * attachments; otherwise it stays hidden.
	 */
	protected void initTicketAttachments() {
		if (_ticket != null) {
			List<Attach> attaches = _ticket.getAttaches();
			if (attaches != null && attaches.size() > 0) {
				for (Attach attach : attaches) {
					addAttachment(attach);
				}
			} else {
				_attachmentsViewField.setVisible(false);
			}
		} else {
			_attachmentsViewField.setVisible(false);
		}
	}

	/**
	 * Each row keeps its Attach object as "attachment" data, which getAttachments,
	 * updateAttachmentsView and the row handlers read back. Clicking the name opens a rename
	 * dialog that rejects blank input and changes the display name on the object itself. The
	 * delete icon records the attachment in removedAttachments and hides the whole field once the
	 * last row is gone.
	 */
	protected void addAttachment(final Attach attach) {
		final HorizontalPanel hp = new HorizontalPanel();
		hp.setTableWidth("100%");
		hp.setStyleName("attach-item-panel");
		hp.setData("attachment", attach);

		String attachType = "";
		String url = AppGlobal.getBaseURL() + "AttachServlet.hd?attachID=" + attach.getID();
		if (attach instanceof TicketAttach) {
			attachType = "ticket";
		} else if (attach instanceof CommentAttach) {
			attachType = "comment";
		} else if (attach instanceof TempAttach) {
			attachType = "temp";
			url += ("&temp=" + URL.encode(attach.getName()) + "&displayName=" + URL.encode(attach.getDisplayName()));
		} else if (attach instanceof DraftAttach) {
			attachType = "draft";
			url += ("&draftId=" + ((DraftAttach) attach).getDraftId() + "&draft=" + URL.encode(attach.getName()) + "&displayName=" + URL.encode(attach.getDisplayName()));
		}

		url += "&attachType=" + attachType;

		// The display name is HTML-escaped because the anchor renders its text as HTML; the rename
		// handler escapes the new name the same way.
		final Anchor fileLink = new Anchor("<a href=\"#\">"+SafeHtmlUtils.htmlEscape(attach.getDisplayName())+"</a>", true);

		fileLink.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				final Attach attach = (Attach)hp.getData("attachment");
				final InputDialog dlg = new InputDialog("Rename File", 350, 120, "Rename to", attach.getDisplayName()) {
					@Override
					protected void okPressed() {
						String value = getFirstField().getValue();
						if (value == null || value.trim().length() == 0) {
							AppGlobal.alert("Name cannot be empty.");
							return;
						}
						attach.setDisplayName(value);
						fileLink.setHTML("<a href=\"#\">"+SafeHtmlUtils.htmlEscape(attach.getDisplayName())+"</a>");
						getWindow().hide();
					}
				};

				dlg.setVisible(true);
			}
		});

		hp.add(fileLink);
		final Anchor lnk = new Anchor("<img src=\"./img/hd/icon_delete.gif\">", true);
		lnk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				removedAttachments.add((Attach) hp.getData("attachment"));
				_attachmentsView.remove(hp);
				if (_attachmentsView.getItemCount() == 0) {
					_attachmentsViewField.setVisible(false);
				}
			}
		});
		TableData td = new TableData(Style.HorizontalAlignment.CENTER, Style.VerticalAlignment.MIDDLE);
		td.setWidth("16px");
		hp.add(lnk, td);

		_attachmentsView.add(hp);

		_attachmentsViewField.setVisible(true);
	}

	protected HtmlEditor createHtmlEditor(Component... components) {
		HtmlEditor editor = new HtmlEditor();
		fillSignature(editor);

		return editor;
	}

	/**
	 * End users get no signature. Otherwise the personal signature, with newlines turned into
	 * <br>, is appended after a line break; the customer-wide email signature is used only when
	 * the personal one is blank.
	 */
	private void fillSignature(HtmlEditor editor) {
		if (AppGlobal.getCurrentUser().isEndUser()) {
			return;
		}

		String v = editor.getValue();
		if (v == null) {
			v = "";
		}

		String signature = AppGlobal.getPrefPersonal().getPrefGeneral().getSignature().replaceAll("\n", "<br>");
		if (signature != null && signature.trim().length() > 0) {
			v += ("<br>" + signature);
		} else {
			String emailSignature = AppGlobal.getPrefCustomer().getPrefCustomerSettings().getEmailSignature();
			if (emailSignature != null && emailSignature.trim().length() > 0) {
				v += ("<br>" + emailSignature);
			}
		}

		editor.setValue(v);
	}

	public static void insertSeparator(HorizontalPanel hp, TableData tableData, int index) {
		Html html = new Html("|");
		html.setStyleName("separator-text");
		hp.insert(html, index, tableData);
	}

	public static void addSeparator(HorizontalPanel hp, TableData tableData) {
		Html html = new Html("|");
		html.setStyleName("separator-text");
		hp.add(html, tableData);
	}

	/**
	 * The template menu is built once here and rebuilt on every click, so templates added since
	 * then appear.
	 */
	public HorizontalPanel createApplyTemplateTool(Button createButton) {
		final Menu templateMenu = new Menu();
		renderMenuItems(templateMenu);

		final HorizontalPanel c = new HorizontalPanel();
		c.setSpacing(2);
		c.setStyleName("ticket-top-component");
		c.setHorizontalAlign(Style.HorizontalAlignment.LEFT);

		final Anchor lnk = new Anchor("<span>" + AppGlobal.getAppConstants().applyTemplate() + "</span>", true);
		lnk.setStyleName("lnk-apply-template");
		lnk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent clickEvent) {
				renderMenuItems(templateMenu);
				templateMenu.show(c);
			}
		});
		c.add(lnk);

		addSeparator(c, null);
		c.add(createButton, new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE));
		// Whatever label the caller gave the button is replaced with "Submit".
		createButton.setHtml("Submit");
		c.setVerticalAlign(Style.VerticalAlignment.MIDDLE);
		return c;
	}

	private void renderMenuItems(final Menu templateMenu) {
		templateMenu.removeAll();
		List<TicketTemplate> ticketTemplates = HelpDesk.getInitialData().templates;

		if (ticketTemplates != null && ticketTemplates.size() > 0) {
			for (TicketTemplate template : ticketTemplates) {
				String lbl = template.getName();
				// Names longer than 20 characters are cut to 17 plus "...", so menu labels are at
				// most 20 characters; a 25-character name keeps its first 17 characters.
				if (lbl.length() > 20) {
					lbl = lbl.substring(0, 17) + "...";
				}
				MenuItem item = new MenuItem(lbl, new SelectionListener<MenuEvent>() {
					@Override
					public void componentSelected(MenuEvent menuEvent) {
						// The template is read back from the clicked item's data, where it was
						// stored below, rather than from the loop variable.
						TicketTemplate template = (TicketTemplate) menuEvent.getItem().getData("template");
						applyTicketTemplate(template.getTicket());
					}
				});
				item.setData("template", template);
				templateMenu.add(item);
			}

			templateMenu.add(new SeparatorMenuItem());
			templateMenu.add(createTemplateMenuItem());
		} else {
			// With no templates, the menu holds only the create-new entry, with no separator.
			templateMenu.add(createTemplateMenuItem());
		}

	}

	private MenuItem createTemplateMenuItem() {
		return new MenuItem(AppGlobal.getAppConstants().txtCreateNew() + "...", new SelectionListener<MenuEvent>() {
			@Override
			public void componentSelected(MenuEvent menuEvent) {
				createTicketTemplate();
			}
		});
	}

	private void createTicketTemplate() {
		final AddTicketTemplatePanel p = new AddTicketTemplatePanel(null) {
			@Override
			protected void submitCallback(TicketTemplate template) {
				// A newly saved template is applied at once, then the dialog is hidden.
				TicketPanelBase.this.applyTicketTemplate(template.getTicket());
				TicketPanelBase.this.confirmDialogTemplate.setVisible(false);
			}
		};

		confirmDialogTemplate = new ConfirmDialog(p, true) {
			@Override
			public void doOk() {
				p.doSubmit();
			}
		};

		confirmDialogTemplate.setHeadingHtml(AppGlobal.getAppConstants().addTicketTemplate());
		confirmDialogTemplate.setLayout(new FitLayout());
		confirmDialogTemplate.setAutoSize(false);
		confirmDialogTemplate.setSize(800, 610);
		confirmDialogTemplate.show();
	}

	protected void applyTicketTemplate(Ticket ticket) {
	}

	public HorizontalPanel getDescriptionRightPanel() {
		return _descriptionRightPanel;
	}

	public void saveDraft() {
	}

	/**
	 * _descriptionRightPanel is set only by createHtmlEditorPanel with nonEndUser true, so that
	 * must run first or hp is null.
	 */
	public void addSaveAsDraftButton() {
		HorizontalPanel hp = getDescriptionRightPanel();
		Button saveDraft = new Button(AppGlobal.getAppConstants().saveAsDraft(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent buttonEvent) {
				saveDraft();
			}
		});
		hp.add(new Label("&nbsp;&nbsp;&nbsp;&nbsp;"));
		hp.add(saveDraft);
	}

	protected HtmlEditor createHtmlEditorPanel(boolean nonEndUser, final String labelText) {
		HtmlEditor editor = null;
		// For staff users, the label goes in its own row with the canned-reply button on the
		// right, and the editor hides its own label. End users get a plainly labelled comment
		// editor without the button. Either way the editor gets the signature from
		// createHtmlEditor.
		if (nonEndUser) {
			HorizontalPanel hp = new HorizontalPanel();
			hp.setTableWidth("100%");
			final Label label = new Label(labelText);
			label.setStyleName("x-form-item-label");
			hp.add(label, new TableData(Style.HorizontalAlignment.LEFT, Style.VerticalAlignment.MIDDLE));
			hp.add(new Html("<div>&nbsp;</div>"));
			_descriptionRightPanel = new HorizontalPanel();
			_descriptionRightPanel.add(createCannedReplyButton());
			hp.add(_descriptionRightPanel, new TableData(Style.HorizontalAlignment.RIGHT, Style.VerticalAlignment.MIDDLE));

			add(hp, new FormData(formDataWidth));

			editor = createHtmlEditor();
			editor.setHideLabel(true);
		} else {
			editor = createHtmlEditor();
			editor.setFieldLabel(AppGlobal.getAppConstants().labelComment());
		}
		editor.setHeight(120);

		return editor;
	}

	/**
	 * Used by uploadAttach to add the draft ID to upload requests.
	 */
	public void setDraft(Draft draft) {
		_draft = draft;
	}
}
