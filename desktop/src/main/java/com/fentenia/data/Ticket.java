/*
 * A mutable, serializable ticket record that holds its people, classification, mail addresses,
 * attachments, comments, dates and custom properties. XStream annotations give most fields an XML
 * alias and leave a few out of XML entirely. Equality and hashing use only the numeric ID.
 * isIdentical and getSignatureText instead look at a wider set of editable fields. Assigned techs
 * live in a set that the add and set methods create on first use, and getAssignees falls back to
 * joining their names when no assignee text is stored. Getters hand out the stored collections
 * themselves, so a caller that changes one changes the ticket.
 */
package com.fentenia.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

@XStreamAlias("ticket")
public class Ticket implements Serializable{

	/**
	 * Each constant carries a fixed short ID, 0 for CREATOR up to 20 for SIZE. getID returns that
	 * stored value, not ordinal(), so the IDs stay put if the constants are reordered.
	 */
	public static enum Property{
		CREATOR((short)0),
		SUBJECT((short)1),
		STATUS((short)2),
		DESCRIPTION((short)3),
		CATEGORY((short)4),
		SUB_CATEGORY((short)5),
		PRIORITY((short)6),
		REQUEST_TYPE((short)7),
		CC((short)8),
		GROUP((short)9),
		ASSIGNED_TO((short)10),
		CREATE_DATE((short)11),
		DUE_DATE((short)12),
		TO((short)13),
		FROM((short)14),
		MARK((short)15),
		LABEL((short)16),
		COMMENT((short)17),
		LINKED_PROBLEM((short)18),
		ORGANIZATION((short)19),
		SIZE((short)20);
		
		private short _id;
		
		private Property(short id){
			_id = id;
		}
		
		public short getID(){
			return _id;
		}
	}
	
	/**
	 * Mail roles with fixed int IDs: FROM is 0, TO is 1 and CC is 2.
	 */
	public static enum MailType{
		FROM(0),
		TO(1),
		CC(2);
		
		private int _id;
		
		private MailType(int id){
			_id = id;
		}
		
		public int getID(){
			return _id;
		}
	}
	
	/**
	 * Priority levels rise from 0 (low) to 3 (urgent). _priority defaults to low, and setPriority
	 * stores any short without a range check.
	 */
	public final static short PRIORITY_LOW = 0;
	public final static short PRIORITY_NORMAL = 1;
	public final static short PRIORITY_HIGH = 2;
	public final static short PRIORITY_URGENT = 3;
	
	/**
	 * One string per priority constant above; nothing in this class reads them.
	 */
	public final static String COLOR_LOW = "A0E0A1";
	public final static String COLOR_NORMAL = "FFFF55";
	public final static String COLOR_HIGH = "FA9100";
	public final static String COLOR_URGENT = "E180E1";
	
	/**
	 * Possible values of _mark, which defaults to MARK_AS_NORMAL. isSpam, isNonTicket and isTrash
	 * each test for one exact value, so a ticket matches at most one of them.
	 */
	public final static short	MARK_AS_NORMAL = 0,
								MARK_AS_NON_TICKET = 1,
								MARK_AS_SPAM = 100,
								MARK_AS_TRASH = 101;
	
	/**
	 * _id holds this value until setID is called. Since equals compares IDs only, any two tickets
	 * still at -1 count as equal.
	 */
	public final static long DEFAULT_ID = -1L;
	
	@XStreamAlias("id")
	private long _id = DEFAULT_ID;
	
	@XStreamOmitField
	private long _customerID = -1;
	
	@XStreamAlias("creator")
	private User _creator;
	
	@XStreamAlias("subject")
	private String _subject = "";
	
	@XStreamAlias("description")
	private String _description;
	
	/**
	 * Fields with no annotation, such as this one, _ccs, _recipients, messageId, _super,
	 * _attrID2Prop and _slaRuleExecuted, have no alias, so XStream uses their field names.
	 */
	private String _mailBox;
	
	@XStreamAlias("priority")
	private short _priority = PRIORITY_LOW;
	
	@XStreamAlias("status")
	private TicketStatus _status;
	
	@XStreamOmitField
	private short _mark = MARK_AS_NORMAL;
	
	@XStreamAlias("comments")
	private ArrayList<TicketComment> _comments;
	
	@XStreamAlias("category")
	private TicketCategory _category;
	
	@XStreamAlias("sub-category")
	private TicketSubCategory _subCategory;
	
	/**
	 * Left out of XML, so the aliased _assignees string is the only assignee data written there.
	 * The set stays null until an add or set method creates it, or setAssignTechs stores one.
	 */
	@XStreamOmitField
	private HashSet<User> _assignedTechs;
	
	@XStreamAlias("attachments")
	private ArrayList<Attach> _attaches;
	
