/*
 * Builds the form for creating or editing a ticket, a problem-type ticket or a template, and for
 * saving the form as a draft. The constructor fixes the mode (_ticket, _ticketType, _fromDraft),
 * then createPanel builds the widgets and prefills them: subject and assignees, optional fields
 * chosen by role and type, custom attribute fields loaded asynchronously, the description and
 * attachments. getTicket reads all widgets back into a new Ticket. Submission starts in onSubmit,
 * runs checkFields, then goes through onSubmit2 or the upload callback submitAttachCallback, and
 * ends in addTicket, editTicket, addTicketFromDraft or submitDraft. The _saveDraft and _draft
 * state picks the branch, and a "submitting" data flag blocks repeated submitTicket calls.
 */
package com.fentenia.web.client.comm;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.common.client.ui.UIUtils;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MenuEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.event.WindowEvent;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.Field;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.HtmlEditor;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.form.TimeField;
import com.extjs.gxt.ui.client.widget.layout.ColumnData;
import com.extjs.gxt.ui.client.widget.layout.ColumnLayout;
import com.extjs.gxt.ui.client.widget.layout.FormData;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.extjs.gxt.ui.client.widget.menu.Menu;
import com.extjs.gxt.ui.client.widget.menu.MenuItem;
import com.extjs.gxt.ui.client.widget.menu.SeparatorMenuItem;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Widget;
import com.fentenia.data.Attach;
import com.fentenia.data.CannedReply;
import com.fentenia.data.CustomAttribute;
import com.fentenia.data.Draft;
import com.fentenia.data.DraftAttach;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.ReplyEmail;
import com.fentenia.data.TempAttach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketCustomProperty;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.data.ModelCategory;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.client.data.ModelUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds both the widgets and the form's mode. Because the mode decides which widgets exist, many
 * widget fields stay null in some modes, and most readers check them before use.
 */
public class TicketPanel extends TicketPanelBase {
	protected TextField<String>                 		_subjectField;
    protected HtmlEditor                        	    _descEditor;
    protected LayoutContainer							_optionalPanel;
    protected LayoutContainer 							_customPanel;
    protected ComboBox<BeanModel>                       _categoryCombo;
    protected ComboBox<BeanModel>                       _subCategoryCombo;
    protected SimpleComboBox2<TicketStatus>                      _statusCombo;
    protected SimpleComboBox2<Short>                      		 _priorityCombo;
    protected AdapterField                              _assigneesField;
    protected LayoutContainer                           _assigneesPanel;
    protected ComboBox<BeanModel> 						_onBehalfOf;
    private final String                                ASSIGNEE_TEXT = "assignees";
    /**
     * _customAttributes and _customFields are parallel lists: each attribute of type 0 to 5 adds
     * one field in the same order, so field i edits attribute i. Both stay null until the
     * asynchronous load in getCustomFields returns a non-empty list.
     */
    protected List<CustomAttribute>                     _customAttributes;
    protected List<Field>							    _customFields;
    protected ComboBox<BeanModel> 					    _problemCombo;
    /**
     * Created only when the user may set a due date and stay null otherwise; getTicket then keeps
     * the edited ticket's old due date.
     */
    private DateField                                   _dueDateField;
    private TimeField                                   _dueTimeField;
    /**
     * Compared against TicketType constants; the constructors that take no type pass 0.
     */
    private long 										_ticketType;

    /**
     * Blank form with no ticket; every constructor delegates down to the three-argument one.
     */
    public TicketPanel(){
    	this(null);
	}
    
    public TicketPanel(Ticket ticket) {
        this(ticket, 0);
    }

    public TicketPanel(long type){
    	this(null, type);
    }
    
    public TicketPanel(Ticket ticket, long ticketType) {
        this(ticket, ticketType, false);
    }

