/*
 * Declares the web client's localized interface texts as a GWT Constants interface. Callers get an
 * implementation through GWT.create, and the GWT compiler generates it by reading each key from
 * properties files named after this interface, in this package, for the locale being built. Every
 * method takes no arguments and returns one fixed String, found through its @Key value or, when
 * there is no annotation, through the method name. A locale file overrides the default file key by
 * key. The chosen texts are compiled into each locale's output, so edits to the properties files
 * take effect only after a rebuild, and nothing here keeps state or needs a call order.
 */
package com.fentenia.web.client.lang;

import com.google.gwt.i18n.client.Constants;

/**
 * Key needs no import because it is a member annotation of LocalizableResource, which Constants
 * extends, and a member type of a superinterface is inherited by its simple name. Because this
 * extends Constants rather than Messages, no method can take a parameter, so any name, date or
 * count shown next to one of these texts has to be joined in by the caller.
 */
public interface AppConstants extends Constants {

	/**
	 * The generator looks up the key string, not the method name, so searchUser() returns the
	 * value of "search.user". Renaming the method affects only its Java callers. Changing the key
	 * string means renaming that entry in the properties files, or the build finds no value for
	 * the new key.
	 */
	@Key("search.user")
	public String searchUser();

	/**
	 * Each key in this verb-and-entity run is a separate entry. A translation for
	 * "search.customer" can be reworded without touching "add.customer" or "edit.customer", even
	 * though the texts are related.
	 */
	@Key("search.customer")
	public String searchCustomer();

	@Key("edit.profile")
	public String editProfile();

	@Key("search.faq")
	public String searchFaq();

	@Key("add.customer")
	public String addCustomer();

	@Key("edit.customer")
	public String editCustomer();

	/**
	 * The ticket entries "add.ticket", "view.ticket", "ticket.detail" and "linked.tickets" are
	 * looked up independently. Editing one leaves the others as they are in every locale.
	 */
	@Key("add.ticket")
	public String addTicket();

	@Key("view.ticket")
	public String viewTicket();

	@Key("ticket.detail")
	public String ticketDetail();

	@Key("linked.tickets")
	public String linkedTickets();

	/**
	 * The bare key "tickets" is not the same entry as "txt.tickets", "all.tickets" or
	 * "open.tickets" further down. Similar wording never makes two keys share a value, and each
	 * one needs its own line in the properties files.
	 */
	@Key("tickets")
	public String tickets();

	/**
	 * This key uses an underscore where most neighbours use dots. Property keys are matched as
	 * exact, case-sensitive strings, so the file must spell it "non_ticket". A line written as
	 * "non.ticket" would not supply nonTicket(), and "not.ticket" further down is yet another
	 * separate entry.
	 */
	@Key("non_ticket")
	public String nonTicket();

	@Key("spam")
	public String spam();

	@Key("trash")
	public String trash();

	@Key("add.faq")
	public String addFaq();

	@Key("add.to.faq")
	public String addToFaq();

	@Key("add.category")
	public String addCategory();

	@Key("edit.sub.category")
	public String editSubCategory();

	@Key("edit.category")
	public String editCategory();

	@Key("add.sub.category")
	public String addSubCategory();

	@Key("login")
	public String login();

	/**
	 * The method name and the key differ here: ok() reads the entry "okay". For a locale whose
	 * file lacks "okay", the generated method falls back to the text in the default properties
	 * file.
	 */
	@Key("okay")
	public String ok();

	@Key("cancel")
	public String cancel();

	@Key("close")
	public String close();

	@Key("name")
	public String name();

	@Key("apply")
	public String apply();

	/**
	 * The login.* validation texts are read by method names that Java callers compile against,
	 * while the keys are what the files provide. The two never have to match, so
	 * loginNameReuqired() still resolves through "login.name.required".
	 */
	@Key("login.name.required")
	public String loginNameReuqired();

	@Key("login.pwd.required")
	public String loginPasswordRequired();

	@Key("login.failed")
	public String loginFailed();

	@Key("change.pwd")
	public String changePassword();

	@Key("tab.home")
	public String tabHome();

	@Key("tab.dashboard")
	public String tabDashboard();

	@Key("tab.my.tickets")
	public String tabMyTickets();

	@Key("tab.search.tickets")
	public String tabSearchTickets();

	@Key("tab.faq")
	public String tabFAQs();

	@Key("tab.users")
	public String tabUsers();

	@Key("tab.report")
	public String tabReport();

	@Key("tab.preferences")
	public String tabPreferences();

	@Key("tab.admin")
	public String tabAdmin();

	@Key("tab.customers")
	public String tabCustomers();

	/**
	 * The token.* keys share a prefix that means nothing to the generator. For example,
	 * "token.cur.user.email" is one flat key, not a path, so grouping by prefix is only a naming
	 * habit of the properties files.
	 */
	@Key("token.subject")
	public String tokenSubject();

	@Key("token.description")
	public String tokenDescription();

	@Key("token.last.comment")
	public String tokenLastComment();

	@Key("token.ticket.id")
	public String tokenTicketID();

	@Key("token.create.date")
	public String tokenCreateDate();

	@Key("token.due.date")
	public String tokenDueDate();

	@Key("token.assignee")
	public String tokenAssignee();

	/**
	 * The assignee, current-user and requester variants (full name, email, phone) are each
	 * distinct keys. A locale that omits one gets the default text for that key alone.
	 */
	@Key("token.assignee.full.name")
	public String tokenAssigneeFullName();

	@Key("token.assignee.email")
	public String tokenAssigneeEmail();

	@Key("token.assignee.phone")
	public String tokenAssigneePhone();

	@Key("token.cur.user")
	public String tokenCurrentUser();

	@Key("token.cur.user.full.name")
	public String tokenCurrentUserFullName();

	@Key("token.cur.user.email")
	public String tokenCurrentUserEmail();

	@Key("token.cur.user.phone")
	public String tokenCurrentUserPhone();

	@Key("token.status")
	public String tokenStatus();

	@Key("token.priority")
	public String tokenPriority();

	@Key("token.requester")
	public String tokenRequester();

	@Key("token.requester.full.name")
	public String tokenRequesterFullName();

	@Key("token.ticket.type")
	public String tokenTicketType();

	/**
	 * The label.* family runs through the next several dozen methods. Its members are independent
	 * entries, and "label.status" or "label.priority" do not share values with "status.open" or
	 * "priority.low" below.
	 */
	@Key("label.subject")
	public String labelSubject();

	@Key("label.reply")
	public String labelReply();

	@Key("label.category")
	public String labelCategory();

	@Key("label.sub.category")
	public String labelSubCategory();

	@Key("label.status")
	public String labelStatus();

	@Key("label.priority")
	public String labelPriority();

	@Key("label.creator")
	public String labelCreator();

	@Key("label.create.date")
	public String labelCreateDate();

	@Key("label.last.modified.date")
	public String labelLastModifiedDate();

	@Key("label.last.modified.by")
	public String labelLastModifiedBy();

	@Key("label.last.comment.by")
	public String labelLastCommentBy();

	@Key("label.register.date")
	public String labelRegisterDate();

	@Key("label.language")
	public String labelLanguage();

	@Key("label.assign.to")
	public String labelAssignTo();

	@Key("label.start.date")
	public String labelStartDate();

	@Key("label.end.date")
	public String labelEndDate();