	private ArrayList<String> _ccs;
	
	@XStreamAlias("from")
	private String _fromMail;
	
	private ArrayList<String> _recipients;
	
	@XStreamAlias("labels")
	private ArrayList<TicketLabel> _labels;
	
	@XStreamAlias("create-date")
	private Date _createDate;
	
	@XStreamAlias("last-modified")
	private Date _lastModifiedDate;
	
	@XStreamAlias("last-modified-by")
	private User _lastModifiedBy;
	
	@XStreamAlias("last-comment-by")
	private User _lastCommentBy;
	
	@XStreamAlias("time-spend")
	private int _timeSpent = 0;
	
	@XStreamAlias("type")
	private TicketType _type;
	
	/**
	 * Starts at -1 until setLinkedProblemID is called.
	 */
	@XStreamAlias("linked-problem-id")
	private long _linkedProblemID = -1;
	
	@XStreamAlias("due-date")
	private Date _dueDate;
	
	@XStreamOmitField
	private boolean _isNew;
	
	@XStreamOmitField
	private boolean _isFromEmail;
	
	@XStreamAlias("group")
	private Group _group;
	
	/**
	 * An int rather than a boolean, starting at 0; hasAttaches and getHasAttaches both return it
	 * unchanged.
	 */
	@XStreamAlias("hasAttaches")
	private int _hasAttaches = 0;
	
	private String messageId;
	
	private boolean _super;
	
	/**
	 * Custom properties keyed by a long attribute ID; stays null until setCustomProperties is
	 * called.
	 */
	private HashMap<Long, TicketCustomProperty> _attrID2Prop;
	
	@XStreamAlias("assignees")
	private String _assignees;
	
	private boolean _slaRuleExecuted;
	
	public void setID(long id){
		_id = id;
	}
	
	public long getID(){
		return _id;
	}
	
	public void setCustomerID(long customerID){
		_customerID = customerID;
	}
	
	public long getCustomerID(){
		return _customerID;
	}
	
	public void setCreator(User user){
		_creator = user;
	}
	
	public User getCreator(){
		return _creator;
	}
	
	public void setSubject(String subject){
		// A null subject is stored as "", so this setter never leaves _subject null.
		if(subject == null){
			subject = "";
		}
		_subject = subject;
	}
	
	public String getSubject(){
		return _subject;
	}
	
	public void setDescription(String description){
		_description = description;
	}
	
	public String getDescription(){
		return _description;
	}
	
	public void setMailBox(String mailBox){
		_mailBox = mailBox;
	}
	
	public String getMailBox(){
		return _mailBox;
	}
	
	public void setPriority(short priority){
		_priority = priority;
	}
	
	public short getPriority(){
		return _priority;
	}
	
	public void setStatus(TicketStatus status){
		_status = status;
	}
	
	public TicketStatus getStatus(){
		return _status;
	}
	
	public void setMarkAs(short mark){
		_mark = mark;
	}
	
	public short getMarkAs(){
		return _mark;
	}
	
	/**
	 * Compares _mark with MARK_AS_SPAM (100) only; MARK_AS_TRASH (101) gives false here.
	 */
	public boolean isSpam(){
		return _mark == MARK_AS_SPAM;
	}
	
	public boolean isNonTicket(){
		return _mark == MARK_AS_NON_TICKET;
	}
	
	public boolean isTrash(){
		return _mark == MARK_AS_TRASH;
	}
	
	public void setType(TicketType type){
		_type = type;
	}
	
	public TicketType getType(){
		return _type;
	}
	
	public void setComments(ArrayList<TicketComment> comments){
		_comments = comments;
	}
	
	public ArrayList<TicketComment> getComments(){
		return _comments;
	}
	
	public void setCategory(TicketCategory category){
		_category = category;
	}
	
	public TicketCategory getCategory(){
		return _category;
	}
	
	public void setSubCategory(TicketSubCategory subCategory){
		_subCategory = subCategory;
	}
	
	public TicketSubCategory getSubCategory(){
		return _subCategory;
	}
	
	/**
	 * Creates the set on first use. Adding a user already present changes nothing, as decided by
	 * User's equals and hashCode.
	 */
	public void addAssignTech(User user){
		if(_assignedTechs == null){
			_assignedTechs = new HashSet<User>();
		}
		_assignedTechs.add(user);
	}
	
	public void setAssignTech(User user){
		if(_assignedTechs == null){
			_assignedTechs = new HashSet<User>();
		}else{
			// Clears the existing set in place, so a set obtained earlier from getAssignTechs also
			// becomes empty before the new user is added.
			_assignedTechs.clear();
		}
		_assignedTechs.add(user);
	}
	
