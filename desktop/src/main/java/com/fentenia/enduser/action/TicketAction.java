/*
 * Serves the end-user ticket pages: execute routes on the act value to handlers that create
 * tickets, add comments, show one ticket with its comments, list a page of tickets for a grid, and
 * load categories, sub-categories and technicians. Form data arrives through setters and public
 * fields, and each handler returns a view name or a redirect with backURL set. Uploaded
 * attachments wait in the session under attachments; showing the create or comment form clears
 * them, and a submit copies them through TicketFile before the DAO saves. Ticket and user DAOs are
 * fetched for the current customer, category lookups for customer 0.
 */
package com.fentenia.enduser.action;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketFilter;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;
import com.opensymphony.xwork2.ActionContext;

import java.util.ArrayList;
import java.util.List;

public class TicketAction extends BaseAction {

	public static String CREATE = "create";
	public static String COMMENT = "comment";
	public static String VIEW = "view";
	public static String GRID = "grid";
	public static String CATS = "categories";
	public static String SUB_CATS = "sub_categories";
	public static String ASSIGNEES = "assignees";
	public static String TICKET = "ticket";
	public static String REDIRECT = "redirect";
	
	{
		// Each instance marks the ticket tab active for the page.
		tabs.put("ticket", " active");
	}
	