	@Key("label.on.behalf.of")
	public String labelOnBehalfOf();

	@Key("label.description")
	public String labelDescription();

	@Key("label.comment")
	public String labelComment();

	@Key("label.attach")
	public String labelAttach();

	@Key("label.email")
	public String labelEmail();

	@Key("label.timezone")
	public String labelTimeZone();

	@Key("label.upload.limit")
	public String labelUploadLimit();

	@Key("label.confirm.password")
	public String labelConfirmPassword();

	@Key("label.old.password")
	public String labelOldPassword();

	@Key("label.new.password")
	public String labelNewPassword();

	@Key("label.customer.name")
	public String labelCustomerName();

	/**
	 * labelSuper() and labelTechnician() read "label.super" and "label.technician". These are
	 * separate from "txt.admin", "txt.end.user" and the add.* role entries later on, so role names
	 * may be translated differently in different places.
	 */
	@Key("label.super")
	public String labelSuper();

	@Key("label.technician")
	public String labelTechnician();

	@Key("label.permission")
	public String labelPermission();

	@Key("label.password")
	public String labelPassword();

	@Key("label.type")
	public String labelType();

	@Key("label.default.value")
	public String labelDefaultValue();

	@Key("label.enum.value")
	public String labelEnumValue();

	@Key("label.visible.to.user")
	public String labelVisibleToUser();

	@Key("label.user.name")
	public String labelUserName();

	@Key("label.user.role")
	public String labelUserRole();

	@Key("label.phone")
	public String labelPhone();

	@Key("label.groups")
	public String labelGroups();

	@Key("label.organization")
	public String labelOrganization();

	@Key("label.validated")
	public String labelValidated();

	@Key("label.group.name")
	public String labelGroupName();

	/**
	 * Short keys such as "label.q" and "label.a" are matched case-sensitively, so an entry written
	 * "Label.Q" in a properties file would leave labelQ() without a value.
	 */
	@Key("label.q")
	public String labelQ();

	@Key("label.a")
	public String labelA();

	@Key("label.startup.tab")
	public String labelStartupTab();

	@Key("label.default.priority")
	public String labelDefaultPriority();

	/**
	 * The display-column labels for tickets and users are two separate keys, even though their
	 * texts may read alike.
	 */
	@Key("label.ticket.display.columns")
	public String labelTicketDisplayColumns();

	@Key("label.user.display.columns")
	public String labelUserDisplayColumns();

	@Key("label.first.name")
	public String labelFirstName();

	@Key("label.data.source")
	public String labelDataSource();

	@Key("nav.logout")
	public String navLogout();

	/**
	 * These four priority keys carry no order at runtime, because an interface gives its methods
	 * no order. Any sequence from low to urgent has to be built by calling the methods one by one.
	 */
	@Key("priority.low")
	public String priorityLow();

	@Key("priority.normal")
	public String priorityNormal();

	@Key("priority.high")
	public String priorityHigh();

	@Key("priority.urgent")
	public String priorityUrgent();

	/**
	 * "status.closed" is a different entry from "txt.closed", "closed.tickets" and
	 * "ticket_closed", so changing one status text leaves the others as they were. The same holds
	 * for "status.over.due" and "over.due.tickets".
	 */
	@Key("status.open")
	public String statusOpen();

	@Key("status.closed")
	public String statusClosed();

	@Key("status.solved")
	public String statusSolved();

	@Key("status.onhold")
	public String statusOnhold();

	@Key("status.over.due")
	public String statusOverDue();

	@Key("tickets.by")
	public String ticketsBy();

	/**
	 * The type.* texts are separate from the bare keys "request" and "problem" further down, so a
	 * locale may word "type.request" and "request" differently.
	 */
	@Key("type.problem")
	public String typeProblem();

	@Key("type.incident")
	public String typeIncident();

	@Key("type.request")
	public String typeRequest();

	@Key("type.task")
	public String typeTask();

	@Key("yes")
	public String yes();

	@Key("no")
	public String no();

	/**
	 * The txt.* prefix covers unrelated texts. "txt.all" here and "all" further down are two
	 * entries, and "txt.closed" and "txt.on.hold" likewise stand apart from the status.* keys.
	 */
	@Key("txt.all")
	public String txtAll();

	@Key("no.filter")
	public String noFilter();

	/**
	 * "unclosed" and "unclosed.tickets" are looked up separately, so each needs a value in the
	 * default file.
	 */
	@Key("unclosed")
	public String unclosed();

	@Key("txt.default")
	public String txtDefault();

	@Key("txt.assigned.to.me")
	public String txtAssignedToMe();

	@Key("txt.closed")
	public String txtClosed();

	@Key("txt.not.assigned")
	public String txtNotAssigned();

	@Key("txt.on.hold")
	public String txtOnHold();

	@Key("txt.create.new")
	public String txtCreateNew();

	@Key("txt.search")
	public String txtSearch();

	@Key("txt.search.my.tickets")
	public String txtSearchMyTickets();

	@Key("txt.adv.search")
	public String txtAdvancedSearch();

	@Key("txt.add")
	public String txtAdd();

	@Key("txt.remove")
	public String txtRemove();

	@Key("txt.label")
	public String txtLabel();

	@Key("txt.delete")
	public String txtDelete();

	@Key("txt.last.week")
	public String txtLastWeek();

	@Key("txt.last.month")
	public String txtLastMonth();

	@Key("txt.date")
	public String txtDate();

	@Key("txt.content")
	public String txtContent();

	@Key("txt.attaches")
	public String txtAttaches();

	/**
	 * The attribute type names (text, number, currency, enumeration, multiline text) are fixed
	 * strings. Code that maps an attribute kind to a caption must call the matching method, since
	 * Constants offers no lookup by kind.
	 */
	@Key("txt.text")
	public String txtText();

	@Key("txt.number")
	public String txtNumber();

	@Key("txt.currency")
	public String txtCurrency();

	@Key("txt.enumeration")
	public String txtEnumeration();

	@Key("txt.multiline.text")
	public String txtMultiLineText();

	@Key("txt.add.attach")
	public String txtAddAttach();

	@Key("txt.add.group")
	public String txtAddGroup();

	@Key("txt.edit.group")
	public String txtEditGroup();

	@Key("txt.add.customer")
	public String txtAddCustomer();

	@Key("txt.add.user")
	public String txtAddUser();

	@Key("txt.edit.user")
	public String txtEditUser();

	@Key("txt.edit.client")
	public String txtEditClient();

	@Key("txt.delete.client")
	public String txtDeleteClient();

	/**
	 * "txt.ticket.closed" is one of several closed-ticket texts. It is separate from
	 * "ticket_closed" and "close.ticket" further down.
	 */
	@Key("txt.ticket.closed")
	public String txtTicketClosed();

	@Key("txt.edit")
	public String txtEdit();

	@Key("txt.root")
	public String txtRoot();

	@Key("txt.admin")
	public String txtAdmin();

	@Key("txt.management")
	public String txtManagement();

	@Key("txt.end.user")
	public String txtEndUser();

	@Key("txt.change.password")
	public String txtChangePassword();

	@Key("user.management")
	public String userManagement();

	@Key("web.server.info")
	public String webServerInfo();

	@Key("session.timeout")
	public String sessionTimeout();

	@Key("txt.general")
	public String txtGeneral();

	@Key("txt.appearance")
	public String txtAppearance();