	public void setAssignTechs(HashSet<User> users){
		// Stores the caller's set itself, which may be null; later add calls then change that same
		// set.
		_assignedTechs = users;
	}
	
	public HashSet<User> getAssignTechs(){
		return _assignedTechs;
	}
	
	public boolean hasAssignTech(User tech){
		// A missing or empty set means no tech is assigned.
		if(_assignedTechs == null || _assignedTechs.size() == 0){
			return false;
		}
		
		for(User user : _assignedTechs){
			// Scans with User.equals rather than calling contains, so a match does not depend on
			// User's hashCode.
			if(user.equals(tech))
				return true;
		}
		
		return false;
	}
	
	public void setAttaches(ArrayList<Attach> attaches){
		_attaches = attaches;
	}
	
	public void addAttaches(ArrayList<Attach> attaches){
		// A null list is ignored and leaves _attaches as it was, even when _attaches is null.
		if(attaches == null)
			return;
		if(_attaches == null)
			_attaches = new ArrayList<Attach>();
		// Appends to the end of the list and keeps duplicates.
		_attaches.addAll(attaches);
	}
	
	public ArrayList<Attach> getAttaches(){
		return _attaches;
	}
	
	public void setFrom(String fromMail){
		_fromMail = fromMail;
	}
	
	public String getFrom(){
		return _fromMail;
	}
	
	public void setRecipients(ArrayList<String> recipients){
		_recipients = recipients;
	}
	
	public ArrayList<String> getRecipients(){
		return _recipients;
	}
	
	public void setCcs(ArrayList<String> ccs){
		_ccs = ccs;
	}
	
	public ArrayList<String> getCcs(){
		return _ccs;
	}
	
	public void setLabels(ArrayList<TicketLabel> labels){
		_labels = labels;
	}
	
	public ArrayList<TicketLabel> getLabels(){
		return _labels;
	}
	
	public void setCreateDate(Date date){
		_createDate = date;
	}
	
	public Date getCreateDate(){
		return _createDate;
	}
	
	public void setLastModifiedDate(Date date){
		_lastModifiedDate = date;
	}
	
	public Date getLastModifiedDate(){
		return _lastModifiedDate;
	}
	
	public void setCustomProperties(HashMap<Long, TicketCustomProperty> props){
		_attrID2Prop = props;
	}
	
	public HashMap<Long, TicketCustomProperty> getCustomProperties(){
		return _attrID2Prop;
	}
	
	public void setLinkedProblemID(long id){
		_linkedProblemID = id;
	}
	
	public long getLinkedProblemID(){
		return _linkedProblemID;
	}
	
	public void setDueDate(Date dueDate){
		_dueDate = dueDate;
	}
	
	public Date getDueDate(){
		return _dueDate;
	}
	
	public void setIsNew(boolean isNew){
		_isNew = isNew;
	}
	
	public boolean isNew(){
		return _isNew;
	}
	
	public void setFromEmail(boolean fromEmail){
		_isFromEmail = fromEmail;
	}
	
	public boolean isFromEmail(){
		return _isFromEmail;
	}
	
	public void setLastModifiedBy(User user){
		_lastModifiedBy = user;
	}
	
	public User getLastModifiedBy(){
		return _lastModifiedBy;
	}
	
	public void setLastCommentBy(User user){
		_lastCommentBy = user;
	}
	
	public User getLastCommentBy(){
		return _lastCommentBy;
	}
	
	public void setTimeSpent(int time){
		_timeSpent = time;
	}
	
	public int getTimeSpent(){
		return _timeSpent;
	}
	
	public void setGroup(Group group){
		_group = group;
	}
	
	public Group getGroup(){
		return _group;
	}
	
	public void setHasAttaches(int has){
		_hasAttaches = has;
	}
	
	public int hasAttaches(){
		return _hasAttaches;
	}
	
	public int getHasAttaches(){
		// Bean-style name for hasAttaches; both return the same value.
		return hasAttaches();
	}
	
	public void setAssignees(String assignees){
		_assignees = assignees;
	}
	
