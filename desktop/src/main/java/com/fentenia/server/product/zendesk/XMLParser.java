/*
 * Turns XML text into the application's data objects. Each list parser reads the text through
 * parseXml, which turns off external entities and external DTD loading. It takes the root's direct
 * children of one element name and hands each to a per-element parser. Those parsers read trimmed
 * child text, parse ids as numbers and map numeric codes to local values through the convert
 * methods. Records referenced by id, such as a user's organization or a ticket's requester, become
 * bare objects holding only that id. Dates go through one shared formatter that is locked on each
 * use.
 */
package com.fentenia.server.product.zendesk;

import com.common.client.data.UserEmail;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;

import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XMLParser implements Serializable
{
	static Log _logger = LogFactory.getLog(XMLParser.class);
	
	/**
	 * Expects text such as 2010-05-01T10:20:30-0700; Z accepts an offset only without its colon,
	 * which parseDate removes first.
	 */
	private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Shared instance; its only state is the date formatter, which parseDate locks before each
	 * use.
	 */
	public static final XMLParser INSTANCE = new XMLParser();
	
	// Parses xml text with external entities and external DTDs disabled
	private Document parseXml(String xml) throws DocumentException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (SAXException e)
		{
			// If the reader rejects one of these features, the parse fails as a DocumentException
			// rather than going ahead with that feature on.
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}
	
	/**
	 * Parse a list of organizations from xml text
	 * 
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public List<Organization> parseOrganizations(String xml) throws DocumentException
	{
		List<Organization> orgs = new ArrayList<Organization>();
		
		Document document = parseXml(xml);
		// Only direct children of the root with this name are taken; other children are ignored,
		// and a root with none gives an empty list.
		List elements = document.getRootElement().elements("organization");
		for (Object o : elements)
		{
			Element e = (Element)o;
			Organization org = parseOrganization(e);
			
			orgs.add(org);
		}
		
		return orgs;
	}
	
	public Organization parseOrganization(Element orgNode)
	{
		Organization org = new Organization();
		
		// id is required: a missing or non-numeric id throws NumberFormatException, which aborts
		// the whole list.
		org.setId(Long.parseLong(orgNode.elementTextTrim("id")));
		org.setName(orgNode.elementTextTrim("name"));
		
		// group-id is optional; when present, the organization gets a Group that holds only that
		// id and no name.
		String strGroupID = orgNode.elementTextTrim("group-id");
		if (!StringUtils.isEmpty(strGroupID))
		{
			long groupID = Long.parseLong(strGroupID);
			Group group = new Group();
			group.setID(groupID);
			org.setGroup(group);
		}
		
		// Boolean.valueOf is true only for "true" in any letter case; a missing element gives null
		// and so false.
		org.setShared(Boolean.valueOf(orgNode.elementTextTrim("is-shared")));
		
		org.setDescription(orgNode.elementTextTrim("details"));
		
		return org;
	}
	
	/**
	 * Parse a list of groups from xml text
	 * 
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public List<Group> parseGroups(String xml) throws DocumentException
	{
		List<Group> groups = new ArrayList<Group>();
		
		Document document = parseXml(xml);
		List elements = document.getRootElement().elements("group");
		for (Object o : elements)
		{
			Element e = (Element)o;
			Group group = parseGroup(e);
			
			groups.add(group);
		}
		
		return groups;
	}
	
	public Group parseGroup(Element groupNode)
	{
		Group group = new Group();
		
		// As with organizations, a missing or non-numeric id throws and aborts the enclosing list.
		group.setID(Long.parseLong(groupNode.elementTextTrim("id")));
		group.setName(groupNode.elementTextTrim("name"));
		
		Element usersElement = groupNode.element("users");
		if (usersElement != null)
		{
			usersElement.elements("user");
		}
		
		return group;
	}
	
	/**
	 * Parse a map of users keyed by id from xml text
	 * 
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public Map<Long,User> parseUsers(String xml) throws DocumentException
	{
		Map<Long,User> users = new HashMap<Long,User>();
		
		Document document = parseXml(xml);
		List elements = document.getRootElement().elements("user");
		for (Object o : elements)
		{
			Element e = (Element)o;
			Pair<Long,User> pair = parseUser(e);
			// Users are keyed by their id, so a later user with a repeated id replaces the earlier
			// one.
			users.put(pair.getValue1(), pair.getValue2());
		}
		
		return users;
	}
	
	@SuppressWarnings("unchecked")
	public Pair<Long,User> parseUser(Element userNode)
	{
		User user = new User();
		
		// roles must hold a number, or NumberFormatException is thrown.
		int zendeskRole = Integer.parseInt(userNode.elementTextTrim("roles"));
		user.setRole(this.convertRole(zendeskRole));
		
		user.setName(userNode.elementTextTrim("name"));
		// Only one address is read, so the list always has exactly one entry, whose address is
		// null when email is absent.
		List<UserEmail> emails = new ArrayList<UserEmail>();
		UserEmail email = new UserEmail();
		email.setEmail(userNode.elementTextTrim("email"));
		emails.add(email);
		user.setEmails(emails);
		
		user.setValidated(Boolean.valueOf(userNode.elementTextTrim("is-verified")));
		
		user.setPhoto(userNode.elementTextTrim("photo-url"));
		
		String strOrgId = userNode.elementTextTrim("organization-id");
		// An empty organization-id leaves the user's organizations unset; otherwise they hold one
		// Organization carrying only its id.
		if (!StringUtils.isEmpty(strOrgId))
		{
			Long organizationID = Long.parseLong(strOrgId);
			Organization org = new Organization();
			org.setId(organizationID);
			List<Organization> organizations = new ArrayList<Organization>();
			organizations.add(org);
			user.setOrganizations(organizations);
		}
		
		// A groups element must be present, though it may hold no group children; each child goes
		// through parseGroup, so each needs an id.
		Element groupsElement = userNode.element("groups");
		List groupElements = groupsElement.elements("group");
		List<Group> groups = new ArrayList<Group>();
		for (Object o : groupElements)
		{
			Element groupElement = (Element)o;
			Group group = this.parseGroup(groupElement);
			groups.add(group);
		}
		user.setGroups(groups);
		
		Date registerDate = this.parseDate(userNode.elementTextTrim("created-at"));
		user.setRegisterDate(registerDate);
		
		// The id is returned beside the user rather than stored on it, so that parseUsers can key
		// its map by it.
		Pair<Long,User> pair = new Pair<Long,User>();
		pair.setValue1(Long.parseLong(userNode.elementTextTrim("id")));
		pair.setValue2(user);
		
		return pair;
	}
	
	/**
	 * Parse a list of views from xml text
	 * 
	 * @throws DocumentException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<TicketView> parseViews(String xml) throws DocumentException
	{
		ArrayList<TicketView> views = new ArrayList<TicketView>();
		
		Document document = parseXml(xml);
		List elements = document.getRootElement().elements("view");
		for (Object o : elements)
		{
			Element e = (Element)o;
			TicketView view = parseView(e);
			views.add(view);
		}
		
		return views;
	}
	
	public TicketView parseView(Element viewNode)
	{
		TicketView view = new TicketView();
		
		view.setId(Long.parseLong(viewNode.elementTextTrim("id")));
		// The view's title becomes its name.
		view.setName(viewNode.elementTextTrim("title"));
		
		return view;
	}
	
	@SuppressWarnings("unchecked")
	public List<Ticket> parseTickets(String xml) throws DocumentException
	{
		List<Ticket> tickets = new ArrayList<Ticket>();
		
		Document document = parseXml(xml);
		List elements = document.getRootElement().elements("ticket");
		for (Object o : elements)
		{
			Element e = (Element)o;
			Ticket ticket = parseTicket(e);
			tickets.add(ticket);
		}
		
		return tickets;
	}
	
	public Ticket parseTicket(Element ticketNode)
	{
		Ticket ticket = new Ticket();
		
		// nice-id, not id, becomes the ticket's ID.
		ticket.setID(Long.parseLong(ticketNode.elementTextTrim("nice-id")));
		ticket.setSubject(ticketNode.elementTextTrim("subject"));
		ticket.setDescription(ticketNode.elementTextTrim("description"));
		
		// The requester's id text is stored as the creator's name, so the creator carries nothing
		// else; the assignee is built the same way, but only when its id is present.
		String creatorID = ticketNode.elementTextTrim("requester-id");
		User creator = new User();
		creator.setName(creatorID);
		ticket.setCreator(creator);
		
		String assigneeID = ticketNode.elementTextTrim("assignee-id");
		if (!StringUtils.isEmpty(assigneeID))
		{
			User assignee = new User();
			assignee.setName(assigneeID);
			ticket.setAssignTech(assignee);
		}
		
		TicketType type = new TicketType();
		// ticket-type-id must hold a number; convertTicketType maps it.
		type.setID(this.convertTicketType(Integer.parseInt(ticketNode.elementTextTrim("ticket-type-id"))));
		ticket.setType(type);
		
		// priority-id must hold a number; convertPriority maps it.
		ticket.setPriority(this.convertPriority(Integer.parseInt(ticketNode.elementTextTrim("priority-id"))));
		
		TicketStatus status = new TicketStatus();
		// status-id is parsed as a short, so it must be numeric and fit in 16 bits.
		status.setID(this.convertStatus(Short.parseShort(ticketNode.elementTextTrim("status-id"))));
		ticket.setStatus(status);
		
		Date createDate = this.parseDate(ticketNode.elementTextTrim("created-at"));
		ticket.setCreateDate(createDate);
		
		// An absent due-date makes parseDate return null, so a ticket's due date may be null.
		Date dueDate =  this.parseDate(ticketNode.elementTextTrim("due-date"));
		ticket.setDueDate(dueDate);
		
		ticketNode.elementTextTrim("group-id");
		ticketNode.elementTextTrim("organization-id");
		
		// A linked problem is set only when problem-id is non-empty.
		String problemIdStr = ticketNode.elementTextTrim("problem-id");
		if (!StringUtils.isEmpty(problemIdStr))
		{
			ticket.setLinkedProblemID(Long.parseLong(problemIdStr));			
		}
		
		String lastModifiedString = ticketNode.elementTextTrim("updated-at");
		Date lastModifiedDate = this.parseDate(lastModifiedString);
		ticket.setLastModifiedDate(lastModifiedDate);
		
		
		return ticket;
	}
	
	/**
	 * Returns null for null or empty text, and for text the formatter cannot parse, logging the
	 * exception in that last case.
	 */
	private Date parseDate(String date)
	{
		if (!StringUtils.isEmpty(date))
		{
			// Drop the colon of the zone offset so that 'Z' can parse it
			StringBuilder sb = new StringBuilder(date);
			// The last colon is the one in the offset: 2010-05-01T10:20:30-07:00 becomes
			// 2010-05-01T10:20:30-0700.
			int colonIndex = sb.lastIndexOf(":");
			if (colonIndex >= 0)
			{
				sb.deleteCharAt(colonIndex);
			}
			try 
			{
				// SimpleDateFormat keeps state while parsing, so concurrent calls on the shared
				// INSTANCE must take turns with the one formatter.
				synchronized (DATE_FORMAT) { return DATE_FORMAT.parse(sb.toString()); }
			}
			catch (ParseException e) 
			{
				_logger.error("", e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Role 4 gives 1, role 2 gives 2, and every other value, 0 included, gives 3.
	 */
	private int convertRole(int zendeskRole)
	{
		// Convert Zendesk role to the local role
		if (zendeskRole == 4)
		{
			return 1;
		}
		else if (zendeskRole == 2)
		{
			return 2;
		}
		else
		{
			return 3;
		}
	}
	
	/**
	 * Type 3 gives 1; every other code, including 0 and negatives, gives 0.
	 */
	private int convertTicketType(int zendeskType)
	{
		if (zendeskType == 3)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Status codes 4, 3 and 2 drop by one to 3, 2 and 1; 1, 0 and any other code give 0.
	 */
	private short convertStatus(short zendeskStatus)
	{
		if (zendeskStatus == 4)
		{
			return 3;
		}
		else if (zendeskStatus == 3)
		{
			return 2;
		}
		else if (zendeskStatus == 2)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Same mapping as convertStatus but from an int: priority 4 gives 3, and anything outside 2 to
	 * 4 gives 0.
	 */
	private short convertPriority(int zendeskPriority)
	{
		if (zendeskPriority == 4)
		{
			return 3;
		}
		else if (zendeskPriority == 3)
		{
			return 2;
		}
		else if (zendeskPriority == 2)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Mutable holder with no equality of its own; parseUser uses it to return the id and the user
	 * together.
	 */
	private static class Pair<T1, T2>
	{
		private T1 t1;
		private T2 t2;

		public T1 getValue1()
		{
			return t1;
		}

		public void setValue1(T1 t1)
		{
			this.t1 = t1;
		}

		public T2 getValue2()
		{
			return t2;
		}

		public void setValue2(T2 t2)
		{
			this.t2 = t2;
		}
	}
}