	@Key("txt.tickets")
	public String txtTickets();

	@Key("txt.custom.attribute")
	public String txtCustomAttribute();

	@Key("txt.add.custom.attribute")
	public String txtAddCustomAttribute();

	@Key("txt.edit.custom.attribute")
	public String txtEditCustomAttribute();

	@Key("txt.category")
	public String txtCategory();

	@Key("txt.profile")
	public String txtProfile();

	@Key("txt.tech.permission")
	public String txtTechPermission();

	@Key("txt.edit.ticket")
	public String txtEditTicket();

	@Key("txt.client.permission")
	public String txtClientPermission();

	@Key("txt.view.all.tickets")
	public String txtViewAllTickets();

	@Key("txt.set.assign.to")
	public String txtSetAssignTo();

	@Key("txt.app.title")
	public String txtAppTitle();

	@Key("txt.comment.visible")
	public String txtCommentVisible();

	@Key("txt.ticket.rules")
	public String txtTicketRules();

	/**
	 * The spam entries come in pairs: "report.spam" with "report.spam.failed", and "not.spam" with
	 * "unreport.spam.failed". Each is a plain string with no slot for the ticket involved.
	 */
	@Key("report.spam")
	public String reportSpam();

	@Key("not.spam")
	public String notSpam();

	@Key("report.spam.failed")
	public String reportSpamFailed();

	@Key("unreport.spam.failed")
	public String unreportSpamFailed();

	/**
	 * The *.required and *.failed texts return the same string on every call. Any detail about the
	 * failing field or request has to be appended by the caller, because Constants methods cannot
	 * substitute values.
	 */
	@Key("customer.name.required")
	public String customerNameRequired();

	@Key("add.customer.failed")
	public String addCustomerFailed();

	@Key("add.user.failed")
	public String addUserFailed();

	@Key("user.name.required")
	public String userNameRequired();

	@Key("email.required")
	public String emailRequired();

	@Key("password.required")
	public String passwordRequired();

	/**
	 * confirmPasswordRequierd() reads "confirm.password.required". The method spelling has no
	 * effect on the lookup, which uses only the key string.
	 */
	@Key("confirm.password.required")
	public String confirmPasswordRequierd();

	@Key("password.not.match")
	public String passwordNotMatch();

	@Key("subject.required")
	public String subjectRequired();

	@Key("descr.required")
	public String descriptionRequired();

	@Key("unknown")
	public String unknown();

	@Key("category.required")
	public String categoryRequired();

	@Key("get.ticket.failed")
	public String getTicketFailed();

	@Key("get.ticket.type.failed")
	public String getTicketTypeFailed();

	@Key("not.assigned")
	public String notAssigned();

	@Key("attr.name.required")
	public String attrNameRequired();

	@Key("enum.data.required")
	public String enumDataRequired();

	@Key("rem.custom.attr.failed")
	public String removeCustomAttributeFailed();

	@Key("upload.file.failed")
	public String uploadFileFailed();

	@Key("invalid.number.format")
	public String invalidNumberFormat();

	@Key("question.required")
	public String questiionRequired();

	@Key("answer.required")
	public String answerRequired();

	@Key("add.faq.succeed")
	public String addFaqSucceed();

	@Key("group.name.required")
	public String groupNameRequired();

	@Key("incorrect.old.password")
	public String incorrectOldPassword();

	@Key("change.pwd.failed")
	public String changePasswordFailed();

	@Key("change.pwd.succeed")
	public String changePasswordSucceed();

	@Key("custom.logo")
	public String customLogo();

	@Key("column.required")
	public String columnRequired();

	@Key("apply.pref.failed")
	public String applyPreferencesFailed();

	/**
	 * The report titles are individual keys. numberOfTicketsAddedPerDay() reads the long key
	 * "number.of.tickets.added.per.day", and a period or series appearing in the title has to be
	 * added by the caller.
	 */
	@Key("ticket.by.category")
	public String ticketByCategory();

	@Key("ticket.by.priority")
	public String ticketByPriority();

	@Key("ticket.by.status")
	public String ticketByStatus();

	@Key("number.of.tickets.added.per.day")
	public String numberOfTicketsAddedPerDay();

	@Key("my.open.tickets")
	public String myOpenTickets();

	@Key("ticket.by.group")
	public String ticketByGroup();

	@Key("signature")
	public String signature();

	@Key("my.picture")
	public String myPicture();

	@Key("upload.picture")
	public String uploadPicture();

	@Key("set.visible")
	public String setVisible();

	@Key("delete.spamers.as.well")
	public String deleteSpamersAsWell();

	/**
	 * "to" and "toInEmail" are two entries. The second key is camelCase, so the properties file
	 * must write it exactly as "toInEmail", not "to.in.email".
	 */
	@Key("to")
	public String to();

	@Key("set.as")
	public String setAs();

	@Key("toInEmail")
	public String toInEmail();

	@Key("sub.category")
	public String subCategory();

	@Key("cc")
	public String cc();

	@Key("history")
	public String history();

	@Key("get.ticket.history.failed")
	public String getTicketHistoryFailed();

	/**
	 * The history.set.* entries pair with the history.change.* entries starting below. For
	 * example, "history.set.status" and "history.change.status" are read by different methods and
	 * translated separately.
	 */
	@Key("history.create.ticket")
	public String historyCreateTicket();

	@Key("history.set.subject")
	public String historySetSubject();

	@Key("history.set.description")
	public String historySetDescription();

	@Key("history.set.group")
	public String historySetGroup();

	@Key("history.set.assign.to")
	public String historySetAssignTo();

	@Key("history.set.ticket.type")
	public String historySetTicketType();

	@Key("history.set.category")
	public String historySetCategory();

	@Key("history.set.cc")
	public String historySetCc();

	@Key("history.set.from")
	public String historySetFrom();

	@Key("history.set.to")
	public String historySetTo();

	@Key("history.set.priority")
	public String historySetPriority();

	@Key("history.set.sub.category")
	public String historySetSubCategory();

	@Key("history.set.status")
	public String historySetStatus();

	@Key("history.set.requester")
	public String historySetRequester();

	@Key("history.set.due.date")
	public String historySetDueDate();

	@Key("history.set.linked.problem")
	public String historySetLinkedProblem();

	/**
	 * historyUpdateTicket() opens the change family. Each history.change.* method returns a fixed
	 * phrase, so any old or new field value shown with it is joined by the caller.
	 */
	@Key("history.update.ticket")
	public String historyUpdateTicket();

	@Key("history.change.group")
	public String historyChangeGroup();

	@Key("history.change.assign.to")
	public String historyChangeAssignTo();

	@Key("history.change.ticket.type")
	public String historyChangeTicketType();

	@Key("history.change.category")
	public String historyChangeCategory();

	@Key("history.change.cc")
	public String historyChangeCc();

	@Key("history.change.from")
	public String historyChangeFrom();

	@Key("history.change.to")
	public String historyChangeTo();

	@Key("history.change.priority")
	public String historyChangePriority();

	@Key("history.change.status")
	public String historyChangeStatus();

	@Key("history.change.subject")
	public String historyChangeSubject();

	@Key("history.change.description")
	public String historyChangeDescription();

	@Key("history.change.sub.category")
	public String historyChangeSubCategory();

	@Key("history.change.due.date")
	public String historyChangeDueDate();

	@Key("history.change.linked.problem")
	public String historyChangeLinkedProblem();