	@Override
	public String execute() {
		// No act shows the default success page; an act matching no handler yields error.
		if (null != act) {
			if (CREATE.equals(act)) {
				return executeCreate();
			} else if (COMMENT.equals(act)) {
				return executeComment();
			} else if(VIEW.equals(act)) {
				return executeView();
			} else if(GRID.endsWith(act))
			{
				return executeGrid();
			} else if(CATS.equals(act))
			{
				return executeCategories();
			}else if(SUB_CATS.equals(act))
			{
				return executeSubCategories();
			}else if(ASSIGNEES.equals(act))
			{
				return executeAssignees();
			} else
				return "error";
		}
		return "success";
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isEmpty(String s)
	{
		return (s == null || s.trim().length() == 0);
	}
	
	public TicketComment ticketComment = null;

	public void setTicketComment(TicketComment ticketComment) {
		this.ticketComment = ticketComment;
	}

	public String backURL = null;
	private String executeComment() {
		// The do parameter must be exactly one value, submit; anything else clears pending session
		// attachments and shows the comment form.
		String[] params = (String[]) ActionContext.getContext().getParameters().get("do");
		if (params == null || params.length != 1 || !"submit".equals(params[0])) {
			ActionContext.getContext().getSession().remove("attachments");
			return COMMENT;
		}
		
		// Set before validation, so even an empty comment redirects back to the ticket view; empty
		// content saves nothing.
		backURL = "ticket.do?act=view&tid="+ticketComment.getTicketID();
		if(isEmpty(ticketComment.getContent()))
			return REDIRECT;
		User user = getUser();
		ticketComment.setCommenter(user);
		ArrayList<Attach> attaches = (ArrayList<Attach>) ActionContext.getContext().getSession().get("attachments");
		// When attachments exist but cannot be copied, the reply is not saved.
		if (attaches != null && !TicketFile.copyAttachments(ticketComment, attaches)) {
			return REDIRECT;
		}
		DaoManager.getInstance().getTicketDao(getCustomerId())
				.replyTicket(ticketComment);
		return REDIRECT;
	
	}

	private String executeCreate() {
		String[] params = (String[]) ActionContext.getContext().getParameters().get("do");
		if (params == null || params.length != 1 || !"submit".equals(params[0])) {
			ActionContext.getContext().getSession().remove("attachments");
			return CREATE;
		}
		// A missing ticket or a blank subject or description re-shows the create form without an
		// error message.
		if (ticket == null)
			return CREATE;
		if(isEmpty(ticket.getSubject()) || isEmpty(ticket.getDescription()))
		{
			return CREATE;
		}
		ArrayList<Attach> attaches = (ArrayList<Attach>) ActionContext.getContext().getSession().get("attachments");
		if(attaches!=null)
		{
			// move the files
			long customerId = getCustomerId();
			// IDs of -1 are replaced before copying attachments: a fresh ID from Dao.nextID() and
			// the session's customer.
			if (this.ticket.getID() == -1)
				this.ticket.setID(Dao.nextID());
			if (this.ticket.getCustomerID() == -1)
				this.ticket.setCustomerID(customerId);
			if (!TicketFile.copyAttachments(ticket, attaches)) {
				backURL = "ticket.do?act=create";
				return REDIRECT;
			}
		}
		
		
		if (this.assigneesIds != null) {
			// Example: 12,abc,40 looks up users 12 and 40, logs the parse failure for abc, and
			// skips IDs with no matching user.
			String[] assigneesIdsArr = assigneesIds.split(",");
			if (assigneesIdsArr != null && assigneesIdsArr.length > 0) {
				for (String sAssigneesId : assigneesIdsArr) {
					try {
						long uid = Long.parseLong(sAssigneesId);
						User tech = DaoManager.getInstance()
								.getUserDao(getCustomerId()).getUser(uid);
						if (tech != null)
							ticket.addAssignTech(tech);
					} catch (NumberFormatException nfe) {
						_logger.error("", nfe);
					}
				}
			}
		}
		
		User user = getUser();

		ticket.setCreator(user);

		// On success the browser goes to the new ticket's view; a null result falls back to the
		// view page.
		Ticket t = DaoManager.getInstance().getTicketDao(getCustomerId())
				.addTicket(ticket, user);
		if (t != null) {
			backURL = "ticket.do?act=view&tid="+t.getID();
			return REDIRECT;
		}
		return VIEW;
	}
	
	public int total = 0;
	public int records = 0;
	public Ticket ticket = null;
	public long tid = -1;
	public void setTid(long tid)
	{
		this.tid = tid;
	}
	
	public long getTid()
	{
		return tid;
	}
	public String oper;
	public void setOper(String oper)
	{
		this.oper = oper;
	}
	public List<TicketComment> ticketComments = null;
	public List<TicketComment> getTicketComments()
	{
		return ticketComments;
	}
	private String executeView() {
		// tid stays -1 when no ticket ID is posted, which shows the plain view result.
		if (tid != -1) {
			ticket = DaoManager.getInstance().getTicketDao(getCustomerId())
					.getTicket(tid, getUser());
			if (ticket == null)
				return VIEW;
			ticketComments = DaoManager.getInstance()
					.getTicketDao(getCustomerId())
					.getAllTicketComments(ticket.getID(), getUser(), true);
			// Comments are loaded before the resolve step; a successful resolve redirects to
			// reload fresh data, while a failed one shows the already loaded ticket.
			if ("resolve".equals(oper)) {
				if (DaoManager.getInstance().getTicketDao(getCustomerId())
						.resolveTicket(tid, user)) {
					backURL = "ticket.do?act=view&tid="+tid;
					return REDIRECT;
				}
			}
			return TICKET;
		}
		return VIEW;
	}
	
	public Ticket getTicket()
	{
		return ticket;
	}
	
	
	
	public List<Ticket> tickets;
	
	public List<Ticket> getTickets()
	{
		return tickets;
	}
	public int getRecords()
	{
		return records;
	}
	
	public int getTotal()
	{
		return total;
	}
	
	public int rows = 0;

	public void setRows(int rows) {
		this.rows = rows;
	}
	
	public int getRows() {
		return rows;
	}
	public int page = 0;
	public void setPage(int page) {
		this.page = page;
	}
	public int getPage() {
		return page;
	}
	public String sord = "asc";
	public String sidx = null;
	
	public void setSidx(String sidx)
	{
		this.sidx = sidx;
	}
	public void setSord(String sord)
	{
		this.sord= sord;
	}
	
	/**
	 * Runs the query only while tickets is null, so a second call on the same instance reuses the
	 * first result.
	 */
	private String executeGrid()
	{
		if(tickets==null){
		String[] view = (String[]) ActionContext.getContext().getParameters().get("view");
		TicketFilter filter = null;
		// status codes: 0 open, 1 pending, 2 resolved, 3 closed
		if (view != null && view.length == 1) {
			if ("open".equals(view[0])) {
				filter = new TicketFilter();
				filter.setStatues(new short[] { TicketStatus.STATUS_OPEN });
			} else if ("resolved".equals(view[0])) {
				filter = new TicketFilter();
				filter.setStatues(new short[] { TicketStatus.STATUS_SOLVED });
			} else if ("pending".equals(view[0])) {
				filter = new TicketFilter();
				filter.setStatues(new short[] { TicketStatus.STATUS_ON_HOLD });
			} else if ("closed".equals(view[0])) {
				filter = new TicketFilter();
				filter.setStatues(new short[] { TicketStatus.STATUS_CLOSED });
			}
		}

		tickets = new ArrayList<Ticket>();
		SimplePagingConfig config;
		config = new SimplePagingConfig();
		// Pages count from 1: rows 20 and page 3 give offset 40 and limit 20.
		int to = this.rows * this.page;
		int from = to - this.rows;
		config.setLimit(this.rows);
		config.setOffset(from);
		config.addParameter("sortField", sidx);		
		config.addParameter("sortDir", sord);
		config.addParameter("user", this.getUserName());
		// filterTickets fills the list with one page and returns the full match count, from which
		// the page total is derived: 45 records at 20 rows gives 3.
		records = DaoManager.getInstance().getTicketDao(getCustomerId())
				.filterTickets(config, tickets, filter);
		total = (int) Math.ceil((double) records / (double) this.rows);
		}
		return GRID;
	}
	
	private List<TicketCategory> categories;
	private String executeCategories()
	{
		// Loaded once per instance; the placeholder at index 0 gives the select list an empty
		// first choice.
		if(categories==null)
		{
			categories = DaoManager.getInstance().getCategoryDao(0)
				.getCategories();
			TicketCategory empty = new TicketCategory();
			empty.setCategory("--Please select--");
			categories.add(0, empty);
		}
		return CATS;
	}
	
	/**
	 * Stays -1 unless a category ID is posted, and the sub-category query then uses -1.
	 */
	private long categoryId = -1;
	
	public List<User> assignees;
	private List<TicketSubCategory> subCategories;
	
	/**
	 * Comma-separated user IDs read by executeCreate.
	 */
	public String assigneesIds;
	
	public void setCategoryId(long id)
	{
		this.categoryId = id;
	}
	 
	private String executeSubCategories()
	{
		subCategories = DaoManager.getInstance().getCategoryDao(0)
				.getSubCategories(categoryId);
		return SUB_CATS;
	}
	
	private String executeAssignees()
	{
		assignees = DaoManager.getInstance().getUserDao(getCustomerId())
				.getAllTechnicians(getCustomerId(), false);
		return ASSIGNEES;
	}
	
	public List<User> getAssignees()
	{
		return assignees;
	}
	
	/**
	 * Triggers the lazy category load so a view can read categories under any act.
	 */
	public List<TicketCategory> getCategories() {
		executeCategories();
		return categories;
	}
	
	public List<TicketSubCategory> getSubCategories() {
		return subCategories;
	}
	
	public void setTicket(Ticket ticket)
	{
		this.ticket = ticket;		
	}
	
	public void setAssigneesIds(String assigneesIds)
	{
		this.assigneesIds = assigneesIds;
	}
}