    /**
     * The mode fields must be set before createPanel, because createPanel and its helpers read
     * them to decide which widgets to build and whether to prefill them from the ticket.
     */
    public TicketPanel(Ticket ticket, long ticketType, boolean fromDraft) {
    	_ticketType = 0;
        _ticket = ticket;
        _ticketType = ticketType;
        _fromDraft = fromDraft;

        setStyleAttribute("padding", "10px");
        FormLayout fl = new FormLayout(FormPanel.LabelAlign.TOP);
        fl.setLabelWidth(100);
        setLayout(fl);
        setScrollMode(Style.Scroll.AUTO);
        // The Submit event fires when the form's own submission completes, which is how the upload
        // path started by uploadAttach in onSubmit resumes.
        addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent be) {
                submitAttachCallback();
            }
        });
        createPanel();
    }

    /**
     * After rendering, looks for an enclosing Window so that the description editor grows when the
     * window is maximized and shrinks back when it is restored.
     */
    @Override
    public void onRender(Element element, int index) {
        super.onRender(element, index);

        Widget parent = getParent();
        // Inside a tab the window sits two levels above the TabItem, so the lookup climbs past it
        // before the Window check.
        if (parent instanceof TabItem) {
            parent = parent.getParent().getParent();
        }

        if (parent instanceof Window) {
            ((Window)parent).addListener(Events.Maximize, new Listener<WindowEvent>() {
                public void handleEvent(WindowEvent be) {
                    // 400 and 200 pixels are the editor heights for the maximized and the restored
                    // window.
                    setDescEditorHeight(400);
                }
            });

            ((Window)parent).addListener(Events.Restore, new Listener<WindowEvent>() {
                public void handleEvent(WindowEvent be) {
                    setDescEditorHeight(200);
                }
            });
        }
    }

    /**
     * Continues a submission after an upload. The list holds the uploaded files and, when a new
     * ticket or draft is being created, a last entry whose ID names the new record. The branches
     * follow the same order as onSubmit2. A null or empty list means the upload produced nothing,
     * and only an alert is shown.
     */
    protected void submitAttachCallback(ArrayList<Attach> attaches) {
        if (attaches!=null && attaches.size()>0) {
        	// When the form is not saving a draft but came from one, or already holds a saved one,
        	// the ticket is created from the draft's attachments plus the new uploads.
        	if(!_saveDraft && (_fromDraft || _draft!=null)){
        		submitTicketFromDraft(getAttachments(), attaches);
        	}else if(_ticket!=null && _ticketType==TicketType.TYPE_PROBLEM)
        		submitTicketFromTicket(getAttachments(), attaches);
        	else if(_saveDraft){
        		// getDraft reuses _draft when one is held; otherwise it builds a new one, which
        		// then takes its ID from the last uploaded entry.
        		Draft draft = getDraft();
        		if(_draft==null){
        			// the last uploaded entry carries the new draft id
        			draft.setID(attaches.get(attaches.size()-1).getID());
        			attaches.remove(attaches.size()-1);
        		}
        		for(Attach attach : attaches){
        			addAttachment(attach);
                }
                // The uploads are now in the attachment list through addAttachment, so the pending
                // upload rows are emptied before the draft is built.
                attachesPanel.removeAll();

                // getTicket must run after addAttachment so that the ticket stored in the draft
                // includes the new files.
                draft.setData(getTicket());
                submitDraft(draft);
        	}else{
        		// For a new ticket the last entry only carries the ID and is not a file. With
        		// three entries and no _ticket, only the first two are added and the third's ID
        		// becomes the ticket ID; when editing, all three are files.
        		int n = attaches.size();
        		if(_ticket==null) n--;
        		for(int i=0;i<n;i++){
        			addAttachment(attaches.get(i));
        		}
                attachesPanel.removeAll();
                
                Ticket ticket = getTicket();
                if (_ticket == null)
                	ticket.setID(attaches.get(attaches.size()-1).getID());
            
                submitTicket(ticket);
        	}
        } else {
            // No entries came back, so the submission stops here.
            AppGlobal.alert(AppGlobal.getAppConstants().uploadFileFailed());
        }
    }

    /**
     * Submission path used when attachments were uploaded instantly into temporary storage. It
     * returns false and does nothing while an upload is still running. Otherwise it dispatches the
     * work and returns true at once, before any server reply. In the draft and plain-ticket
     * branches, temporary attachments are first moved on the server, and the submission continues
     * in that call's callback.
     */
    private boolean onSubmit2(){
    	if (isUploading()) {
            AppGlobal.alert(AppGlobal.getAppConstants().uploadingAttachments());
            return false;
        }

        // Same branch order as submitAttachCallback, but there are no new uploads to add.
        if(!_saveDraft && (_fromDraft || _draft!=null)){
        	submitTicketFromDraft(getAttachments(), null);
        }else if(_ticket!=null && _ticketType==TicketType.TYPE_PROBLEM)
        	submitTicketFromTicket(getAttachments(), null);
        else if(_saveDraft){
            final Draft draft = getDraft();
            final Ticket t = getTicket();
            // Splits the attachments: TempAttach entries are still in temporary storage and must
            // be moved to the draft, and the rest already belong to it.
            ArrayList<Attach> l = t.getAttaches();
            ArrayList<Attach> al =  new ArrayList<Attach>();
            ArrayList<TempAttach> tl = new ArrayList<TempAttach>();
            for(Attach a : l)
               if(a instanceof TempAttach)
            	   tl.add((TempAttach)a);
                else al.add(a);
            
            if(tl.size() > 0){
            	// The ticket keeps only the settled attachments; the moved ones are appended in
            	// the callback once the server returns them.
            	t.setAttaches(al);
                ServiceProvider.getInstance().getUserService().moveTempAttachToDraft(tl, draft, new LogoutCallback<ArrayList<DraftAttach>>(){

					@Override
					public void onFailure(Throwable throwable) {
						AppGlobal.handleRequestException(throwable);						
					}

					@Override
					public void doSuccess(ArrayList<DraftAttach> draftAttaches) {
		            	// If the move returns nothing, the draft is not saved and no message is
		            	// shown.
		            	if (draftAttaches!=null && draftAttaches.size() > 0) {
		                    // A draft saved for the first time has no ID yet, so it takes the
		                    // draft ID that the server put on the first moved attachment.
		                    if(draft.getID()<=0)
		                    	draft.setID(draftAttaches.get(0).getDraftId());
		                    
		                    t.getAttaches().addAll(draftAttaches);
		                    draft.setData(t);
		                    updateAttachmentsView(draftAttaches);
		                    submitDraft(draft);
		            	}											
					}
                });
                
            }else{
            	draft.setData(t);
            	submitDraft(draft);
            }
        }else{
        	final Ticket ticket = getTicket();
        	ArrayList<Attach> l = ticket.getAttaches();
            ArrayList<Attach> tl = new ArrayList<Attach>();
            ArrayList<Attach> al = new ArrayList<Attach>();
            for(Attach a : l)
	           if(a instanceof TempAttach)
	        	   tl.add(a);
	            else al.add(a);	        	
        	// Temporary attachments are moved onto the ticket on the server first, and the ticket
        	// returned by that call, not the local one, is the one submitted.
        	if(tl.size() > 0){
        		ticket.setAttaches(al); 
                createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
        		ServiceProvider.getInstance().getTicketService().moveTempAttachToTicket(ticket, tl, new LogoutCallback<Ticket>(){
					@Override
					public void onFailure(Throwable throwable) {
						closeWaitingDialog();
                        AppGlobal.handleRequestException(throwable);						
					}

					@Override
					public void doSuccess(Ticket ticket) {
						// Closed before submitTicket opens its own waiting dialog.
						closeWaitingDialog();
						if(ticket!=null)
		        			submitTicket(ticket);						
					}
        		});
        	}else submitTicket(ticket);        	    
        }
    	return true;
    }
    
    /**
     * Uses the same draft-based service call; oldAttaches are the attachments already on the form.
     */
    private void submitTicketFromTicket(ArrayList<Attach> oldAttaches, ArrayList<Attach> newAttaches){
    	submitTicketFromDraft(oldAttaches, newAttaches);
    }

    /**
     * Builds the ticket from the form and passes it, with the existing attachments, to
     * addTicketFromDraft. When newAttaches has two or more entries, the last one only carries the
     * new ticket ID: for [a, b, c] the ticket gets c's ID and the attachments [a, b]. The list
     * passed in is shortened in place. With null or a single entry, the ticket is sent with no new
     * attachments.
     */
    private void submitTicketFromDraft(ArrayList<Attach> draftAttaches, ArrayList<Attach> newAttaches){
    	Ticket ticket = getTicket();
    	if(newAttaches!=null && newAttaches.size()>1){
    		long ticketId = newAttaches.get(newAttaches.size()-1).getID();
    		ticket.setID(ticketId);
    		newAttaches.remove(newAttaches.size()-1);
    		ticket.setAttaches(newAttaches);
    	}
    	else ticket.setAttaches(null);
    	addTicketFromDraft(draftAttaches, ticket);
    }
    
    /**
     * Creates the ticket on the server from the draft attachments and the built ticket. Both
     * callbacks reset the "submitting" flag that submitTicket checks and close the waiting dialog
     * opened here. A null result is reported as a failed add.
     */
    private void addTicketFromDraft(ArrayList<Attach> draftAttaches, Ticket ticket){
        createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
        ServiceProvider.getInstance().getTicketService().addTicketFromDraft(draftAttaches, ticket, new LogoutCallback<Ticket>() {
            public void onFailure(Throwable throwable) {
                setData("submitting", "false");
                closeWaitingDialog();
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(Ticket ticket) {
                setData("submitting", "false");
                if (ticket != null) {
                	submitCallback(ticket);
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                }
                closeWaitingDialog();
            }
        });
    }
    
    @Override
    protected void initReplyFromEmails(List<ReplyEmail> res) {
        String strMail = (_ticket == null) ? "" : _ticket.getFrom();
        if (_ticketType == TicketType.TYPE_TEMPLATE) {
        	_replyFromCombo.getStore().add(new SimpleComboStore<ReplyEmail>("-", null, "email"));
        }
        if (res!=null && res.size()>0) {
            for(ReplyEmail re : res) {
                SimpleComboStore<ReplyEmail> s = new SimpleComboStore<ReplyEmail>(re.getEmail(), re, "email");
                _replyFromCombo.getStore().add(s);
                if (re.getEmail().equals(strMail)) {
                	_replyFromCombo.setValue(s);
                }
            }
            if (_replyFromCombo.getValue() == null && _replyFromCombo.getStore().getCount()>0) {
            	_replyFromCombo.setValue(_replyFromCombo.getStore().getAt(0));
            }
        }
    }

    /**
     * Builds the form top to bottom; the order of the add calls is the order on screen.
     */
    protected void createPanel() {
        // subject
        createSubjectField();

        FormLayout l = new FormLayout();
        l.setLabelAlign(FormPanel.LabelAlign.TOP);
        l.setLabelWidth(100);
        // Added empty before its rows exist; setLayoutOnChange makes it lay out again as
        // createOptionalFields adds them.
        _optionalPanel = new LayoutContainer(l);
        _optionalPanel.setLayoutOnChange(true);
        add(_optionalPanel, new FormData("96%"));
        
        // Must run after _optionalPanel exists, because it adds its rows to that panel.
        createOptionalFields();

        l = new FormLayout();
        l.setLabelAlign(FormPanel.LabelAlign.TOP);
        // Reserved above the description even though its fields arrive later from an asynchronous
        // call, so they still appear in this slot.
        _customPanel = new LayoutContainer(l);
        _customPanel.setLayoutOnChange(true);
        add(_customPanel, new FormData("96%"));
       
        // description
        String t = AppGlobal.getAppConstants().labelDescription();
        // The red asterisk marks the description as required; templates get no marker.
        if(_ticketType!=TicketType.TYPE_TEMPLATE)
        	t += "<span style=\"color:red;font-size:10px\">*</span>";
         _descEditor = createHtmlEditorPanel(AppGlobal.isAdmin() || AppGlobal.isTechnician() || AppGlobal.isRoot(), t);
        _descEditor.setName("description");
        add(_descEditor, new FormData("96%"));
        
        // attachments
        if(_ticketType!=TicketType.TYPE_TEMPLATE){
        	createAttachmentsView();	
        	add(getAttachTools(), new FormData("96%")); 
        	add(getAttachmentsField(), new FormData("96%")); 
        }

        // The custom fields are only requested here and added later in the callback.
        // initOptionalData and initData need the widgets built above, so they come last.
        getCustomFields();
        initOptionalData(_ticket);
        initData(_ticket);
    }

    @Override
    protected void handleSelectCannedReply(CannedReply cannedReply) {
        handleCreateCannedReply(cannedReply);
    }

    @Override
    protected void handleCreateCannedReply(CannedReply cannedReply) {
        // Appends instead of replacing, and treats a null editor value as empty: existing text
        // "Hi" plus the reply "Thanks" gives "HiThanks".
        String v = _descEditor.getValue();
        if (v == null) v = "";
        _descEditor.setValue(v + cannedReply.getReply());
    }

    /**
     * End users get the subject alone at 96% width. Every other role gets a row with the subject
     * at 60% and the assignee picker at 40%, because createColumnField splits two fields into 0.6
     * and 0.4 columns.
     */
    private void createSubjectField() {
        _subjectField = new TextField<String>();
        _subjectField.setName("subject");
        String lbl = AppGlobal.getAppConstants().labelSubject();
        if(_ticketType!=TicketType.TYPE_TEMPLATE)
        	lbl += "<span style=\"color:red;font-size:10px\">*</span>";
        
        _subjectField.setFieldLabel(lbl);

        boolean isEndUser = AppGlobal.getCurrentUser().getRole() == User.ROLE_ENDUSER;
        boolean withAssigneesField = !isEndUser;
        if (withAssigneesField) {
            createAssigneesToField();
            createColumnField(null, true, _subjectField, _assigneesField);
        } else {
            add(_subjectField, new FormData("96%"));
        }
        _subjectField.focus();
    }

    /**
     * Builds the assignee picker: a panel of removable name chips followed by a drop-down link
     * that opens a menu of technicians. The menu is filled asynchronously from getAllTechnicians,
     * so it is empty if opened before the reply arrives. The link is the panel's last item, and
     * addAssignees inserts chips before it, so it must stay last.
     */
    protected void createAssigneesToField() {
        _assigneesPanel = new LayoutContainer();
        _assigneesField = new AdapterField(_assigneesPanel);
        _assigneesField.setFieldLabel(AppGlobal.getAppConstants().labelAssignTo());
        _assigneesPanel.setStyleName("cc-panel");
        _assigneesPanel.setStyleAttribute("position", "relative");
        _assigneesPanel.setHeight(22);
        _assigneesPanel.setLayoutOnChange(true);

        final Menu m = new Menu();
        m.setStyleAttribute("background", "white");

        ServiceProvider.getInstance().getUserService().getAllTechnicians( new LogoutCallback<ArrayList<ModelUser>>(){
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(ArrayList<ModelUser> modelUsers) {
                // For sub customers the menu starts with an entry for User.SUPER, labelled with
                // the super customer's name when one is known.
                if(AppGlobal.getCustomer().isSub()){
                	String s = User.SUPER.getName();
                    if(AppGlobal.getSuperCustomer()!=null)
                        s = AppGlobal.getSuperCustomer().getName();
                    MenuItem mi = new MenuItem(s, new SelectionListener<MenuEvent>() {
                        public void componentSelected(MenuEvent menuEvent) {
                            addAssignee(User.SUPER);
                        }
                    });
                    mi.setData("user", User.SUPER);
                    m.add(mi);

                    // The menu width follows the assignee panel's width at the time the reply
                    // arrives.
                    m.setWidth(_assigneesPanel.getWidth());
                }
            	if (modelUsers != null) {
            		// The separator is added only when technicians follow it.
            		if(modelUsers.size()>0)
            			m.add(new SeparatorMenuItem());
                    for(ModelUser md : modelUsers) {
                        MenuItem mi = new MenuItem(md.getName(), new SelectionListener<MenuEvent>() {
                            public void componentSelected(MenuEvent menuEvent) {
                                // The user is read back from the clicked item's data, which is set
                                // below, and items without one are ignored.
                                MenuItem itm = (MenuItem)menuEvent.getItem();
                                User d = (User)itm.getData("user");
                                if (d == null) return;
                                addAssignee(d);
                            }
                        });
                        mi.setData("user", md.getUser());
                        m.add(mi);
                    }

                    m.setWidth(_assigneesPanel.getWidth());
                }
            }
        });

        // The link has empty HTML; its look comes from the lnk-drop-down style.
        Anchor lnk = new Anchor("", true);
        lnk.setStyleName("lnk-drop-down");
        lnk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                m.show(_assigneesPanel);
            }
        });

        _assigneesPanel.add(lnk);
    }

    /**
     * Adds a chip unless an equal user is already shown. It compares each chip's stored user with
     * equals, then addAssignees repeats the check by name, so the user is skipped if either check
     * matches.
     */
    private void addAssignee(User user) {
    	List<Component> l = _assigneesPanel.getItems();
        boolean added = false;
        for (Component c : l) {
            if (!(c instanceof LayoutContainer)) {
                continue;
            }

            final LayoutContainer lc = (LayoutContainer)c;
            User u = (User)lc.getData("user");
            if (u.equals(user)){
                added = true;
                break;
            }
        }

        if(!added)
        	addAssignees(user);
    }

    /**
     * Inserts a chip unless a chip with the same user name exists. Each chip floats left, shows
     * the name and an "x" link that removes it, and stores the user under "user"; getTicket reads
     * that back to set the assigned technicians.
     */
    private void addAssignees(User user) {
        if (_assigneesPanel != null) {
            List<Component> l = _assigneesPanel.getItems();
            for (Component c : l) {
                if (c instanceof LayoutContainer) {
                    User u = (User)c.getData("user");
                    if (u != null && u.getName().equals(user.getName())) {
                        return;
                    }
                }
            }
        }        	
    	
    	final LayoutContainer lc = new LayoutContainer();
        lc.setStyleName("assignees-item");
        lc.setStyleAttribute("float", "left");
        lc.setData("user", user);

        String name = user.getName();
        // The SUPER placeholder shows the super customer's name for a sub customer and the
        // customer's own name for a super customer; otherwise it keeps its own name.
        if (User.SUPER.equals(user)) {
            if (AppGlobal.getCustomer().isSub() && AppGlobal.getSuperCustomer()!=null) {
                name = AppGlobal.getSuperCustomer().getName();
            }else if (AppGlobal.getCustomer().isSuper()) {
                name = AppGlobal.getCustomer().getName();
            }
        }

        Text t = new Text(name);
        t.setTagName("span");
        lc.add(t);
        Anchor lnk = new Anchor("x");
        lnk.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent clickEvent) {
                _assigneesPanel.remove(lc);
            }
        });
        lc.add(lnk);

        // Inserting at size minus one keeps the drop-down link last: with only the link, the chip
        // goes to index 0; with two chips and the link, it goes to index 2.
        _assigneesPanel.insert(lc, _assigneesPanel.getItems().size()-1);
    }

    /**
     * Chooses the extra fields from the user's role and the form mode. Mail fields go only to
     * technicians, admins and root, and only when creating a ticket, editing a template or working
     * from a draft. Priority and category are built for every role. Then, for those same three
     * roles, the type picks one more row; end users get nothing further.
     */
    private void createOptionalFields() {
        int role = AppGlobal.getCurrentUser().getRole();
        if (role==User.ROLE_TECHNICIAN || role==User.ROLE_ADMIN || role==User.ROLE_ROOT) {
            if (_ticket == null || _ticketType == TicketType.TYPE_TEMPLATE || _fromDraft) {
                createMailFields();
            }
        }
        
        createPriorityCategoryFields();
        
        if (role==User.ROLE_TECHNICIAN || role==User.ROLE_ADMIN || role==User.ROLE_ROOT) {
            // On a request form opened on an existing ticket, the ticket's own type decides, and
            // the draft flag chooses new-style over edit-style fields. For example, a technician
            // editing a problem-type ticket not from a draft gets createEditProblemFields.
            if (_ticketType==TicketType.TYPE_REQUEST) {
                if (_ticket == null) {
                    createRequestFields();
                } else {
                    if (_ticket.getType()!=null && _ticket.getType().getID()==TicketType.TYPE_PROBLEM) {
                        if (_fromDraft) {
                            createProblemFields();
                        } else {
                            createEditProblemFields();
                        }
                    } else {
                        if (_fromDraft) {
                            createRequestFields();
                        } else {
                            createEditRequestFields();
                        }
                    }
                }
            } else if(_ticketType == TicketType.TYPE_TEMPLATE){
            	createTemplateFields();
            } else {
                if (_ticket == null) {
                    createProblemFields();
                } else {
                    createEditProblemFields();
                }
            }
        }
    }
    
    /**
     * With three fields and no first6 flag, the row splits into 30%, 30% and 40%.
     */
    protected void createPriorityCategoryFields(){
        createPriorityField();
        createCategoryField();
        createColumnField(_optionalPanel, _priorityCombo, _categoryCombo, _subCategoryCombo);
    }
    
    /**
     * Lists priorities 0 to 3, with labels from AppGlobal.getPriorityLabel. Each store index
     * equals its priority value, which initOptionalData relies on when it selects an entry with
     * getAt(priority). The combo is not editable and forces a selection.
     */
    private void createPriorityField() {
        _priorityCombo = new SimpleComboBox2<Short>();
        _priorityCombo.setName("priority");
        _priorityCombo.setDisplayField("priority");
        _priorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelPriority());
        _priorityCombo.setForceSelection(true);
        _priorityCombo.setEditable(false);
        ListStore<SimpleComboStore<Short>> storeSimple= new ListStore<SimpleComboStore<Short>>();

        for(int i=0;i<4;i++) {
            SimpleComboStore<Short> s = new SimpleComboStore<Short>(AppGlobal.getPriorityLabel((short)i), (short)i, "priority");
            storeSimple.add(s);
        }
        _priorityCombo.setStore(storeSimple);
    }

    /**
     * Builds the category and subcategory combos, both loading pages of ten entries from the
     * ticket service through a BeanModelReader. The subcategory list depends on the current
     * category: its proxy reads the category combo at load time, and any category change clears
     * the subcategory.
     */
    private void createCategoryField() {
        _categoryCombo = new ComboBox();
        _categoryCombo.setName("category");
        _categoryCombo.setDisplayField("category");
        _categoryCombo.setItemSelector("div.search-item");
        _categoryCombo.setForceSelection(true);
        // Typing a single character is enough to start a remote query.
        _categoryCombo.setMinChars(1);
        // TriggerAction.ALL makes the trigger button run an unfiltered query.
        _categoryCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        _categoryCombo.setFieldLabel(AppGlobal.getAppConstants().labelCategory());

        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                PagingLoadConfig config = (PagingLoadConfig)o;
                ServiceProvider.getInstance().getTicketService().getCategories(config, false, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        ListStore<BeanModel> store =new ListStore<BeanModel>(loader);
        _categoryCombo.setStore(store);
        _categoryCombo.setPageSize(10);
        _categoryCombo.setTemplate(getTemplate());

        _subCategoryCombo = new ComboBox();
        _subCategoryCombo.setName("subcategory");
        _subCategoryCombo.setDisplayField("category");
        _subCategoryCombo.setTemplate(getTemplate());
        _subCategoryCombo.setItemSelector("div.search-item");
        _subCategoryCombo.setMinChars(1);
        _subCategoryCombo.setPageSize(10);
        _subCategoryCombo.setTriggerAction(ComboBox.TriggerAction.ALL);
        _subCategoryCombo.setFieldLabel(AppGlobal.getAppConstants().subCategory());
        // The query cache is off because the same typed text has to load again after the category
        // changes; a cached result would still show the old category's subcategories.
        _subCategoryCombo.setUseQueryCache(false);

        RpcProxy subProxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                // The category is read at each load, not when the proxy is built, so the current
                // selection applies.
                BeanModel bm = _categoryCombo.getValue();

                BasePagingLoadConfig config = (BasePagingLoadConfig)o;
                // A null config is replaced with a first page of ten entries.
                if (config==null) {
                    config = new BasePagingLoadConfig(0, 10);
                }
                
                Map<String, Object> props = config.getProperties();
                if (props==null) {
                    props = new HashMap<String, Object>();
                }

                // restrict the sub categories to the selected category
                if (bm != null) {
                    ModelCategory md = (ModelCategory)bm.getBean();
                    TicketCategory tc = (TicketCategory)md.getTicketCategory();
                    props.put("categoryID", tc.getID() + "");
                } else {
                    // With no category selected, "-1" is sent as the category ID.
                    props.put("categoryID", "-1");
                }

                config.setProperties(props);
                ServiceProvider.getInstance().getTicketService().getSubCategories(config, false, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        _categoryCombo.addSelectionChangedListener(new SelectionChangedListener<BeanModel>() {
            @Override
            public void selectionChanged(SelectionChangedEvent<BeanModel> beanModelSelectionChangedEvent) {
                // Clearing stops a subcategory of the previous category from being submitted with
                // the new one.
                _subCategoryCombo.clear();
            }
        });

        BasePagingLoader subLoader = new BasePagingLoader(subProxy, new BeanModelReader());
        subLoader.setLimit(10);
        ListStore<BeanModel> subStore =new ListStore<BeanModel>(subLoader);
        _subCategoryCombo.setStore(subStore);
        _subCategoryCombo.setForceSelection(true);
    }

    /**
     * Requests all custom attributes and, when there are any, builds their fields, prefills them
     * and adds them to the custom panel. A null or empty reply builds nothing and leaves
     * _customAttributes and _customFields null.
     */
    protected void getCustomFields() {
        ServiceProvider.getInstance().getTicketService().getAllCustomAttributes(new LogoutCallback<ArrayList<CustomAttribute>>()  {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(ArrayList<CustomAttribute> customAttributes) {
                if (customAttributes!=null && customAttributes.size()>0) {
                    _customAttributes = customAttributes;
                    createCustomFields();
                    addCustomFields();
                }
            }
        });
    }

    /**
     * Creates one field per attribute by type: 0 text, 1 and 2 number, 3 date, 4 choice list, 5
     * text area. On a new form, the text, number, date and text-area fields take the attribute's
     * default value. When a ticket is given they start empty, and initCustomAttributes fills them
     * from the ticket.
     */
    private void createCustomFields() {
        _customFields = new ArrayList<Field>();
        for(CustomAttribute attr : _customAttributes) {
            String lbl = attr.getName();
            if(_ticketType!=TicketType.TYPE_TEMPLATE && attr.isRequired())
            	lbl += "<span style=\"color:red;font-size:10px\">*</span>";
        	switch(attr.getType()) {
                case 0 : {
                    TextField<String> field = new TextField<String>();
                    field.setFieldLabel(lbl);
                    field.setValue(_ticket==null?(String)attr.getDefaultValue():null);
                    _customFields.add(field);
                    continue;
                }
                case 1:
                case 2: {
                	NumberField field = new NumberField();
                    field.setFieldLabel(lbl);
                    field.setValue(_ticket==null?(Number)attr.getDefaultValue():null);
                    _customFields.add(field);
                    continue;
                }
                case 3: {
                    DateField field = new DateField();
                    field.setFieldLabel(lbl);
                    // The date can only be picked, not typed.
                    field.setEditable(false);
                    field.setValue(_ticket==null?(Date)attr.getDefaultValue():null);
                    _customFields.add(field);
                    continue;
                }
                case 4: {
                    SimpleComboBox2<String> combo = new SimpleComboBox2<String>();
                    combo.setFieldLabel(lbl);
                    combo.setDisplayField("cenum");

                    // the default value holds the ';'-separated options
                    String dv = (String)attr.getDefaultValue();
                    if (dv!=null && dv.trim().length()>0) {
                        // For example "Low;High;;" gives the options Low and High, because blank
                        // pieces are dropped. A null or blank text leaves the combo without a
                        // store.
                        String[] fs = dv.split(";");
                        ListStore<SimpleComboStore<String>> storeSimple= new ListStore<SimpleComboStore<String>>();
                        for (String f:fs) {
                            if (f.trim().length()>0) {
                                SimpleComboStore<String> s = new SimpleComboStore<String>(f, f, "cenum");
                                storeSimple.add(s);
                            }
                        }
                        combo.setStore(storeSimple);
                    }
                    _customFields.add(combo);
                    continue;
                }
                case 5: {
                    TextArea field = new TextArea();
                    field.setFieldLabel(lbl);
                    field.setValue(_ticket==null?(String)attr.getDefaultValue():null);
                    _customFields.add(field);
                    continue;
                }
            }
        }

        // Prefilling needs the fields just created, so it runs here rather than with the other
        // init calls in createPanel.
        initCustomAttributes(_ticket);
    }

    /**
     * Lays out all non-text-area fields first and the text-area fields after them, so multi-line
     * fields sit below the short ones. The split walks attributes and fields together by index.
     */
    private void addCustomFields() {
        if (_customFields==null || _customFields.size()==0) return;

        int n = _customAttributes.size();
        List<Field> mtl = new ArrayList<Field>();
        List<Field> fl = new ArrayList<Field>();
        for (int i=0;i<n;i++) {
            CustomAttribute attribute = _customAttributes.get(i);
            if (attribute.getType()==5) {
                mtl.add(_customFields.get(i));
            } else {
                fl.add(_customFields.get(i));
            }
        }

        addCustomFields(fl, true);
        addCustomFields(mtl, true);
    }

    /**
     * Places fields three per row in 30/30/40 columns. One leftover field gets a full-width line,
     * and two get a 60/40 row. Seven fields give two rows of three and then one full-width field.
     * Both callers pass true, so the leftovers are always placed.
     */
    private void addCustomFields(List<Field> fields, boolean addRemainder) {
        if (fields==null || fields.size()==0) return;

        int size = fields.size();
        int fm = size / 3;
        int remainder = size % 3;
        for (int i=0; i<fm; i++) {
            createColumnField(_customPanel, fields.get(3 * i), fields.get(3 * i + 1), fields.get(3 * i + 2));
        }
        if (addRemainder) {
            if (remainder==1) {
                _customPanel.add(fields.get(size-1), new FormData("100%"));
            } else if (remainder==2) {
                createColumnField(_customPanel, fields.get(size-2), fields.get(size-1));
            }
        }
    }

    /**
     * Three-field rows built through this overload use the 30/30/40 split.
     */
    protected LayoutContainer createColumnField(LayoutContainer parent, Field... fields) {
        return createColumnField(parent, false, fields);
    }

    /**
     * Puts the fields side by side in one ColumnLayout row and returns the row. Four fields split
     * 30/30/20/20; three fields split 60/20/20 with first6 and 30/30/40 without; two fields split
     * 60/40. The 5px paddings keep neighbouring columns apart. Any other count gives an empty row
     * that is still added, and null or no fields return null without adding anything.
     */
    protected LayoutContainer createColumnField(LayoutContainer parent, boolean first6, Field... fields) {
        if (fields==null || fields.length==0) return null;

        LayoutContainer main = new LayoutContainer(new ColumnLayout());
        FormLayout l = new FormLayout(FormPanel.LabelAlign.TOP);
        LayoutContainer left = new LayoutContainer(l);
        l = new FormLayout(FormPanel.LabelAlign.TOP);
        LayoutContainer right = new LayoutContainer(l);
        FormData formData = new FormData("100%");
        int len = fields.length;
        if (len==4) {
            l = new FormLayout(FormPanel.LabelAlign.TOP);
            LayoutContainer center = new LayoutContainer(l);
            l = new FormLayout(FormPanel.LabelAlign.TOP);
            LayoutContainer center2 = new LayoutContainer(l);

            left.setStyleAttribute("paddingRight", "5px");
            right.setStyleAttribute("paddingLeft", "5px");
            center2.setStyleAttribute("paddingLeft", "5px");
            center.setStyleAttribute("paddingLeft", "5px");
            main.add(left, new ColumnData(.3));
            main.add(center, new ColumnData(.3));
            main.add(center2, new ColumnData(.2));
            main.add(right, new ColumnData(.2));
            left.add(fields[0], formData);
            center.add(fields[1], formData);
            center2.add(fields[2], formData);
            right.add(fields[3], formData);
        } else if (len==3) {
            l = new FormLayout(FormPanel.LabelAlign.TOP);
            LayoutContainer center = new LayoutContainer(l);
            right.setStyleAttribute("paddingLeft", "5px");
            if (first6) {
                center.setStyleAttribute("paddingLeft", "5px");
                main.add(left, new ColumnData(.6));
                main.add(center, new ColumnData(.2));
                main.add(right, new ColumnData(.2));
            } else {
                left.setStyleAttribute("paddingRight", "5px");
                main.add(left, new ColumnData(.3));
                main.add(center, new ColumnData(.3));
                main.add(right, new ColumnData(.4));
            }

            left.add(fields[0], formData);
            center.add(fields[1], formData);
            right.add(fields[2], formData);
        } else if (len==2) {
            right.setStyleAttribute("paddingLeft", "5px");
            main.add(left, new ColumnData(.6));
            main.add(right, new ColumnData(.4));

            left.add(fields[0], formData);
            right.add(fields[1], formData);
        }

        // A null parent, or this panel itself, puts the row directly on the form at 96% width; any
        // other container gets it at 100%.
        if (parent!=null && !(parent instanceof TicketPanel)) {
        	parent.add(main, new FormData("100%"));
        } else add(main, new FormData("96%"));

        return main;
    }

    /**
     * Fields for a new problem-type ticket: the on-behalf combo, plus due date and time when the
     * user may change due times. Admins and root always may; technicians only with the
     * canModifyDueTime edit permission. The three builders below repeat the same rule.
     */
    private void createProblemFields() {
        createOnBehalfOfCombo();
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        boolean b = AppGlobal.getCurrentUser().getRole()==User.ROLE_ADMIN ||
                AppGlobal.getCurrentUser().getRole()==User.ROLE_ROOT;
        b = b || (AppGlobal.getCurrentUser().getRole()==User.ROLE_TECHNICIAN &&
                permission!=null && permission.getPermissionEdit().canModifyDueTime());
        if (b) {
            createDueDateField();
            createColumnField(_optionalPanel, _onBehalfOf, _dueDateField, _dueTimeField);
        } else _optionalPanel.add(_onBehalfOf, new FormData("100%"));
    }

    /**
     * Edit fields for a problem-type ticket: status, plus the due date when allowed; this row has
     * no time field.
     */
    private void createEditProblemFields() {
        createStatusCombo();
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        boolean b = AppGlobal.getCurrentUser().getRole()==User.ROLE_ADMIN ||
                AppGlobal.getCurrentUser().getRole()==User.ROLE_ROOT;
        b = b || (AppGlobal.getCurrentUser().getRole()==User.ROLE_TECHNICIAN &&
                permission!=null && permission.getPermissionEdit().canModifyDueTime());
        if (b) {
            createDueDateField();
            createColumnField(_optionalPanel, _statusCombo, _dueDateField);
        } else _optionalPanel.add(_statusCombo, new FormData("100%"));
    }

    /**
     * Edit fields for a request: status and problem link, plus date and time when allowed, which
     * gives a four-column 30/30/20/20 row.
     */
    private void createEditRequestFields() {
        createProblemCombo();
        createStatusCombo();
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        boolean b = AppGlobal.getCurrentUser().getRole()==User.ROLE_ADMIN ||
                AppGlobal.getCurrentUser().getRole()==User.ROLE_ROOT;
        b = b || (AppGlobal.getCurrentUser().getRole()==User.ROLE_TECHNICIAN &&
                permission!=null && permission.getPermissionEdit().canModifyDueTime());
        if (b) {
            createDueDateField();
            createColumnField(_optionalPanel, _statusCombo, _problemCombo, _dueDateField, _dueTimeField);
        } else createColumnField(_optionalPanel, _statusCombo, _problemCombo);
    }

    /**
     * Template fields: status, on-behalf and problem link on one 30/30/40 row, with no due date.
     */
    private void createTemplateFields(){
    	createStatusCombo();
    	createOnBehalfOfCombo();
        createProblemCombo();
        createColumnField(_optionalPanel, _statusCombo, _onBehalfOf, _problemCombo);
    }
    
    /**
     * New request fields: problem link and on-behalf, plus date and time when allowed.
     */
    private void createRequestFields() {
        createProblemCombo();
        createOnBehalfOfCombo();
        PrefTechnician.PrefPermission permission = AppGlobal.getTechPermission();
        boolean b = AppGlobal.getCurrentUser().getRole()==User.ROLE_ADMIN ||
                AppGlobal.getCurrentUser().getRole()==User.ROLE_ROOT;
        b = b || (AppGlobal.getCurrentUser().getRole()==User.ROLE_TECHNICIAN &&
                permission!=null && permission.getPermissionEdit().canModifyDueTime());
        if (b) {
            createDueDateField();
            createColumnField(_optionalPanel, _problemCombo, _onBehalfOf, _dueDateField, _dueTimeField);
        } else createColumnField(_optionalPanel, _problemCombo, _onBehalfOf);
    }

    /**
     * The date can only be picked, and dates before the moment of creation are outside its range.
     * The time field's label is a non-breaking space so that it lines up with the labelled date
     * beside it.
     */
    private void createDueDateField() {
        _dueDateField = new DateField();
        _dueDateField.setEditable(false);
        _dueDateField.setMinValue(new Date());
        _dueDateField.setFieldLabel(AppGlobal.getAppConstants().dueDate());
        _dueTimeField = new TimeField();
        _dueTimeField.setFieldLabel("&nbsp;");
        _dueTimeField.setLabelSeparator("&nbsp;");
    }

    protected void createStatusCombo() {
    	_statusCombo = createStatusComboObject(_ticket, _ticketType);
    }
    
    /**
     * Static, so the same status combo can be built outside this panel. The store starts empty and
     * is filled asynchronously by loadTicketStatus, which also preselects the ticket's status.
     */
    public static SimpleComboBox2<TicketStatus> createStatusComboObject(Ticket ticket, long ticketType) {
    	SimpleComboBox2<TicketStatus> statusCombo = new SimpleComboBox2<TicketStatus>();
    	statusCombo.setName("status");
    	statusCombo.setFieldLabel(AppGlobal.getAppConstants().labelStatus());
    	statusCombo.setDisplayField("status");
    	statusCombo.setForceSelection(true);
    	statusCombo.setEditable(false);
        ListStore<SimpleComboStore<TicketStatus>> storeSimple= new ListStore<SimpleComboStore<TicketStatus>>();
        statusCombo.setStore(storeSimple);
        UIUtils.attachHelp(statusCombo, "doc/helpdesk/help/status.html");
        loadTicketStatus(statusCombo, ticket, ticketType);
    	return statusCombo;
	}

    /**
     * Builds the combo for the user a ticket is filed for, searching users in pages of ten. The
     * required marker appears under the same edition and role condition that checkFields enforces,
     * except for one ticket-type value, which gets no marker.
     */
    private void createOnBehalfOfCombo() {
        _onBehalfOf = new ComboBox<BeanModel>();
        _onBehalfOf.setDisplayField("name");
        _onBehalfOf.setName("onBehalfOf");
        _onBehalfOf.setTriggerAction(ComboBox.TriggerAction.ALL);
        String lbl = AppGlobal.getAppConstants().labelOnBehalfOf();
        if(_ticketType!=4 && AppGlobal.getEdition().isMsp() && 
           AppGlobal.getCurrentUser().getRole()==0)
        	lbl += "<span style=\"color:red;font-size:10px\">*</span>";
        _onBehalfOf.setFieldLabel(lbl);
        _onBehalfOf.setMinChars(1);

        RpcProxy proxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getUserService().getUsers((PagingLoadConfig)o, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader loader = new BasePagingLoader(proxy, new BeanModelReader());
        loader.setLimit(10);
        ListStore<BeanModel> store =new ListStore<BeanModel>(loader);
        _onBehalfOf.setStore(store);
        // Forced selection keeps typed text that matches no loaded user from becoming the value.
        _onBehalfOf.setForceSelection(true);
        _onBehalfOf.setPageSize(10);
    }

    /**
     * Builds the link-to-problem combo, which lists problems by subject in pages of ten. When the
     * edited ticket already links a problem, that problem is fetched and preselected.
     */
    protected void createProblemCombo() {
        _problemCombo = new ComboBox<BeanModel>();
        _problemCombo.setPageSize(10);
        _problemCombo.setName("problem");
        _problemCombo.setDisplayField("subject");
        _problemCombo.setMinChars(1);
        _problemCombo.setTriggerAction(ComboBox.TriggerAction.ALL);

        RpcProxy problemProxy = new RpcProxy() {
            @Override
            protected void load(Object o, AsyncCallback asyncCallback) {
                ServiceProvider.getInstance().getTicketService().getProblems((BasePagingLoadConfig)o, AppGlobal.getAsyncCallback(asyncCallback));
            }
        };

        BasePagingLoader problemLoader = new BasePagingLoader(problemProxy, new BeanModelReader());
        problemLoader.setLimit(10);
        ListStore<BeanModel> problemStore =new ListStore<BeanModel>(problemLoader);
        _problemCombo.setStore(problemStore);
        _problemCombo.setFieldLabel(AppGlobal.getAppConstants().linkToProblem());
        // initOptionalData may request the same link again; initLinkedProblem clears the store
        // first, so the combo ends up with one entry either way.
        if (_ticket!=null && _ticket.getLinkedProblemID()>0) {
           initLinkedProblem(_ticket);
        }
    }

    /**
     * Sender, recipients and cc share one 30/30/40 row.
     */
    private void createMailFields() {
        createReplyFromComboBox();
        createRecipientsPanel();
        createCcPanel();
        createColumnField(_optionalPanel, _replyFromCombo, _recipientField, _ccField);
    }

    /**
     * Clears the combo and reloads the statuses from the server. Built-in statuses get localized
     * names by ID, and custom ones keep their stored names. The ticket's status is selected as
     * entries arrive, except on problem-type forms and when there is no ticket.
     */
    private static void loadTicketStatus(final SimpleComboBox2<TicketStatus> statusCombo, final Ticket ticket, final long ticketType) {
        statusCombo.getStore().removeAll();
        ServiceProvider.getInstance().getTicketService().getTicketStatuses(new LogoutCallback<ArrayList<TicketStatus>>()  {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(ArrayList<TicketStatus> ticketStatuses) {
            	if (ticketStatuses!=null) {
                    for(TicketStatus   ticketStatus : ticketStatuses) {
                    	String name = ticketStatus.getName();
                    	// built-in statuses use localized names
                    	if (ticketStatus.isDefault()) {
	                    	short tp = ticketStatus.getID();
	                    	switch (tp) {
                    		case TicketStatus.STATUS_OPEN:
                    			name = AppGlobal.getAppConstants().statusOpen();
                    			break;
                    		case TicketStatus.STATUS_ON_HOLD:
                    			name = AppGlobal.getAppConstants().statusOnhold();
                    			break;
                    		case TicketStatus.STATUS_SOLVED:
                    			name = AppGlobal.getAppConstants().statusSolved();
                    			break;
                    		case TicketStatus.STATUS_CLOSED:
	                    		name = AppGlobal.getAppConstants().statusClosed();
	                    		break;
	                    	}
                    	}
                    	SimpleComboStore<TicketStatus> s = new SimpleComboStore<TicketStatus>(name, ticketStatus,  "status");
                        statusCombo.getStore().add(s);
                        if (ticket!=null && ticketType != TicketType.TYPE_PROBLEM) {
                        	// Called after every added entry, so the ticket's status is applied
                        	// again each time the store grows.
                        	statusCombo.setSimpleValue(ticket.getStatus());
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches a summary of the linked problem and shows it as the combo's only entry, selected.
     * The ticket is wrapped in a ModelTicket and read through a BeanModelReader to get the
     * BeanModel form the combo's store holds. A null result shows a load-failure alert.
     */
    private void initLinkedProblem(Ticket ticket) {
        ServiceProvider.getInstance().getTicketService().getTicketSummary(ticket.getLinkedProblemID(), new LogoutCallback<Ticket>()  {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
            }

            public void doSuccess(Ticket ticket) {
                if (ticket!=null) {
                    _problemCombo.getStore().removeAll();

                    ModelTicket mdTicket = new ModelTicket();
                    mdTicket.setTicket(ticket);

                    BeanModelReader bmr = new BeanModelReader();
                    List<ModelTicket> mdTickets = new ArrayList<ModelTicket>();
                    mdTickets.add(mdTicket);
                    ListLoadResult rst = bmr.read(null, mdTickets);

                    _problemCombo.getStore().add(rst.getData());
                    _problemCombo.setValue(_problemCombo.getStore().getAt(0));
                } else {
                    AppGlobal.alert(AppGlobal.getAppConstants().getTicketFailed());
                }
            }
        });
    }

    /**
     * Normal submission: validated, never a draft.
     */
    @Override
    public boolean doSubmit() {
    	return onSubmit(false);
    }
    
    @Override
    public void saveDraft(){
    	saveDraft(null);
    }
    
    /**
     * Adopts the given draft only when none is held, then submits in draft mode, which skips field
     * validation.
     */
    public void saveDraft(Draft draft) {
    	if(_draft==null)
    		_draft = draft;
    	onSubmit(true);
    }
    
    /**
     * Common entry for submitting and for saving drafts; drafts skip checkFields. The flag is kept
     * in _saveDraft because later steps, including the upload callback, read it. Instant uploads
     * go to onSubmit2, and pending attachments start uploadAttach, which resumes in
     * submitAttachCallback. Otherwise the request is sent directly. A true result means the work
     * was started, not that it succeeded.
     */
    private boolean onSubmit(boolean draft) {
    	if(!draft && !checkFields())
    		return false;
    	_saveDraft = draft;
    	if(uploadInstantly)
    		return onSubmit2();
    	
    	if(withAttachment()){
    	   uploadAttach(); 
    	}else{
    		if(_saveDraft){
    			Draft d = getDraft();
                d.setData(getTicket());
                submitDraft(d);
    		}else if(!_fromDraft && _draft==null ){
    			if(_ticket!=null && _ticketType==TicketType.TYPE_PROBLEM)
    				submitTicketFromTicket(getAttachments(), null);
    			else submitTicket(getTicket());
    		}else
    			submitTicketFromDraft(getAttachments(), null);
    	}
    	return true;
    }

    /**
     * Ignores a second call while the "submitting" flag is "true"; the add and edit callbacks set
     * it back to "false" when the reply arrives.
     */
    private void submitTicket(Ticket ticket) {
        if ("true".equals(getData("submitting")))
            return;
        setData("submitting", "true");
        createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
        // editTicket runs only when a ticket was given and the type is not problem; new forms, and
        // problem-type forms opened on a ticket, go to addTicket.
        if (_ticket != null && (_ticket == null || _ticketType != TicketType.TYPE_PROBLEM)) {
            editTicket(ticket);
        } else {
            addTicket(ticket);
        }
    }
    
    /**
     * Saves the draft on the server; the boolean tells the service whether a draft is already
     * held. On success the returned draft replaces _draft, so later saves pass true, and the
     * form's ticket attachments are removed. A null draft does nothing.
     */
    private void submitDraft(Draft draft){
    	if(draft==null)
    		return;
    	
    	createWaitingDialog(AppGlobal.getAppConstants().waiting(), AppGlobal.getAppConstants().applyingYourAction());
    	ServiceProvider.getInstance().getUserService().addDraft(draft, _draft!=null, new LogoutCallback<Draft>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
                setData("submitting", "false");
                closeWaitingDialog();
            }

            public void doSuccess(Draft draft) {
                setData("submitting", "false");
                closeWaitingDialog();
                if (draft == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                } else {
                	_draft = draft;
                	saveDraftCallback(draft);
                	removeTicketAttachments();
                }
            }
        });		
    }
    
    /**
     * Returns the held draft, or a new one whose type follows the form: request and problem forms
     * set different type values, and other forms leave the default. The name is the type written
     * as text.
     */
    private Draft getDraft(){
    	if(_draft!=null)
    		return _draft;
    	Draft draft = new Draft();
    	if(_ticketType==TicketType.TYPE_REQUEST)
    		 draft.setType(1);
    	else if(_ticketType==TicketType.TYPE_PROBLEM)
    		 draft.setType(2);
    	draft.setName(draft.getType()+"");
    	return draft;
    }

    /**
     * Creates the ticket. Both callbacks clear "submitting" and close the waiting dialog that
     * submitTicket opened; a null reply is reported as a failed add.
     */
    private void addTicket(Ticket ticket) {
        ServiceProvider.getInstance().getTicketService().addTicket(ticket, new LogoutCallback<Ticket>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
                setData("submitting", "false");
                closeWaitingDialog();
            }

            public void doSuccess(Ticket ticket) {
                setData("submitting", "false");
                closeWaitingDialog();
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                } else {
                	submitCallback(ticket);
                }
            }
        });
    }

    /**
     * Saves changes to an existing ticket. Unlike addTicket, a successful reply also removes the
     * form's ticket attachments before submitCallback; a null reply shows the same add-failed
     * alert.
     */
    private void editTicket(Ticket ticket) {
        ServiceProvider.getInstance().getTicketService().editTicket(ticket, new LogoutCallback<Ticket>() {
            public void onFailure(Throwable throwable) {
                AppGlobal.handleRequestException(throwable);
                setData("submitting", "false");
                closeWaitingDialog();
            }

            public void doSuccess(Ticket ticket) {
                setData("submitting", "false");
                closeWaitingDialog();
                if (ticket == null) {
                    AppGlobal.alert(AppGlobal.getAppConstants().addFailed());
                } else {
                	removeTicketAttachments();
                    submitCallback(ticket);
                }
            }
        });
    }

    /**
     * Empty override: closing the waiting dialog triggers nothing on this panel.
     */
    @Override
    protected void onClosingWaitingDialog() {
    }
    
    /**
     * Validates the form before a normal submit and stops at the first problem with an alert.
     * Order: subject, on-behalf user, description, custom number formats, the closed-ticket rule,
     * required custom attributes.
     */
    private boolean checkFields() {
        String subject = _subjectField.getValue();
        if (subject==null || subject.trim().length()==0) {
            AppGlobal.alert(AppGlobal.getAppConstants().subjectRequired());
            return false;
        }

        // _onBehalfOf is only built in some layouts, so this check applies only when it exists.
        if ((AppGlobal.getEdition().isMsp() && AppGlobal.getCurrentUser().getRole()==0) &&
              _onBehalfOf != null && _onBehalfOf.getValue()==null) {
            AppGlobal.alert(AppGlobal.getAppConstants().onBehalfRequired());
            return false;
        }

        String description = _descEditor.getValue();
        if (description==null || description.trim().length()==0) {
            AppGlobal.alert(AppGlobal.getAppConstants().descriptionRequired());
            return false;
        }

        // Markup alone does not count: a description such as "<p> </p>" passes the check above but
        // is empty once the tags are stripped.
        description = AppGlobal.stripTags(description);
        if (description==null || description.trim().length()==0) {
            AppGlobal.alert(AppGlobal.getAppConstants().descriptionRequired());
            return false;
        }

        if (!checkCustomFields()) return false;

        // Changes to a closed ticket are refused unless the user is an admin or root.
        if (_ticket!=null && _ticket.getStatus()!=null &&
                _ticket.getStatus().getID()==TicketStatus.STATUS_CLOSED &&
                (AppGlobal.getCurrentUser().getRole()!=User.ROLE_ADMIN &&
                 AppGlobal.getCurrentUser().getRole()!=User.ROLE_ROOT)) {
            AppGlobal.alert(AppGlobal.getAppConstants().txtTicketClosed());
            return false;
        }

        // Required attributes are checked in attribute order against the parallel field list: text
        // and text-area fields need non-blank text, and number, date and choice fields need any
        // value.
        if (_customAttributes!=null && _customAttributes.size()>0) {
            boolean checked = true;
            int n = _customAttributes.size();
            for (int i=0;i<n;i++) {
                if (_customAttributes.get(i).isRequired()) {
                    Field<?> field = _customFields.get(i);
                    CustomAttribute attr = _customAttributes.get(i);
                    switch(attr.getType()) {
                        case 0: {
                            TextField<String> fld = (TextField<String>)field;
                            if (fld.getValue()==null || fld.getValue().trim().length()==0) {
                                checked = false;
                            }
                            break;
                        }
                        case 1: {
                        	NumberField fld = (NumberField)field;
                            if (fld.getValue()==null) {
                                checked = false;
                            }                                        
                            break;
                        }
                        case 2: {
                        	NumberField fld = (NumberField)field;
                            if (fld.getValue()==null) {
                                checked = false;
                            }
                            break;
                        }
                        case 3: {
                            DateField fld = (DateField)field;
                            if (fld.getValue()==null) {
                                checked = false;
                            }
                            break;
                        }
                        case 4: {
                        	@SuppressWarnings("rawtypes")
							ComboBox<SimpleComboStore> combo = (ComboBox)field;
                            if (combo.getValue()==null) {
                                checked = false;
                            }
                            break;
                        }
                        case 5: {
                            TextArea fld = (TextArea) field;
                            if (fld.getValue()==null || fld.getValue().trim().length()==0) {
                                checked = false;
                            }
                            break;
                        }
                    }

                    if (!checked) {
                        AppGlobal.alert(attr.getName() + " " + AppGlobal.getAppConstants().isRequired());
                        return false;
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Only number fields are checked here. The first field whose text is invalid gets focus, has
     * its text selected and raises an invalid-number alert. Having no custom fields counts as
     * valid.
     */
    private boolean checkCustomFields() {
        if (_customFields==null || _customFields.size()<=0) {
            return true;
        }

        int n = _customFields.size();
        for (int i=0;i<n;i++) {
            Field field = _customFields.get(i);
            if (field instanceof NumberField && !field.isValid()) {
                field.focus();
                ((NumberField)field).selectAll();
                AppGlobal.alert(AppGlobal.getAppConstants().invalidNumberFormat());
                return false;
            }
        }

        return true;
    }
    
    /**
     * Fills the optional widgets from a ticket, touching only widgets that this mode created. With
     * no ticket it only preselects the customer's default priority, and not for templates, so a
     * new template starts with no priority.
     */
    protected void initOptionalData(Ticket ticket) {
        if (ticket != null) {
            if (_replyFromCombo!=null && ticket.getFrom()!=null) {
            	// Selects the entry whose address equals the ticket's sender; entries without a
            	// value, such as the template "-", are skipped.
            	int n = _replyFromCombo.getStore().getCount();
                for (int i=0;i<n;i++) {
                    @SuppressWarnings("unchecked")
					SimpleComboStore<ReplyEmail> s = (SimpleComboStore)_replyFromCombo.getStore().getAt(i);
                    if (s != null && s.getValue()!=null &&
                            ticket.getFrom().equals(s.getValue().getEmail())) {
                    	_replyFromCombo.setValue(s);
                        break;
                    }
                }
            }

            if (_recipientsPanel!=null) {
                List<String> recipients = ticket.getRecipients();
                if (recipients!=null &&  recipients.size()>0) {
                    for (String to : recipients) {
                        addRecipient(to);
                    }
                }
            }

            if (_dueDateField!=null && ticket.getDueDate()!=null) {
                // The stored due date goes through AppGlobal.getUserDate before it is shown, for
                // both the date and the time.
                _dueDateField.setValue(AppGlobal.getUserDate(ticket.getDueDate()));
                if (_dueTimeField!=null) {
                    _dueTimeField.setDateValue(AppGlobal.getUserDate(ticket.getDueDate()));
                }
            }

            if (ccPanel!=null) {
                List<String> ccs = ticket.getCcs();
                if (ccs!=null &&  ccs.size()>0) {                    
                    for (String cc : ccs) {
                        addCc(cc);
                    }
                }
            }

            // Priority values index the store directly, as built in createPriorityField: priority
            // 2 selects the third entry. Problem-type forms and negative priorities leave it
            // unselected here.
            if (_ticketType != TicketType.TYPE_PROBLEM && ticket.getPriority() >=0)
                _priorityCombo.setValue(_priorityCombo.getStore().getAt(ticket.getPriority()));

            // Category and subcategory are shown without a server query: the ticket's objects are
            // turned into BeanModels and become the only entries in the combos' stores.
            TicketCategory category = ticket.getCategory();
            if (category!=null && _categoryCombo.getStore()!=null &&
                 ticket.getCategory() != null) {
            	_categoryCombo.getStore().removeAll();
                BeanModelReader bmr = new BeanModelReader();
                List<ModelCategory> mdCategories = new ArrayList<ModelCategory>();
                ModelCategory mdCategory = new ModelCategory();
                mdCategory.setTicketCategory(category);
                mdCategories.add(mdCategory);
                ListLoadResult rst = bmr.read(null, mdCategories);
                _categoryCombo.getStore().add(rst.getData());
                _categoryCombo.setValue(_categoryCombo.getStore().getAt(0));

                TicketSubCategory subCategory = ticket.getSubCategory();
                // The subcategory is cleared even when the ticket has none, so no stale value
                // remains.
                _subCategoryCombo.getStore().removeAll();
                _subCategoryCombo.setValue(null);
                if (subCategory!=null && _subCategoryCombo.getStore()!=null) {
                    mdCategories = new ArrayList<ModelCategory>();
                    mdCategory = new ModelCategory();
                    mdCategory.setTicketCategory(subCategory);
                    mdCategories.add(mdCategory);
                    rst = bmr.read(null, mdCategories);
                    _subCategoryCombo.getStore().add(rst.getData());
                    _subCategoryCombo.setValue(_subCategoryCombo.getStore().getAt(0));
                }
            }

            // Restores the assignee chips. A ticket flagged as super whose assigned technicians
            // include none flagged super gets a SUPER chip, matching how getTicket sets the flag
            // again.
            if (_assigneesPanel!=null) {
                boolean assginToSuperAgent = false;
            	if (ticket.getAssignTechs()!=null && ticket.getAssignTechs().size()>0) {                    
                    for (User u : ticket.getAssignTechs()) {
                        addAssignees(u);
                        if(u.isSuper())
                        	assginToSuperAgent = true;
                    }                    
                }
            	if(ticket.isSuper() && !assginToSuperAgent)
            		addAssignee(User.SUPER);
            }

            // The creator becomes the on-behalf user, added as a single ready-made store entry.
            if (ticket.getCreator()!=null && _onBehalfOf != null) {
                BeanModelReader bmr = new BeanModelReader();
                List<ModelUser> mds = new ArrayList<ModelUser>();
                ModelUser md = new ModelUser();
                md.setUser(ticket.getCreator());
                mds.add(md);
                ListLoadResult r = bmr.read(null, mds);
                _onBehalfOf.getStore().add(r.getData());
                _onBehalfOf.setValue(_onBehalfOf.getStore().getAt(0));
            }

            if (ticket.getStatus()!=null && _statusCombo!=null) {
                _statusCombo.setSimpleValue(ticket.getStatus());            	
            }

            if (ticket.getLinkedProblemID()>0 && _problemCombo!=null) {
                initLinkedProblem(ticket);
            }
        } else {
        	// Finds the default priority by value with a linear scan of the store.
        	if(_ticketType != TicketType.TYPE_TEMPLATE){
	            short priority = AppGlobal.getPrefCustomer().getPrefGeneral().getDefaultPriority();
	            int n = _priorityCombo.getStore().getCount();
	            for (int i=0;i<n;i++) {
	                @SuppressWarnings("unchecked")
					SimpleComboStore<Short> s = (SimpleComboStore)_priorityCombo.getStore().getAt(i);
	                short p = s.getValue();
	                if (p == priority) {
	                	_priorityCombo.setValue(s);
	                    break;
	                }
	            }
        	}
        }
    }
    
    /**
     * Copies the ticket's custom property values into the parallel fields, matching by attribute
     * ID. A missing property, or a property with a null value, leaves the field unchanged. Text
     * fields get the value as a string, numbers and dates are cast, and choice fields select the
     * value.
     */
    private void initCustomAttributes(Ticket ticket) {
        if(ticket != null && _customAttributes != null && _customAttributes.size() > 0){
            Map<Long, TicketCustomProperty> attrID2Prop = ticket.getCustomProperties();
            int n = _customAttributes.size();
            for (int i=0;i<n && attrID2Prop!=null;i++) {
                Field field = _customFields.get(i);
                CustomAttribute attr = _customAttributes.get(i);
                if (attrID2Prop.get(attr.getID())!=null) {
                    switch(attr.getType()) {
                        case 0: {
                            TextField<String> fld = (TextField)field;
                            if (attrID2Prop.get(attr.getID()).getValue()==null) {
                                break;
                            }
                            fld.setValue(attrID2Prop.get(attr.getID()).getValue() + "");
                            break;
                        }
                        case 1: {
                        	NumberField fld = (NumberField)field;
                            if (attrID2Prop.get(attr.getID()).getValue()==null) {
                                break;
                            }
                            fld.setValue((Number)attrID2Prop.get(attr.getID()).getValue());
                            break;
                        }
                        case 2: {
                        	NumberField fld = (NumberField)field;
                            if (attrID2Prop.get(attr.getID()).getValue()==null) {
                                break;
                            }
                            fld.setValue((Number)attrID2Prop.get(attr.getID()).getValue());
                            break;
                        }
                        case 3: {
                            DateField fld = (DateField)field;
                            if (attrID2Prop.get(attr.getID()).getValue()==null) {
                                break;
                            }
                            fld.setValue((Date)attrID2Prop.get(attr.getID()).getValue());
                            break;
                        }
                        case 4: {
                            String v = (String)attrID2Prop.get(attr.getID()).getValue();
                            SimpleComboBox2<String> combo = (SimpleComboBox2)field;
                            if (v != null) {
                                combo.setSimpleValue(v);
                            }
                            break;
                        }
                        case 5: {
                            TextArea fld = (TextArea)field;
                            if (attrID2Prop.get(attr.getID()).getValue()==null) {
                                break;
                            }
                            fld.setValue(attrID2Prop.get(attr.getID()).getValue() + "");
                            break;
                        }
                    }
                }
            }
        }
     
    }

    /**
     * Sets the subject and puts the ticket's description in front of what the editor already
     * holds: description "abc" and existing text "x" give "abcx". Attachments are loaded except
     * for templates. With no ticket nothing changes.
     */
    protected void initData(Ticket ticket) {
        if (ticket != null) {
            _subjectField.setValue(ticket.getSubject());

            String v = _descEditor.getValue();
            if (v == null)
                v = "";
            
            String d = ticket.getDescription();            
            if(d==null) d="";
            
            _descEditor.setValue(d + v);
            if(_ticketType!=TicketType.TYPE_TEMPLATE)
	            initTicketAttachments();
        }
    }

    /**
     * Builds a new Ticket from the current widget values on every call; this is what gets
     * submitted or stored in a draft. Widgets missing in the current mode are skipped, and several
     * values fall back to defaults.
     */
    public Ticket getTicket() {
        Ticket ticket = new Ticket();
        ticket.setSubject(_subjectField.getValue());

        boolean withRecipients = false;
        if (_recipientsPanel!=null) {
            @SuppressWarnings("unchecked")
			ArrayList<String> toMails = (ArrayList)_recipientsPanel.getData("recipients");
            withRecipients = toMails!=null && toMails.size()>0;
            // With no recipient chips, text still typed in the recipient combo counts as the
            // single recipient.
            if (!withRecipients) {
                String v = _recipientCombo.getRawValue();
                if (v!=null && v.trim().length()>0) {
                    withRecipients = true;
                    if (toMails==null)
                        toMails = new ArrayList<String>();
                    toMails.add(v);
                }
            }

            ticket.setRecipients(toMails);
        }

        boolean withCcs = false;
        if (ccPanel!=null) {
            @SuppressWarnings("unchecked")
			ArrayList<String> ccs = (ArrayList)ccPanel.getData("ccs");
            withCcs = ccs!=null && ccs.size()>0;
            // The same fallback for cc: text still typed in the cc combo becomes the single cc.
            if (!withCcs) {
                String v = ccCombo.getRawValue();
                if (v!=null && v.trim().length()>0) {
                    withCcs = true;
                    if (ccs==null)
                        ccs = new ArrayList<String>();
                    ccs.add(v);
                }
            }

            ticket.setCcs(ccs);
        }

        // The sender is set only when there are recipients or ccs, or on a template. A selected
        // entry gives its address, otherwise the raw text is used; on a template the "-"
        // placeholder is never stored.
        if ((withRecipients || withCcs) && _replyFromCombo!=null) {
        	if(_replyFromCombo.getSimpleValue()!=null)
        	    ticket.setFrom(_replyFromCombo.getSimpleValue().getEmail());
        	else if(_replyFromCombo.getRawValue()!=null)
        		ticket.setFrom(_replyFromCombo.getRawValue());
        }else if(_ticketType==TicketType.TYPE_TEMPLATE && _replyFromCombo!=null){
        	if(_replyFromCombo.getSimpleValue()!=null)
        	    ticket.setFrom(_replyFromCombo.getSimpleValue().getEmail());
        	else if(_replyFromCombo.getRawValue()!=null && !_replyFromCombo.getRawValue().equals("-"))
        		ticket.setFrom(_replyFromCombo.getRawValue());
        }

        if (_priorityCombo!=null) {
            @SuppressWarnings("unchecked")
			SimpleComboStore<Short> sel = (SimpleComboStore)_priorityCombo.getValue();
            // Falls back to the customer's default priority, or to -1 for a template with nothing
            // chosen.
            if (sel != null)
                ticket.setPriority(sel.getValue());
            else if(_ticketType!=TicketType.TYPE_TEMPLATE)
            	ticket.setPriority(AppGlobal.getPrefCustomer().getPrefGeneral().getDefaultPriority());
            else ticket.setPriority((short)-1);
        }

        if (_categoryCombo!=null) {
            @SuppressWarnings("unchecked")
			BeanModel m = _categoryCombo.getValue();
            if (m != null) {
                ModelCategory c = (ModelCategory)m.getBean();
                ticket.setCategory((TicketCategory)c.getTicketCategory());
            }
        }

        if (_subCategoryCombo!=null) {
            @SuppressWarnings("unchecked")
			BeanModel m = _subCategoryCombo.getValue();
            if (m != null) {
                ModelCategory c = (ModelCategory)m.getBean();
                ticket.setSubCategory((TicketSubCategory)c.getTicketCategory());
            }
        }

        if (_onBehalfOf != null) {
            @SuppressWarnings("unchecked")
			BeanModel m = _onBehalfOf.getValue();
            String rawValue = _onBehalfOf.getRawValue();
            // The on-behalf user counts only if one is selected and the text is not blank, so
            // clearing the text drops the choice; the creator is then the current user, except on
            // templates.
            if (m != null && rawValue!=null && rawValue.trim().length()>0) {
                ModelUser u = (ModelUser)m.getBean();
                ticket.setCreator(u.getUser());
            }
            else if(_ticketType != TicketType.TYPE_TEMPLATE)
            	ticket.setCreator(AppGlobal.getCurrentUser());
        }

        if (_ticketType==TicketType.TYPE_PROBLEM) {
            TicketType t = new TicketType();
            t.setID(1L);
            ticket.setType(t);
        }

        if (_problemCombo!=null) {
            BeanModel bmProblem = _problemCombo.getValue();
            if (bmProblem!=null) {
                ModelTicket mdProblem = (ModelTicket)bmProblem.getBean();
                ticket.setLinkedProblemID(mdProblem.getTicket().getID());
            }
        }

        // Each chip adds its user as an assigned technician, except the SUPER placeholder, which
        // only sets the super flag; a real user flagged super sets the flag too.
        if (_assigneesPanel!=null) {
            List<Component> l = _assigneesPanel.getItems();
            for (Component c : l) {
                if (c instanceof LayoutContainer) {
                    User u = (User)c.getData("user");
                    if (u != null) {
                        if (u.equals(User.SUPER)) {
                            ticket.setSuper(true);
                        } else {
                            ticket.addAssignTech(u);
                            if (u.isSuper()) {
                                ticket.setSuper(true);
                            }
                        }
                    }
                }
            }
        }

        // When an existing ticket is edited outside the problem, template and draft modes, the
        // identity fields come from the original ticket, so the creator chosen above is replaced
        // by the original one.
        if (_ticket!=null && _ticketType!=TicketType.TYPE_PROBLEM && _ticketType!=TicketType.TYPE_TEMPLATE && !_fromDraft) {
            ticket.setID(_ticket.getID());
            ticket.setCreator(_ticket.getCreator());
            ticket.setType(_ticket.getType());
            ticket.setCreateDate(_ticket.getCreateDate());
            ticket.setGroup(_ticket.getGroup());
        }

        if (_statusCombo!=null) {
        	TicketStatus s = _statusCombo.getSimpleValue();        	
            if (s != null){
                ticket.setStatus(s);
            }
        }

        if (_dueDateField!=null) {
            // Adds the time's hours and minutes to the picked date: a date at midnight with 14:30
            // gives that day at 14:30. Without a time, the date alone is used. Either result goes
            // through AppGlobal.fromUserDate.
            if (_dueTimeField.getValue()!=null && _dueDateField.getValue()!=null) {
                Date d = _dueDateField.getValue();
                DateWrapper w = new DateWrapper(d);
                w = w.addHours(_dueTimeField.getValue().getHour());
                w = w.addMinutes(_dueTimeField.getValue().getMinutes());
                ticket.setDueDate(AppGlobal.fromUserDate(w.asDate(), null));
            } else {
                ticket.setDueDate(AppGlobal.fromUserDate(_dueDateField.getValue(), null));
            }
        } else if (_ticket!=null) {
            ticket.setDueDate(_ticket.getDueDate());
        }

        ticket.setDescription(_descEditor.getValue());
        ticket.setAttaches(getAttachments());

        // Stores one property per attribute in a map keyed by attribute ID, with the value read
        // from the field at the same index; a choice field with no selection gives a property with
        // no value set.
        if (_customAttributes!=null && _customAttributes.size()>0){
            HashMap<Long, TicketCustomProperty> attrID2Prop = new HashMap<Long, TicketCustomProperty>();
            int n = _customAttributes.size();
            for (int i=0;i<n;i++) {
                final CustomAttribute attr = _customAttributes.get(i);
                TicketCustomProperty prop = new TicketCustomProperty();
                Field field = _customFields.get(i);
                prop.setCustomAttribute(attr);
                int type = attr.getType();
                switch (type){
                    case 0: {
                        prop.setValue((String)((TextField)field).getValue());
                        break;
                    }
                    case 1: {
                        prop.setValue(((NumberField) field).getValue());
                        break;
                    }
                    case 2: {
                    	NumberField fld = (NumberField)field;
                        prop.setValue(fld.getValue());
                        break;
                    }
                    case 3: {
                        DateField fld = (DateField)field;
                        prop.setValue(fld.getValue());
                        break;
                    }
                    case 4: {
                        SimpleComboBox2<String> combo = (SimpleComboBox2)field;
                        if (combo.getSimpleValue()!=null) {
                            prop.setValue(combo.getSimpleValue());
                        }
                        break;
                    }
                    case 5: {
                        prop.setValue(((TextArea)field).getValue());
                        break;
                    }
                }

                attrID2Prop.put(attr.getID(), prop);
            }

            ticket.setCustomProperties(attrID2Prop);
        }
        
        return ticket;
    }

    /**
     * JSNI template for the category drop-downs: each row is a div.search-item holding the
     * category in a heading, which matches the item selector the combos use to pick rows.
     */
    private native String getTemplate() /*-{
        return [
            '<tpl for=".">',
            '<div class="search-item">',
                '<h3>{category}</h3>',
            '</div>',
            '</tpl>'
        ].join("");
    }-*/;

    /**
     * Replaces the description outright, unlike canned replies, which append.
     */
    public void setDescription(String s) {
        _descEditor.setValue(s);
    }

    /**
     * Does nothing until the editor exists.
     */
    public void setDescEditorHeight(int height) {
        if (_descEditor != null) {
            _descEditor.setHeight(height);
        }
    }

	@Override
	public void applyTicketTemplate(Ticket ticket) {
		initData(ticket);
        initOptionalData(ticket);
        initCustomAttributes(ticket);
	}
}