	@Key("history.change.creator")
	public String historyChangeCreator();

	/**
	 * The system-action, rule-action and the three comment history entries are independent keys.
	 * "history.del.comment" backs historyDeleteComment(), while "delete.comment" further down is a
	 * different entry.
	 */
	@Key("history.system.action")
	public String historySystemAction();

	@Key("history.rule.action")
	public String historyRuleAction();

	@Key("history.comment")
	public String historyComment();

	@Key("history.del.comment")
	public String historyDeleteComment();

	@Key("history.update.comment")
	public String historyUpdateComment();

	/**
	 * The problem-linking texts pair actions with their failure messages ("link.to.problem" with
	 * "link.to.prob.failed", "detach.problem" with "detach.prob.failed"). The key abbreviations
	 * have to be kept exactly in the properties files.
	 */
	@Key("link.to.problem")
	public String linkToProblem();

	@Key("create.problem")
	public String createProblem();

	@Key("create.request")
	public String createRequest();

	@Key("view.problem")
	public String viewProblem();

	@Key("detach.problem")
	public String detachProblem();

	@Key("link.to.prob.failed")
	public String linkToProblemFailed();

	@Key("detach.prob.failed")
	public String detachProblemFailed();

	@Key("remove.category.failed")
	public String removeCategoryFailed();

	@Key("ssl.connection")
	public String sslConnection();

	@Key("requested.by")
	public String requestedBy();

	@Key("get.canned.reply.failed")
	public String getCannedReplyFailed();

	@Key("choose.content.variable")
	public String chooseContentVariable();

	@Key("manage.labels")
	public String manageLabels();

	@Key("canned.reply")
	public String cannedReply();

	@Key("add.canned.reply")
	public String addCannedReply();

	@Key("edit.canned.reply")
	public String editCannedReply();

	@Key("reply.ticket")
	public String replyTicket();

	@Key("reply.ticket.failed")
	public String replyTicketFailed();

	@Key("forward")
	public String forward();

	@Key("resend")
	public String resend();

	@Key("add.comment")
	public String addComment();

	@Key("general")
	public String general();

	@Key("assets")
	public String assets();

	@Key("from")
	public String from();

	/**
	 * These send.email.* keys are long dotted names. A key is a single token up to the separator
	 * in a properties file, so none of these dots may be replaced by spaces.
	 */
	@Key("send.email.when.reply.ticket")
	public String sendEmailWhenReplyTicket();

	@Key("send.email.include.web.client")
	public String sendEmailIncludeWebClient();

	@Key("send.email.as.well")
	public String sendEmailAsWell();

	@Key("smtp")
	public String smtp();

	@Key("protocol")
	public String protocol();

	@Key("conditions")
	public String conditions();

	public String actions();

	@Key("add.condition")
	public String addCondition();

	@Key("submit.ticket.rule.failed")
	public String submitTicketRuleFailed();

	@Key("assign.to")
	public String assignTo();

	@Key("set.priority")
	public String setPriority();

	@Key("set.status")
	public String setStatus();

	@Key("set.request.type")
	public String setRequestType();

	@Key("set.category")
	public String setCategory();

	@Key("move.to")
	public String moveTo();

	@Key("rule.action.required")
	public String ruleActionRequired();

	/**
	 * all() reads "all", and any() reads "any". These are separate from "txt.all", "all.user" and
	 * "all.tickets".
	 */
	@Key("all")
	public String all();

	@Key("any")
	public String any();

	/**
	 * The text-match operators are four separate keys. doesNotContains() reads
	 * "does.not.contains", so the key keeps that wording whatever a translation says.
	 */
	@Key("contains")
	public String contains();

	@Key("does.not.contains")
	public String doesNotContains();

	@Key("begins.with")
	public String beginsWith();

	@Key("ends.with")
	public String endsWith();

	@Key("get.ticket.rule.failed")
	public String getTicketRuleFailed();

	@Key("create.ticket.rule")
	public String createTicketRule();

	@Key("edit.ticket.rule")
	public String editTicketRule();

	@Key("support.email.account.required")
	public String supportEmailAccountRequired();

	/**
	 * "meet" and "above.conditions" are two keys, while "meet.all.above.conditions" further down
	 * is a third, complete phrase. A sentence built from the first two may read differently from
	 * the single key in a given locale.
	 */
	@Key("meet")
	public String meet();

	@Key("above.conditions")
	public String aboveConditions();

	@Key("filter.by.subject")
	public String filterBySubject();

	@Key("get.faq.failed")
	public String getFAQFailed();

	@Key("original.ticket")
	public String originalTicket();

	@Key("show.all")
	public String showAll();

	/**
	 * The filter.by.* captions, "filter", "advanced.filter" and "apply.filter" each resolve on
	 * their own, and a locale missing one falls back to the default for that key only.
	 */
	@Key("filter.by.status")
	public String filterByStatus();

	@Key("filter.by.type")
	public String filterByType();

	@Key("filter.by.assign.to")
	public String filterByAssignTo();

	@Key("filter.by.priority")
	public String filterByPriority();

	@Key("filter")
	public String filter();

	@Key("advanced.filter")
	public String advancedFilter();

	@Key("other")
	public String other();

	@Key("apply.filter")
	public String applyFilter();

	@Key("get.user.failed")
	public String getUserFailed();

	@Key("required")
	public String required();

	@Key("is.required")
	public String isRequired();

	/**
	 * numUsers() and numTickets() return fixed captions. Since Constants methods take no
	 * arguments, the counts shown with them come from elsewhere.
	 */
	@Key("num.users")
	public String numUsers();

	@Key("num.tickets")
	public String numTickets();

	@Key("site.address")
	public String siteAddress();

	@Key("save")
	public String save();

	@Key("update")
	public String update();

	@Key("due.date")
	public String dueDate();

	@Key("total")
	public String total();

	@Key("unassigned")
	public String unassigned();

	@Key("request")
	public String request();

	@Key("problem")
	public String problem();

	@Key("created.by.myself")
	public String createdByMyself();

	@Key("resolved")
	public String resolved();

	@Key("leave.it.as.it.is")
	public String leaveItAsItIs();

	@Key("confirm.select.items")
	public String confirmSelectItems();

	@Key("assign.tickets.failed")
	public String assignTicketsFailed();

	@Key("edit.tickets")
	public String editTickets();

	@Key("due.today")
	public String dueToday();

	/**
	 * The auto-close texts are separate keys ("auto.close.ticket",
	 * "invalid.time.skip.close.ticket", "hours.after.ticket.solved"). An hour value placed between
	 * them is supplied by the caller.
	 */
	@Key("auto.close.ticket")
	public String autoCloseTicket();

	@Key("invalid.time.skip.close.ticket")
	public String invalidTimeSkipCloseTicket();

	@Key("hours.after.ticket.solved")
	public String hoursAfterTicketSolved();

	@Key("label.name.required")
	public String labelNameRequired();

	@Key("apply.labels.failed")
	public String applyLabelsFailed();

	@Key("labels")
	public String labels();

	@Key("color")
	public String color();

	@Key("font.size")
	public String fontSize();

	@Key("move.labels.failed")
	public String moveLabelsFailed();

	@Key("help")
	public String help();

	@Key("recipients.required")
	public String recipientsRequired();

