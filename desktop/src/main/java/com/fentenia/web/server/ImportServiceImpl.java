/*
 * Copies users and help desk data into the session customer's account. The two importUsers
 * overloads run UserImporter over CSV text or directory options, bulk-add the users it returns,
 * and report any error text it collected. The Zendesk path fetches XML through Client, parses it
 * with XMLParser, and stores groups, then organizations, then users, then tickets. That order
 * matters because each step rewrites references using the Zendesk-to-local id map returned by the
 * step before it. Tickets from all chosen views are merged first, then stored with problem tickets
 * ahead of the rest.
 */
package com.fentenia.web.server;

import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketType;
import com.fentenia.data.TicketView;
import com.fentenia.data.User;
import com.fentenia.data.UserImportAD;
import com.fentenia.data.UserImportCsv;
import com.fentenia.server.DaoManager;
import com.fentenia.server.UserImporter;
import com.fentenia.server.product.zendesk.Client;
import com.fentenia.server.product.zendesk.XMLParser;
import com.fentenia.web.client.ImportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ImportServiceImpl extends RemoteServiceBase implements
		ImportService {

	/**
	 * Static, so all instances share it; errors are logged with an empty message plus the
	 * exception.
	 */
	static Log _logger = LogFactory.getLog(ImportServiceImpl.class);

	/**
	 * Returns "failed" when there is no session user. bulkAddUsers runs before the error check, so
	 * the users doImport returned are stored even when it wrote errors. The result is the key
	 * "import_user_succeed" only when errBuffer stayed empty; otherwise it is the error text
	 * itself.
	 */
	@Override
	public String importUsers(String csvContent, UserImportCsv.UserImportCsvOption csvImportOption)
	{
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerID = getCustomerID(user);
		StringBuffer errBuffer = new StringBuffer();
		
		List<User> userList = UserImporter.getInstance(customerID).doImport(csvContent, errBuffer, csvImportOption);
		
        DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(userList, csvImportOption.updateExistingUsers());
        
        return errBuffer.length() == 0 ? "import_user_succeed" : errBuffer.toString();
	}

	/**
	 * Same flow and return rules as the CSV overload, with UserImportAD options in place of file
	 * content.
	 */
	@Override
	public String importUsers(UserImportAD.UserImportAdOption option) {
		User user = getUser();
		if (user == null) {
			return "failed";
		}

		long customerID = getCustomerID(user);
		StringBuffer errBuffer = new StringBuffer();
		
		List<User> userList = UserImporter.getInstance(customerID).doImport(option, errBuffer);
		
        DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(userList, option.updateExistingUsers());
        
        return errBuffer.length() == 0 ? "import_user_succeed" : errBuffer.toString();
	}

	/**
	 * The credentials are used only for this call. Any failure while fetching or parsing is logged
	 * and becomes a null result rather than an exception for the caller.
	 */
	@Override
	public ArrayList<TicketView> getZendeskViews(String customerName,
			String username, String password) {
		Client client = new Client(customerName, username, password);
		try {
			String viewsXML = client.getViews();
			return XMLParser.INSTANCE.parseViews(viewsXML);
		} catch (IOException e) {
			_logger.error("", e);
		}
		catch (Exception e) {
			_logger.error("", e);
		}
		return null;
	}

	/**
	 * Returns null whether or not the import finished. An exception in any step skips the
	 * remaining steps, but whatever earlier steps stored stays stored.
	 */
	@Override
	public String importZendesk(String customerName, String username,
			String password, ArrayList<TicketView> views) {
		Client client = new Client(customerName, username, password);
		try {
			String groupsXML = client.getGroups();
			List<Group> groups = XMLParser.INSTANCE.parseGroups(groupsXML);
			// Maps each Zendesk group id to the id the local DAO assigned; organizations and users
			// find their stored groups through it.
			Map<Long, Long> groupIdMap = storeGroup(groups);
			
			String orgsXML = client.getOrganizations();
			List<Organization> orgs = XMLParser.INSTANCE.parseOrganizations(orgsXML);
			Map<Long, Long> organizationIdMap = storeOrgnazation(orgs, groupIdMap);
			
			String usersXML = client.getUsers();
			Map<Long, User> users = XMLParser.INSTANCE.parseUsers(usersXML);
			// Maps each Zendesk user id to the stored user's name, because storeTickets looks
			// creators and assignees up by name.
			Map<Long, String> userIdMap = storeUsers(users, groupIdMap, organizationIdMap);
			
			// Tickets from all views are pooled in a set, so tickets equal under Ticket's equals
			// are stored once even when several views return them.
			Set<Ticket> all = new HashSet<Ticket>();
			for (TicketView view : views) {
				String ticketsXML = client.getTicketsByView(view.getId());
				List<Ticket> tickets = XMLParser.INSTANCE.parseTickets(ticketsXML);
				all.addAll(tickets);
			}
			storeTickets(all, userIdMap);
		} catch (IOException e) {
			_logger.error("", e);
		}
		catch (Exception e) {
			_logger.error("", e);
		}
		
		return null;
	}
	
	/**
	 * There is no per-group try here, so a failing addGroup ends the whole Zendesk import. The
	 * Zendesk id is read before setID(-1) overwrites it, and the id on the returned group is the
	 * value put into the map.
	 */
	private Map<Long, Long> storeGroup(List<Group> groups)
	{
		Map<Long, Long> groupIdMap = new HashMap<Long, Long>();
		for (Group group : groups) {
			group.setCustomerID(getCustomerIDFromSession());
			long zendeskID = group.getID();
			group.setID(-1);
			Group addedGroup = DaoManager.getInstance().getCustomerDao().addGroup(group);
			long helpdeskID = addedGroup.getID();
			groupIdMap.put(zendeskID, helpdeskID);
		}
		
		return groupIdMap;
	}
	
	/**
	 * Each organization has its own try. A failure is logged and leaves that organization out of
	 * the map while the others continue, and users that reference it later lose that link.
	 */
	private Map<Long, Long> storeOrgnazation(List<Organization> organizations, Map<Long, Long> groupIdMap)
	{
		Map<Long, Long> organizationIDMap = new HashMap<Long, Long>();

		for (Organization org : organizations) {
			org.setCustomerId(getCustomerIDFromSession());
			try {
				Group oldGroup = org.getGroup();
				if (oldGroup != null) {
					// Swaps the parsed group, which still carries a Zendesk id, for the stored
					// local group found through groupIdMap.
					Group group = DaoManager.getInstance().getCustomerDao().getGroup(groupIdMap.get(oldGroup.getID()));
					org.setGroup(group);
				}
				long zendeskID = org.getId();
				org.setId(-1);
				Organization addedOrg = DaoManager.getInstance().getCustomerDao().addOrganization(org);
				long helpdeskID = addedOrg.getId();
				organizationIDMap.put(zendeskID, helpdeskID);
			}catch(Exception e) {
				_logger.error("", e);
			}
		}
		
		return organizationIDMap;
	}
	
	/**
	 * A user that fails inside the try is logged and gets no entry in the returned map, so tickets
	 * naming that user find no mapped name for them.
	 */
	private Map<Long, String> storeUsers(Map<Long, User> users, Map<Long, Long> groupIdMap, Map<Long, Long> organizationIdMap)
	{
		Map<Long, String> userIDMap = new HashMap<Long, String>();
		for (Map.Entry<Long, User> entry : users.entrySet()) {
			User user = entry.getValue();
			user.setCustomerID(getCustomerIDFromSession());
			try {
				List<Group> groups = user.getGroups();
				List<Group> addedGroups = new ArrayList<Group>();
				// Groups whose stored local match is not found are dropped from the user rather
				// than left with a Zendesk id.
				for (Group group : groups) {
					Group addedGroup = DaoManager.getInstance().getCustomerDao().getGroup(groupIdMap.get(group.getID()));
					if (addedGroup != null) {
						addedGroups.add(addedGroup);
					}
				}
				user.setGroups(addedGroups);
				
				List<Organization> organizations = user.getOrganizations();
				if (organizations != null) {
					List<Organization> addedOrganizations = new ArrayList<Organization>();
					for (Organization organization : organizations) {
						// Organizations with no entry in the map were not stored, so they are
						// skipped before any DAO lookup.
						Long helpdeskOrgId = organizationIdMap.get(organization.getId());
						if (helpdeskOrgId == null) {
							continue;
						}
						Organization addedOrganization = DaoManager.getInstance().getCustomerDao().getOrganization(helpdeskOrgId);
						if (addedOrganization != null) {
							addedOrganizations.add(addedOrganization);
						}
					}
					user.setOrganizations(addedOrganizations);
				}
				DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).addUser(user, null);
				// Only users that addUser stored without throwing reach this line.
				userIDMap.put(entry.getKey(), user.getName());
			} catch (Exception e) {
				_logger.error("", e);
			}
		}
		
		return userIDMap;
	}
	
	private void storeViews(List<TicketView> views)
	{
		
	}
	
	private void storeTickets(Set<Ticket> tickets, Map<Long, String> userIdMap)
	{
		// Collections.sort is stable, and the comparator returns 0 for two problems or two
		// non-problems, so each group keeps the set's iteration order. For example, [non-problem
		// A, problem B, non-problem C] becomes [B, A, C].
		List<Ticket> ticketList = new ArrayList<Ticket>(tickets);
		// Tickets of type 1 go first so they are stored before tickets linking to them
		Collections.sort(ticketList, new Comparator<Ticket>() {

			@Override
			public int compare(Ticket o1, Ticket o2) {
				if (o1.getType().getID() == TicketType.TYPE_PROBLEM && o2.getType().getID() != TicketType.TYPE_PROBLEM)
					return -1;
				else if (o2.getType().getID() == TicketType.TYPE_PROBLEM && o1.getType().getID() != TicketType.TYPE_PROBLEM)
					return 1;
				return 0;
			}
			
		});
		
		// Maps Zendesk ticket id to local id and is filled as each ticket is stored, so a link can
		// be remapped only to a problem stored earlier in this loop.
		Map<Long, Long> ticketIdMap = new HashMap<Long, Long>();
		for (Ticket ticket : ticketList) {
			long zendeskID = ticket.getID();
			ticket.setCustomerID(getCustomerIDFromSession());
			ticket.setID(-1);
			
			// The parsed creator carries the requester's Zendesk id as its name. A non-numeric
			// name throws NumberFormatException, which is not caught here and stops the remaining
			// tickets.
			long requesterID = Long.parseLong(ticket.getCreator().getName());
			User user = DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).getUser(userIdMap.get(requesterID));
			ticket.setCreator(user);
			
			// Only the first assignee the set's iterator returns is mapped and set through
			// setAssignTech.
			HashSet<User> assignees = ticket.getAssignTechs();
			if (assignees != null && assignees.size() > 0) {
				Iterator<User> it = assignees.iterator();
				User assignee = it.next();
				long assigneeID = Long.parseLong(assignee.getName());
				assignee = DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).getUser(userIdMap.get(assigneeID));
				ticket.setAssignTech(assignee);
			}
			
			// A value of -1 means no linked problem. A linked id becomes the problem's local id if
			// that problem was stored in this run and can be read back; otherwise the link is
			// cleared to -1.
			if (ticket.getLinkedProblemID() != -1) {
				Long helpdeskProblemId = ticketIdMap.get(ticket.getLinkedProblemID());
				Ticket problem = helpdeskProblemId == null ? null : DaoManager.getInstance().getTicketDao(getCustomerIDFromSession()).getTicket(helpdeskProblemId, null);
				if (problem != null) {
					ticket.setLinkedProblemID(helpdeskProblemId);
				} else {
					ticket.setLinkedProblemID(-1);
				}
			}
			
			// The mapped creator is passed with the ticket, and the id on the returned ticket is
			// recorded so later tickets can link to it.
			Ticket addedTicket = DaoManager.getInstance().getTicketDao(getCustomerIDFromSession()).addTicket(ticket, user);
			long helpdeskId = addedTicket.getID();
			ticketIdMap.put(zendeskID, helpdeskId);
		}
	}
}