	public String getAssignees(){
		// Falls back to tech names only when the stored text is null, empty or whitespace and at
		// least one tech is assigned.
		if ((_assignees == null || _assignees.trim().length() == 0) && _assignedTechs != null && _assignedTechs.size() > 0){
			StringBuilder builder = new StringBuilder();
			for(User u : _assignedTechs){
				// Names follow HashSet iteration order and each one ends with ", ". For techs A
				// and B this returns "A, B, " or "B, A, ".
				builder.append(u.getName()).append(", ");
			}
			
			return builder.toString();
		}else{
			// Returns the stored text as is, including null when nothing was set and no techs are
			// assigned.
			return _assignees;
		}
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public boolean isSlaRuleExecuted() {
		return _slaRuleExecuted;
	}
	
	public void setSlaRuleExecuted(boolean slaRuleExecuted) {
		this._slaRuleExecuted = slaRuleExecuted;
	}
	
	public void setSuper(boolean isSuper){
		_super = isSuper;
	}
	
	public boolean isSuper(){
		return _super;
	}
	
	/**
	 * Compares IDs only, so two copies of one ticket with different fields are equal. hashCode
	 * also uses only the ID, which keeps the two consistent.
	 */
	public boolean equals(Object o){
		if(o == null)
			return false;
		
		if(o instanceof Ticket){
			Ticket t = (Ticket)o;
			return getID() == t.getID();
		}else{
			return false;
		}
	}
	
	/**
	 * Stricter than equals. It requires the same ID, techs, priority, category, sub-category,
	 * status, type, last editor, last commenter, last-modified date and mark. Subject,
	 * description, comments, attachments, due date and the remaining fields are not compared.
	 */
	public boolean isIdentical(Object o){
		if(o == null){
			return false;
		}
		
		if(o instanceof Ticket){
			Ticket t = (Ticket)o;
			if(getID() != t.getID()){
				return false;
			}
			
			// Both sets must hold the same techs; a missing set here only matches a missing or
			// empty set on the other ticket.
			HashSet<User> techs = getAssignTechs();
			HashSet<User> oUsers = t.getAssignTechs();
			if(techs != null){
				if(oUsers == null || !techs.equals(oUsers)){
					return false;
				}
			}else if(oUsers != null && !oUsers.isEmpty()){
				return false;
			}
			
			if(getPriority() != t.getPriority()){
				return false;
			}
			
			// A null category, status, type, editor or date matches only a null on the other
			// ticket.
			if(!same(getCategory(), t.getCategory())){
				return false;
			}
			
			if(!same(getSubCategory(), t.getSubCategory())){
				return false;
			}
			
			if(!same(getStatus(), t.getStatus())){
				return false;
			}
			
			if(!same(getType(), t.getType())){
				return false;
			}
			
			if(!same(getLastModifiedBy(), t.getLastModifiedBy())){
				return false;
			}
			
			if(!same(getLastCommentBy(), t.getLastCommentBy())){
				return false;
			}
			
			if(!same(getLastModifiedDate(), t.getLastModifiedDate())){
				return false;
			}
			
			if(getMarkAs() != t.getMarkAs()){
				return false;
			}
			
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Null-safe equality: two nulls match, and otherwise a.equals(b) decides.
	 */
	private static boolean same(Object a, Object b){
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * Builds dot-separated text from the ID, priority, type ID, status, mark, category and
	 * sub-category IDs, techs, last commenter, last editor and last-modified date. An absent value
	 * leaves an empty slot. For example, ID 5, priority 2, mark 0 and every other value null give
	 * "5.2..null.0." followed by six more dots.
	 */
	public String getSignatureText(){
		StringBuilder sb = new StringBuilder();
		// Status is appended as is, so a null status shows as "null".
		sb.append(getID()).append(".")
		.append(getPriority()).append(".")
		.append(getType() == null ? "" : getType().getID()).append(".")
		.append(getStatus()).append(".")
		.append(getMarkAs()).append(".");
		
		if(getCategory() == null){
			sb.append(".");
		}else{
			sb.append(getCategory().getID()).append(".");
		}
		
		if(getSubCategory() == null){
			sb.append(".");
		}else{
			sb.append(getSubCategory().getID()).append(".");
		}
		
		// The techs appear as the set's toString, so their order follows HashSet iteration.
		HashSet<User> techs = getAssignTechs();
		if(techs == null){
			sb.append(".");
		}else{
			sb.append(techs.toString()).append(".");
		}
		
		if(getLastCommentBy() == null){
			sb.append(".");
		}else{
			sb.append(getLastCommentBy().toString()).append(".");
		}
		
		if(getLastModifiedBy() == null){
			sb.append(".");
		}else{
			sb.append(getLastModifiedBy().toString());
		}
		
		sb.append(getLastModifiedDate() == null ? "" : getLastModifiedDate().toString()).append(".");
		
		return sb.toString();
	}
	
	/**
	 * Hashes the ID alone, to match equals.
	 */
	public int hashCode(){
		return Long.valueOf(getID()).hashCode();
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(" id: ").append(getID());
		sb.append(" subject: ").append(getSubject());
		// Both a null type and a null category print as "null": the type case appends a null
		// String and the category case appends the literal.
		sb.append(" type: ").append(getType() == null ? null : getType().getName());
		sb.append(" category: ").append(getCategory() == null ? "null" : getCategory().getCategory());
		return sb.toString();
	}
}