	/**
	 * The bulk-import texts, from "bulk.import" through "import.from.ad", are plain captions and
	 * messages. "import.partly" and "import.failed" carry no counts of rows.
	 */
	@Key("bulk.import")
	public String bulkImport();

	@Key("select.csv.file")
	public String selectCsvFile();

	@Key("paste.in.csv.data")
	public String pasteInCsvData();

	@Key("more.about.csv")
	public String moreAboutCsv();

	@Key("import.failed")
	public String importFailed();

	@Key("import.partly")
	public String importPartly();

	@Key("import.from.csv")
	public String importFromCsv();

	@Key("import.from.ad")
	public String importFromAd();

	/**
	 * "server.name" and "server.required" here are separate from "server.name.required" and
	 * "server.port.required" further down, even though the texts may be close.
	 */
	@Key("server.name")
	public String serverName();

	@Key("server.required")
	public String serverRequired();

	@Key("domain.name")
	public String domainName();

	@Key("domain.required")
	public String domainRequired();

	@Key("calendar")
	public String calendar();

	@Key("created")
	public String created();

	@Key("set.label")
	public String setLabel();

	@Key("all.user")
	public String allUser();

	@Key("for.all.users")
	public String forAllUsers();

	@Key("root.customer")
	public String rootCustomer();

	@Key("contact.us")
	public String contactUs();

	/**
	 * The licence captions "apply.license.file", "license.file" and "apply.license" are three
	 * keys. Changing one translation does not update the others.
	 */
	@Key("apply.license.file")
	public String applyLicenseFile();

	@Key("about.helpdesk")
	public String aboutHelpdesk();

	@Key("license.file")
	public String licenseFile();

	@Key("upload")
	public String upload();

	@Key("apply.license")
	public String applyLicense();

	@Key("refresh")
	public String refresh();

	@Key("note")
	public String note();

	@Key("calendar.note")
	public String calendarNote();

	@Key("today")
	public String today();

	@Key("appointments")
	public String appointments();

	@Key("data.series.name")
	public String dataSeriesName();

	@Key("select.one.condition")
	public String selectOneCondition();

	@Key("created.tickets")
	public String createdTickets();

	@Key("open.tickets")
	public String openTickets();

	@Key("on.hold.tickets")
	public String onHoldTickets();

	@Key("resolved.tickets")
	public String resolvedTickets();

	@Key("over.due.tickets")
	public String overDueTickets();

	@Key("assigned.tickets")
	public String assignedTickets();

	@Key("unclosed.tickets")
	public String unclosedTickets();

	@Key("closed.tickets")
	public String closedTickets();

	@Key("all.tickets")
	public String allTickets();

	@Key("global")
	public String global();

	@Key("register")
	public String register();

	@Key("create.customer")
	public String createCustomer();

	@Key("register.user")
	public String registerUser();

	@Key("account.validation")
	public String accountValidation();

	@Key("refresh.all")
	public String refreshAll();

	@Key("full.view")
	public String fullView();

	@Key("customer.login.url")
	public String customerLoginURL();

	@Key("customer.exist")
	public String customerExist();

	/**
	 * exceedStuff() reads "exceed.stuff". Only the key string matters to the generated code.
	 */
	@Key("exceed.stuff")
	public String exceedStuff();

	@Key("account.register.failed")
	public String accountRegisterFailed();

	@Key("user.exist")
	public String userExist();

	@Key("email.used")
	public String emailUsed();

	@Key("no.smtp")
	public String noSMTP();

	@Key("validation.required.note")
	public String validationRequiredNote();

	@Key("account.register.succeed")
	public String accountRegisterSucceed();

	/**
	 * The note.* keys hold longer explanatory texts. A properties value may be continued over
	 * several file lines with a trailing backslash, and it is still returned as one String.
	 */
	@Key("note.site.address.requirement")
	public String noteSiteAddressRequirement();

	@Key("note.enter.site.address")
	public String noteEnterSiteAddress();

	@Key("note.contact.admin")
	public String noteContactAdmin();

	@Key("note.user.name.requirement")
	public String noteUserNameRequirement();

	@Key("invalid.site.address")
	public String invalidSiteAddress();

	@Key("msg.creating")
	public String msgCreating();

	@Key("goto.login.page")
	public String gotoLoginPage();

	@Key("goto.home.page")
	public String gotoHomePage();

	@Key("bulk.edit")
	public String bulkEdit();

	@Key("delete.ticket")
	public String deleteTicket();

	@Key("delete.comment")
	public String deleteComment();

	@Key("delete.others")
	public String deleteOthers();

	@Key("personal.settings")
	public String personalSettings();

	@Key("global.settings")
	public String globalSettings();

	/**
	 * "timeout", "session.timeout" and "timeout.of.session" are three distinct entries, and
	 * "minutes" and "minute" further down are also separate keys.
	 */
	@Key("timeout")
	public String timeout();

	@Key("minutes")
	public String minutes();

	@Key("enabled")
	public String enabled();

	/**
	 * incomingSettings() reads "imcoming.settings", so the properties files must carry that exact
	 * key for the method to resolve.
	 */
	@Key("imcoming.settings")
	public String incomingSettings();

	@Key("change")
	public String change();

	@Key("outgoing.settings")
	public String outgoingSettings();

	@Key("send.test.mail")
	public String sendTestMail();

	@Key("server")
	public String server();

	@Key("port")
	public String port();

	@Key("user")
	public String user();

	@Key("update.existing.users")
	public String updateExistingUsers();

	@Key("delimiter.char")
	public String delimiterChar();

	@Key("done")
	public String done();

	/**
	 * small(), medium() and large() return texts only. Any mapping from these captions to actual
	 * sizes lies outside this interface.
	 */
	@Key("small")
	public String small();

	@Key("medium")
	public String medium();

	@Key("large")
	public String large();

	@Key("sign.with.desktop.account")
	public String signWithDesktopAccount();

	@Key("note.default.user")
	public String noteDefaultUser();

	@Key("have.no.account")
	public String haveNoAccount();

	@Key("secure.access")
	public String secureAccess();

	@Key("license.expired")
	public String licenseExpired();

	@Key("message")
	public String message();

	@Key("resend.validation.mail")
	public String resendValidationMail();

	@Key("account.not.validated")
	public String accountNotValidated();

	@Key("check.mail.suggest")
	public String checkMailSuggest();

	@Key("waiting")
	public String waiting();

	@Key("sending.validation.mail")
	public String sendingValidationMail();

	@Key("smtp.settings")
	public String smtpSettings();

	@Key("date")
	public String date();

	@Key("report.setting")
	public String reportSetting();

	@Key("new.report")
	public String newReport();

	@Key("error")
	public String error();

	@Key("report.title")
	public String reportTitle();

	@Key("relative")
	public String relative();

	@Key("absolute")
	public String absolute();

	@Key("period")
	public String period();

	@Key("data.series")
	public String dataSeries();

	@Key("add.data.series")
	public String addDataSeries();

	@Key("warning")
	public String warning();

	@Key("warning.data.series.requirement")
	public String warningDataSeriesRequirement();

	@Key("ip.host")
	public String ipHost();

	@Key("non.ssl.port")
	public String nonSslPort();

	@Key("server.name.required")
	public String serverNameRequired();

	@Key("server.port.required")
	public String serverPortRequired();

	@Key("set.server.site.failed")
	public String setServerSiteFailed();

	/**
	 * confirmCloseTicket() reads "confirm.close.ticket", and confirmResoveTicket() reads
	 * "confirm.resolve.ticket". The Java name and the key vary independently.
	 */
	@Key("confirm.close.ticket")
	public String confirmCloseTicket();

	@Key("confirm.resolve.ticket")
	public String confirmResoveTicket();

	@Key("info.enter.add.more.email")
	public String infoEnterAddMoreEmail();

	@Key("sending.mail")
	public String sendingMail();

	@Key("comment.attachment.required")
	public String commentAttachmentRequired();

	@Key("uploading.attachment")
	public String uploadingAttachments();

	@Key("applying.your.action")
	public String applyingYourAction();

	@Key("remove.attachment.failed")
	public String removeAttachmentFailed();

	@Key("on.behalf.required")
	public String onBehalfRequired();

	@Key("get.mail")
	public String getMail();

	@Key("new.user.not.allowed.under.current.license")
	public String newUserNotAllowedUnderCurrentLicense();

	@Key("confirm")
	public String confirm();

	@Key("get.check.interval.failed")
	public String getCheckIntervalFailed();

	@Key("check.mail.every")
	public String checkMailEvery();

	@Key("failure")
	public String failure();

	@Key("email.exists")
	public String emailExists();

	@Key("succeed")
	public String succeed();

	@Key("global.smtp.cannot.modified.or.delete")
	public String globalSmtpCannotModifiedOrDelete();

	/**
	 * checkFallowMessage() reads "check.fallow.message" exactly as written.
	 */
	@Key("check.fallow.message")
	public String checkFallowMessage();

	@Key("part.complete")
	public String partComplete();

	@Key("failed.to.check.statistic.info")
	public String failedToCheckStatisticInfo();

	/**
	 * fromDateEailier() reads "from.date.eailier". A properties file needs this exact key, or the
	 * build has no value for it.
	 */
	@Key("from.date.eailier")
	public String fromDateEailier();

	@Key("failed.to.get.statistic.info")
	public String failedToGetStatisticInfo();

	@Key("customize")
	public String customize();

	@Key("email.address")
	public String emailAddress();

	@Key("smtp.server")
	public String smtpServer();

	@Key("folder")
	public String folder();

	@Key("details")
	public String details();

	@Key("update.succeed")
	public String updateSucceed();

	@Key("data.save.succeed")
	public String dataSaveSucceed();

	@Key("send.succeed")
	public String sendSucceed();

	@Key("settings.take.effect.sign.in.again")
	public String settingsTakeEffectSignInAgain();

	@Key("timeout.of.session")
	public String timeoutOfSession();

	@Key("smtp.add.succeed")
	public String smtpAddSucceed();

	@Key("update.smtp.failed")
	public String updateSmtpFailed();

	@Key("question")
	public String question();

	/**
	 * The password-recovery texts ("forgot.password", "get.password", "found.password.failed",
	 * "found.password.succeed") are independent. "user.not.exist" here is also separate from
	 * "user.exist" above.
	 */
	@Key("forgot.password")
	public String forgotPassword();

	@Key("sign.in")
	public String signIn();

	@Key("get.password")
	public String getPassword();

	@Key("found.password.failed")
	public String foundPasswordFailed();

	@Key("user.not.exist")
	public String userNotExist();

	@Key("incorrect.email")
	public String incorrectEmail();

	@Key("found.password.succeed")
	public String foundPasswordSucceed();

	@Key("hosted.config.mail.failed")
	public String hostedConfigMailFailed();

	@Key("view.ticket.not.permitted")
	public String viewTicketNotPermitted();

	@Key("ticket.url")
	public String ticketURL();

	@Key("ticket.id")
	public String ticketId();

	@Key("remove.ticket.comment.failed")
	public String removeTicketCommentFailed();

	@Key("web.client")
	public String webClient();

	@Key("validate.account.failed")
	public String validateAccountFailed();

	@Key("emails")
	public String emails();

	@Key("primary")
	public String primary();

	@Key("set.primary")
	public String setPrimary();

	@Key("add.email.address")
	public String addEmailAddress();

	@Key("add.email.message")
	public String addEmailMessage();

	@Key("validate.register.user.succeed")
	public String validateRegisterUserSucceed();

	@Key("note.auto.jump.to.login.page")
	public String noteAutoJumpToLoginPage();

	@Key("suggest.auto.jump")
	public String suggestAutoJump();

	@Key("click.here")
	public String clickHere();

	@Key("validate.register.user.failed")
	public String validateRegisterUserFailed();

	@Key("validate")
	public String validate();

	@Key("validate.email.failed")
	public String validateEmailFailed();

	@Key("validate.email.succeed")
	public String validateEmailSucceed();

	@Key("note.auto.jump.to.home.page")
	public String noteAutoJumpToHomePage();

	/**
	 * "ticket_closed" uses an underscore and is a different entry from "txt.ticket.closed".
	 * ticketClosed() and txtTicketClosed() can therefore return different texts.
	 */
	@Key("ticket_closed")
	public String ticketClosed();

	@Key("display.name")
	public String displayName();

	@Key("set.primary.email.failed")
	public String setPrimaryEmailFailed();

	@Key("not.validated")
	public String notValidated();

	@Key("no.email")
	public String noEmail();

	@Key("msg.delete.yourself")
	public String msgDeleteYourself();

	@Key("unknown.error.occurred")
	public String unknownErrorOccurred();

	@Key("add.admin")
	public String addAdmin();

	@Key("add.technician")
	public String addTechnician();

	@Key("add.end.user")
	public String addEndUser();

	@Key("send.email")
	public String sendEmail();

	@Key("work.time")
	public String workTime();

	@Key("holiday")
	public String holiday();

	@Key("time.zone.required")
	public String timezoneRequired();

	@Key("txt.logoTitle")
	public String txtLogoTitle();

	/**
	 * The change-condition phrases come in positive and negative pairs ("changed" with
	 * "not.changed", "changed.to" with "not.changed.to"). Each of the six is looked up on its own.
	 */
	@Key("changed")
	public String changed();

	@Key("not.changed")
	public String notChanged();

	@Key("changed.to")
	public String changedTo();

	@Key("not.changed.to")
	public String notChangedTo();

	@Key("changed.from")
	public String changedFrom();

	@Key("not.changed.from")
	public String notChangedFrom();

	@Key("trigger.created")
	public String triggerCreated();

	@Key("trigger.updated")
	public String triggerUpdated();

	@Key("when.ticket.is")
	public String whenTicketIs();

	/**
	 * These keys are camelCase ("noReportText", "isText") rather than dotted, and case-sensitive
	 * matching means the file must use the same capitals.
	 */
	@Key("noReportText")
	public String noReportText();

	@Key("noReportHintText")
	public String noReportHintText();

	@Key("isText")
	public String isText();

	@Key("isNotText")
	public String isNotText();

	/**
	 * Keys such as "last7Days" include digits, but that is only part of the name. The number of
	 * days is not read from the key, and each range caption is just a translated string.
	 */
	@Key("last7Days")
	public String last7Days();

	@Key("last30Days")
	public String last30Days();

	@Key("last90Days")
	public String last90Days();

	@Key("thisMonth")
	public String thisMonth();

	@Key("thisWeek")
	public String thisWeek();

	@Key("txtExport")
	public String txtExport();

	@Key("txtImport")
	public String txtImport();

	/**
	 * The seven weekday names are separate keys with no built-in order. Code that lists Monday to
	 * Sunday must call these methods in sequence.
	 */
	@Key("monday")
	public String monday();

	@Key("tuesday")
	public String tuesday();

	@Key("wednesday")
	public String wednesday();

	@Key("thursday")
	public String thursday();

	@Key("friday")
	public String friday();

	@Key("saturday")
	public String saturday();

	@Key("sunday")
	public String sunday();

	@Key("save.work.time.failed")
	public String saveWorkTimeFailed();

	@Key("emailFrom")
	public String emailFrom();

	@Key("emailTo")
	public String emailTo();

	@Key("confirm.delete")
	public String confirmDelete();

	@Key("delete.failed")
	public String deleteFailed();

	@Key("edit.report")
	public String editReport();

	@Key("clone.report")
	public String cloneReport();

	@Key("add.failed")
	public String addFailed();

	@Key("send.failed")
	public String sendFailed();

	@Key("add.time.period")
	public String addTimePeriod();

	@Key("repeat")
	public String repeat();

	@Key("txt.for")
	public String txtFor();

	@Key("txtPublic")
	public String txtPublic();

	@Key("txtPublicOrg")
	public String txtPublicOrg();

	@Key("group")
	public String group();

	@Key("organization.name.required")
	public String organizationNameRequired();

	@Key("already.exists")
	public String alreadyExists();

	@Key("domain")
	public String domain();

	@Key("organization.domain.note")
	public String organizationDomainsNote();

	@Key("access.to")
	public String accessTo();

	@Key("address")
	public String address();

	@Key("post.code")
	public String postCode();

	@Key("these.domains.exist")
	public String theseDomainsExist();

	@Key("add.admin.to.customer")
	public String addAdminToCustomer();

	@Key("repeat.yearly")
	public String repeatYearly();

	@Key("txt.group.tickets")
	public String txtGroupTickets();

	@Key("txt.assigned.tickets")
	public String txtAssignedTickets();

	@Key("txt.view.non.group.tickets")
	public String txtViewNonGroupTickets();

	@Key("add.request")
	public String addRequest();

	@Key("add.problem")
	public String addProblem();

	@Key("notify.end.user")
	public String notifyEndUser();

	@Key("notify.technician")
	public String notifyTechnician();

	/**
	 * received4EndUser() reads "received.for.end.user". The digit in the Java name never appears
	 * in the key, and the same pattern holds for the other *4EndUser and *4Technician methods.
	 */
	@Key("received.for.end.user")
	public String received4EndUser();

	@Key("replied.for.end.user")
	public String replied4EndUser();

	@Key("resolved.for.end.user")
	public String resolved4EndUser();

	@Key("closed.for.end.user")
	public String closed4EndUser();

	@Key("created.for.technician")
	public String created4Technician();

	@Key("assigned.for.technician")
	public String assigned4Technician();

	@Key("replied.for.technician")
	public String replied4Technician();

	@Key("closed.for.technician")
	public String closed4Technician();

	@Key("reopened.for.technician")
	public String reopened4Technician();

	/**
	 * workHoursOnly() reads "work.time.only". This is another case where the method and its key
	 * are named differently.
	 */
	@Key("work.time.only")
	public String workHoursOnly();

	@Key("edit.ticket.note")
	public String editTicketNote();

	/**
	 * resolvedTicket() reads "resolve.ticket", which is separate from "resolved",
	 * "resolved.tickets" and "resolved.for.end.user".
	 */
	@Key("resolve.ticket")
	public String resolvedTicket();

	@Key("close.ticket")
	public String closeTicket();

	@Key("modify.due.date")
	public String modifyDueDate();

	@Key("update.comment")
	public String updateComment();

	@Key("update.others.comment")
	public String updateOthersComment();

	@Key("create.password")
	public String createPassword();

	@Key("meet.all.above.conditions")
	public String meetAllAboveConditions();

	@Key("appendValidationURL")
	public String appendValidationURL();

	@Key("root.user.management")
	public String rootUserManagement();

	@Key("view.sla.tickets")
	public String viewSlaTickets();

	@Key("ticket.template")
	public String ticketTemplate();

	@Key("available.for")
	public String availableFor();

	@Key("for.self")
	public String forSelf();

	@Key("for.group")
	public String forGroup();

	@Key("for.all.agent")
	public String forAllAgent();

	@Key("add.ticket.template")
	public String addTicketTemplate();

	@Key("edit.ticket.template")
	public String editTicketTemplate();

	@Key("apply.template")
	public String applyTemplate();

	@Key("template.name.required")
	public String templateNameRequired();

	@Key("ticket.view")
	public String ticketView();

	@Key("add.ticket.view")
	public String addTicketView();

	@Key("edit.ticket.view")
	public String editTicketView();

	@Key("deleted")
	public String deleted();

	@Key("name.required")
	public String nameRequired();

	@Key("order.by")
	public String orderBy();

	@Key("manage.ticket.views")
	public String manageTicketViews();

	@Key("account.owner")
	public String accountOwner();

	@Key("reply.email")
	public String replyEmail();

	@Key("open.registration")
	public String openRegistration();

	@Key("add.item")
	public String addItem();

	@Key("modify.failed")
	public String modifyFailed();

	@Key("emailOrDomain")
	public String emailOrDomain();

	@Key("blockThem")
	public String blockThem();

	@Key("allowThem")
	public String allowThem();

	public String language();

	public String english();

	public String chinese();

	public String french();

	public String german();

	public String spanish();

	public String japanese();

	@Key("general.notifications")
	public String generalNotifications();

	@Key("reset.password.notification")
	public String resetPasswordNotification();

	@Key("register.user.notification")
	public String registerUserNotification();

	@Key("add.email.notification")
	public String addEmailNotification();

	@Key("customer.settings")
	public String customerSettings();

	@Key("account.settings")
	public String accountSettings();

	@Key("notification")
	public String notification();

	@Key("keyword.in.content")
	public String keywordInContent();

	/**
	 * The time-spend texts ("time.spend", "auto.start", "pause", "start", "reset") are plain
	 * captions. Durations shown beside them are formatted by the caller.
	 */
	@Key("time.spend")
	public String timeSpend();

	@Key("auto.start")
	public String autoStart();

	@Key("pause")
	public String pause();

	@Key("start")
	public String start();

	@Key("reset")
	public String reset();

	@Key("modify.history")
	public String modifyHistory();

	@Key("positive.required")
	public String positiveRequired();

	@Key("reason.required")
	public String reasonRequired();

	@Key("reason")
	public String reason();

	@Key("label.set.time.spend")
	public String labelSetTimeSpend();

	@Key("time.spend.info")
	public String timeSpendInfo();

	@Key("by")
	public String by();

	@Key("generate.code")
	public String generateCode();

	@Key("plugin")
	public String plugin();

	@Key("plugin.settings")
	public String pluginSettings();

	@Key("result.code")
	public String resultCode();

	@Key("plugin.usage")
	public String pluginUsage();

	@Key("closed.tickets.only")
	public String closedTicketsOnly();

	@Key("top.ten")
	public String topTen();

	/**
	 * These tab.* keys share the prefix of tabHome() and the other tab captions above, but they
	 * are still unrelated entries to the generator.
	 */
	@Key("tab.text")
	public String tabText();

	@Key("tab.color")
	public String tabColor();

	@Key("tab.position")
	public String tabPosition();

	@Key("left")
	public String left();

	@Key("right")
	public String right();

	@Key("tab.offset")
	public String tabOffset();

	@Key("with.captcha")
	public String withCaptcha();

	@Key("fixed.position")
	public String fixedPosition();

	@Key("message.root.notification")
	public String messageRootNotification();

	@Key("account.already.verified")
	public String accountAlreadyVerified();

	@Key("report.by")
	public String reportBy();

	@Key("report.by.organization")
	public String reportByOrganization();

	@Key("report.by.agent")
	public String reportByAgent();

	@Key("organization.required")
	public String organizationRequired();

	@Key("agent.required")
	public String agentRequired();

	@Key("general.report")
	public String generalReport();

	@Key("time.report")
	public String timeReport();

	@Key("domain.mapping")
	public String domainMapping();

	/**
	 * "unit", "time.display.unit", "minute", "hour" and "second" are separate from "minutes"
	 * above, so singular and plural forms are translated independently.
	 */
	@Key("unit")
	public String unit();

	@Key("time.display.unit")
	public String timeDisplayUnit();

	@Key("minute")
	public String minute();

	@Key("hour")
	public String hour();

	@Key("second")
	public String second();

	@Key("host")
	public String host();

	@Key("what.exists")
	public String whatExists();

	@Key("email.send.succeed")
	public String emailSendSucceed();

	@Key("email.send.failed")
	public String emailSendFailed();

	@Key("draft")
	public String draft();

	@Key("save.as.draft")
	public String saveAsDraft();

	@Key("save.succeed")
	public String saveSucceed();

	@Key("no.subject")
	public String noSubject();

	@Key("select.all")
	public String selectAll();

	@Key("select.none")
	public String selectNone();

	@Key("set.workhours")
	public String setWorkhours();

	@Key("ascending")
	public String ascending();

	@Key("descending")
	public String descending();

	@Key("not.ticket")
	public String notTicket();

	@Key("is.ticket")
	public String isTicket();

	@Key("company.name")
	public String companyName();

	@Key("country")
	public String country();

	@Key("status.unverified")
	public String statusUnverified();

	@Key("status.normal")
	public String statusNormal();

	@Key("status.suspended")
	public String statusSuspended();

	@Key("sent.mail")
	public String sentMail();

	@Key("email.parser")
	public String emailParser();

	@Key("sending")
	public String sending();

	@Key("used.storage")
	public String usedStorage();

	@Key("empty")
	public String empty();

	/**
	 * The last_login and password_* keys use underscores. They must appear with the same
	 * underscores in every properties file that provides them.
	 */
	@Key("last_login")
	public String lastLogin();

	@Key("last_login_before")
	public String lastLoginBefore();

	@Key("password_expired")
	public String passwordExpired();

	@Key("expand.all")
	public String expandAll();

	@Key("collapse.all")
	public String collapseAll();

	/**
	 * The three password-policy messages are fixed texts per level, and any rule detail shown with
	 * them is added by the caller.
	 */
	@Key("password_policy_low_msg")
	public String lowPasswordMsg();

	@Key("password_policy_medium_msg")
	public String mediumPasswordMsg();

	@Key("password_policy_high_msg")
	public String highPasswordMsg();

	@Key("invalid_password")
	public String invalidPassword();

	@Key("never")
	public String never();

	@Key("password_policy")
	public String passwordPolicy();

	@Key("password.expiry.date")
	public String passwordExpiryDate();

	@Key("choose.date")
	public String chooseDate();

	@Key("txt.modify")
	public String txtModify();

	@Key("apply_rule_now")
	public String applyRuleNow();

	@Key("ticket.properties")
	public String ticketProperties();

	@Key("sent_spam")
	public String sentSpam();

	@Key("download.all")
	public String downloadAll();

	@Key("normal")
	public String normal();

	@Key("priority.alias")
	public String priorityAlias();

	@Key("confirm.priority.alias")
	public String confirmPriorityAlias();

	/**
	 * The edition names free, enterprise and professional are ordinary translatable strings here.
	 */
	@Key("free")
	public String free();

	@Key("enterprise")
	public String enterprise();

	@Key("professional")
	public String professional();

	@Key("add.announcement")
	public String addAnnouncement();

	@Key("edit.announcement")
	public String editAnnouncement();

	@Key("announcement.title")
	public String announcementTitle();

	@Key("announcement.content")
	public String announcementContent();

	@Key("valid")
	public String valid();

	@Key("text.color")
	public String textColor();

	@Key("background.color")
	public String backgroundColor();

	@Key("announcement")
	public String announcement();

	@Key("welcome.page")
	public String welcomePage();

	/**
	 * The single sign-on captions and tips are independent keys. Each *.tip entry is paired with
	 * its field caption only by naming.
	 */
	@Key("single.sign.on")
	public String singleSignOn();

	@Key("home.widgets")
	public String homeWidgets();

	@Key("remote.login.url")
	public String remoteLoginUrl();

	@Key("remote.logout.url")
	public String remoteLogoutUrl();

	@Key("shared.secret")
	public String sharedSecret();

	@Key("sso.enable.tip")
	public String ssoEnableTip();

	@Key("sso.login.url.tip")
	public String ssoLoginUrlTip();

	@Key("sso.logout.url.tip")
	public String ssoLogoutUrlTip();

	@Key("sso.shared.secret.tip")
	public String ssoSharedSecretTip();

	@Key("generate.shared.secret")
	public String generateSharedSecret();

	@Key("ip.range")
	public String ipRange();

	@Key("sso.ip.range.tip")
	public String ssoIpRangeTip();

	@Key("show.overview")
	public String showOverview();

	@Key("show.welcome")
	public String showWelcome();

	@Key("show.announcement")
	public String showAnnouncement();

	@Key("show.faq")
	public String showFAQ();

	@Key("event.log")
	public String eventLog();

	@Key("no.new.msg")
	public String noNewMsg();

	/**
	 * nNewMsgs() returns one fixed string from "n.new.msgs". Constants performs no substitution,
	 * so any count in the displayed text is inserted by the caller.
	 */
	@Key("n.new.msgs")
	public String nNewMsgs();

	@Key("mark.read")
	public String markRead();

	@Key("mark.unread")
	public String markUnread();

	@Key("change.status.to.pending")
	public String changeStatusToPending();

	@Key("create.email.parser")
	public String createEmailParser();

	@Key("edit.email.parser")
	public String editEmailParser();

	@Key("user.guide")
	public String userGuide();

	@Key("manage.sla.views")
	public String manageSlaViews();

	@Key("sla.views")
	public String slaViews();

	@Key("txt.count")
	public String txtCount();

	@Key("more")
	public String more();

	@Key("rate.per.hour")
	public String ratePerHour();

	/**
	 * txtRateChart() reads "rate.chat". The key, not the method name, decides which entry is
	 * returned.
	 */
	@Key("rate.chat")
	public String txtRateChart();

	@Key("change.creator")
	public String changeCreator();

	@Key("label.end.user.web.client")
	public String labelEndUserWebClient();

	@Key("label.gwt")
	public String labelGwt();

	@Key("label.struts")
	public String labelStruts();

	/**
	 * dateFormat() returns the value of "date.format" as an ordinary String, and Constants does
	 * not interpret it. Each locale file can give its own value, and code using it as a pattern
	 * must parse it separately.
	 */
	@Key("date.format")
	public String dateFormat();
}
