/*
 * Serves REST endpoints under /{cname}/tickets that list, fetch, create, update, reply to and
 * delete tickets as XML. Each handler first requires an authenticated caller and answers 401
 * otherwise. It then resolves cname to a customer id with getCID and works through that customer's
 * ticket DAO from the DaoManager singleton. The list endpoints build a SimplePagingConfig from
 * page number, page size and the caller's name, add at most one search condition, and serialize a
 * PagingResult with XStream, writing each User as its id only. Create and update both turn the
 * request body into a new Ticket through createTicketFromXML.
 */
package com.fentenia.server.api;

import com.fentenia.data.Condition;
import com.fentenia.data.Group;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.data.UserCondition;
import com.fentenia.server.DaoManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@Path("/{cname}/tickets")
public class TicketResource extends ResourceBase {

	/**
	 * Static logger shared by all requests; it records XML and date parse failures just before
	 * they are rethrown.
	 */
	static Log _logger = LogFactory.getLog(TicketResource.class);

	/**
	 * Lists the caller's visible tickets with an empty search condition. page_no counts from 1:
	 * page_no 3 with page_size 50 gives limit 50 and offset 100, and the defaults give the first
	 * 50. Nothing here checks either value's range.
	 */
	@GET
	@Produces("application/xml")
	public String getTickets(@PathParam("cname") String cname,
			@DefaultValue("1") @QueryParam("page_no") int pageNo,
			@DefaultValue("50") @QueryParam("page_size") int pageSize) {
		// The caller check runs before any DAO lookup, so a request without a user never reaches
		// storage.
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pageSize);
		config.setOffset(pageSize * (pageNo - 1));
		HashMap<String, String> params = new HashMap<String, String>();
		// The caller's name goes to the search under the key "user", next to the paging limits.
		params.put("user", this.getUser().getName());
		config.setParameters(params);
		List<Ticket> tickets = new ArrayList<Ticket>();
		// searchTickets fills the passed list in place with the requested page, and its int result
		// becomes the paging total.
		int total = DaoManager.getInstance().getTicketDao(this.getCID(cname))
				.searchTickets(config, tickets, new TicketSearchCondition());
		PagingResult<Ticket> result = new PagingResult<Ticket>();
		result.setTotal(total);
		result.setList(tickets);
		XStream xStream = createXStream();
		// Without this alias XStream would name the root element after the fully qualified
		// PagingResult class; with it the root is <tickets>.
		xStream.alias("tickets", result.getClass());
		// A new XStream is created on each call, so the converter is registered again each time;
		// it makes every User field serialize as its numeric id.
		xStream.registerConverter(new UserConverter());
		return xStream.toXML(result);
	}

	/**
	 * Same paging and output as getTickets, narrowed by one condition: the ticket's ASSIGNED_TO
	 * property IS the user named in the path.
	 */
	@Path("/assigned-to/{user}")
	@GET
	@Produces("application/xml")
	public String getTicketsByAssignee(@PathParam("cname") String cname,
			@PathParam("user") String user,
			@DefaultValue("1") @QueryParam("page_no") int pageNo,
			@DefaultValue("50") @QueryParam("page_size") int pageSize) {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long cid = this.getCID(cname);
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pageSize);
		config.setOffset(pageSize * (pageNo - 1));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", this.getUser().getName());
		config.setParameters(params);
		List<Ticket> tickets = new ArrayList<Ticket>();
		TicketSearchCondition condition = new TicketSearchCondition();
		List<Condition> conditions = new ArrayList<Condition>();
		UserCondition c = new UserCondition();
		c.setProperty(Ticket.Property.ASSIGNED_TO);
		// The path segment is looked up by name in this customer's user DAO, and the result is
		// used as the condition value as returned.
		User u = DaoManager.getInstance().getUserDao(cid).getUser(user);
		c.setValue(u);
		c.setComparator(Condition.Comparator.IS);
		conditions.add(c);
		condition.setConditions(conditions);
		int total = DaoManager.getInstance().getTicketDao(cid)
				.searchTickets(config, tickets, condition);
		PagingResult<Ticket> result = new PagingResult<Ticket>();
		result.setTotal(total);
		result.setList(tickets);
		XStream xStream = createXStream();
		xStream.alias("tickets", result.getClass());
		xStream.registerConverter(new UserConverter());
		return xStream.toXML(result);
	}

	/**
	 * Mirror of getTicketsByAssignee that matches on the CREATOR property instead of ASSIGNED_TO.
	 */
	@Path("/created-by/{user}")
	@GET
	@Produces("application/xml")
	public String getTicketsByCreator(@PathParam("cname") String cname,
			@PathParam("user") String user,
			@DefaultValue("1") @QueryParam("page_no") int pageNo,
			@DefaultValue("50") @QueryParam("page_size") int pageSize) {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long cid = this.getCID(cname);
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pageSize);
		config.setOffset(pageSize * (pageNo - 1));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", this.getUser().getName());
		config.setParameters(params);
		List<Ticket> tickets = new ArrayList<Ticket>();
		TicketSearchCondition condition = new TicketSearchCondition();
		List<Condition> conditions = new ArrayList<Condition>();
		UserCondition c = new UserCondition();
		c.setProperty(Ticket.Property.CREATOR);
		User u = DaoManager.getInstance().getUserDao(cid).getUser(user);
		c.setValue(u);
		c.setComparator(Condition.Comparator.IS);
		conditions.add(c);
		condition.setConditions(conditions);
		int total = DaoManager.getInstance().getTicketDao(cid)
				.searchTickets(config, tickets, condition);
		PagingResult<Ticket> result = new PagingResult<Ticket>();
		result.setTotal(total);
		result.setList(tickets);
		XStream xStream = createXStream();
		xStream.alias("tickets", result.getClass());
		xStream.registerConverter(new UserConverter());
		return xStream.toXML(result);
	}

	/**
	 * Filters on the LABEL property with the numeric label id taken straight from the path. Unlike
	 * the user endpoints, no lookup is done first.
	 */
	@Path("/with-label/{label_id}")
	@GET
	@Produces("application/xml")
	public String getTicketsByLabel(@PathParam("cname") String cname, @PathParam("label_id") long labelID,
			@DefaultValue("1") @QueryParam("page_no") int pageNo,
			@DefaultValue("50") @QueryParam("page_size") int pageSize) {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long cid = this.getCID(cname);
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pageSize);
		config.setOffset(pageSize * (pageNo - 1));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user", this.getUser().getName());
		config.setParameters(params);
		List<Ticket> tickets = new ArrayList<Ticket>();
		TicketSearchCondition condition = new TicketSearchCondition();
		List<Condition> conditions = new ArrayList<Condition>();
		Condition.NumberCondition c = new Condition.NumberCondition();
		c.setProperty(Ticket.Property.LABEL);
		c.setValue(labelID);
		c.setComparator(Condition.Comparator.IS);
		conditions.add(c);
		condition.setConditions(conditions);
		int total = DaoManager.getInstance().getTicketDao(cid)
				.searchTickets(config, tickets, condition);
		PagingResult<Ticket> result = new PagingResult<Ticket>();
		result.setTotal(total);
		result.setList(tickets);
		XStream xStream = createXStream();
		xStream.alias("tickets", result.getClass());
		xStream.registerConverter(new UserConverter());
		return xStream.toXML(result);
	}

	/**
	 * Reads one ticket through the reader, passing the caller and true, and turns a null result
	 * into 404. There is no alias here, so the root element takes XStream's default name for
	 * Ticket.
	 */
	@Path("/{id}")
	@GET
	@Produces("application/xml")
	public String getTicket(@PathParam("cname") String cname,
			@PathParam("id") long id) {
		User user = this.getUser();
		if (user == null) {
			throw new WebApplicationException(401);
		}
		Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCID(cname)).getTicketReader()
				.getTicket(id, user, true);
		if (ticket == null) {
			throw new WebApplicationException(404);
		}
		XStream xStream = createXStream();
		xStream.registerConverter(new UserConverter());
		return xStream.toXML(ticket);
	}

	/**
	 * Builds a Ticket from the body, stores it with addTicket on the caller's behalf, and answers
	 * 201 Created. The Location header is the request's absolute path plus the new id, so a ticket
	 * with id 42 created via /x/tickets gets /x/tickets/42. A null result from addTicket becomes
	 * 500.
	 */
	@POST
	@Consumes("application/xml")
	public Response createTicket(@PathParam("cname") String cname, String xml) throws DocumentException, ParseException {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long cid = this.getCID(cname);
		try {
			Ticket ticket = createTicketFromXML(cid, xml);
			ticket = DaoManager.getInstance().getTicketDao(cid).addTicket(ticket, this.getUser());
			if (ticket == null) {
				throw new WebApplicationException(500);
			}
			UriBuilder uriBuilder = ui.getAbsolutePathBuilder().segment(
					String.valueOf(ticket.getID()));
			return Response.created(uriBuilder.build()).build();
		} catch (DocumentException e) {
			_logger.error("", e);
			throw e;
		}
	}


	/**
	 * Builds a fresh Ticket from the request XML. Optional elements that are absent leave their
	 * field unset. Numeric text that cannot be parsed throws NumberFormatException, which this
	 * method does not catch.
	 */
	private Ticket createTicketFromXML(long cid, String xml) throws DocumentException, ParseException{
		Ticket ticket = new Ticket();
		Document doc = parseXml(xml);
		Element rootElement = doc.getRootElement();
		// subject
		String subject = rootElement.elementTextTrim("subject");
		ticket.setSubject(subject);
		// description
		String description = rootElement.elementTextTrim("description");
		ticket.setDescription(description);
		// status
		Node node = rootElement.selectSingleNode("//ticket/status/id/text()");
		String strStatus = node == null ? null : node.getText();
		if (strStatus != null) {
			// The status id must fit in a short, so a value such as 40000 throws.
			TicketStatus status = new TicketStatus(Short.parseShort(strStatus));
			ticket.setStatus(status);
		}
		// priority
		String strPriority = rootElement.elementTextTrim("priority");
		if (strPriority != null) {
			short priority = Short.parseShort(strPriority);
			ticket.setPriority(priority);
		}
		// due date
		String strDueDate = rootElement.elementTextTrim("due-date");
		if (strDueDate != null) {
			try {
				// Dates use the format supplied by the base class, which is also used for
				// create-date below.
				Date dueDate = this.getDateFormat().parse(strDueDate);
				ticket.setDueDate(dueDate);
			} catch (ParseException e) {
				_logger.error("", e);
				throw e;
			}
		}
		// problem relation
		String strProblem = rootElement.elementTextTrim("linked-problem-id");
		if (strProblem != null) {
			ticket.setLinkedProblemID(Long.parseLong(strProblem));
		}
		// type
		node = rootElement.selectSingleNode("//ticket/type/id/text()");
		String strType = node == null ? null : node.getText();
		if (strType != null) {
			TicketType type = new TicketType();
			type.setID(Long.parseLong(strType));
			ticket.setType(type);
		}
		// assignees
		String strAssignee = rootElement.elementTextTrim("assignees");
		if (strAssignee != null) {
			// Assignees come as comma-separated user names, for example "a,b". The parts are not
			// trimmed, names with no matching user are dropped, and the set collapses repeats
			// according to User's equality.
			String[] assignees = strAssignee.split(",");
			HashSet<User> users = new HashSet<User>();
			for (String assignee : assignees) {
				User user = DaoManager.getInstance().getUserDao(cid).getUser(assignee);
				if (user != null) {
					users.add(user);
				}
			}
			ticket.setAssignTechs(users);
		}
		// creator
		ticket.setCreator(this.getUser());
		// group
		Element groupElement = rootElement.element("group");
		if (groupElement != null) {
			// If a group element is present but has no id child, Long.parseLong receives null and
			// throws NumberFormatException. The category element below behaves the same way.
			String gid = groupElement.elementTextTrim("id");
			com.fentenia.data.Group group = new com.fentenia.data.Group();
			group.setID(Long.parseLong(gid));
			ticket.setGroup(group);
		}
		// category
		Element categoryElement = rootElement.element("category");
		if (categoryElement != null) {
			String categoryID = categoryElement.elementTextTrim("id");
			TicketCategory category = new TicketCategory();
			category.setID(Long.parseLong(categoryID));
			ticket.setCategory(category);
			// A sub-category is read only when a category is present, and it is tied to that
			// category's id.
			Element subCategoryElement = rootElement.element("sub-category");
			if (subCategoryElement != null) {
				String subCategoryID = subCategoryElement.elementTextTrim("id");
				TicketSubCategory subCategory = new TicketSubCategory();
				subCategory.setID(Long.parseLong(subCategoryID));
				subCategory.setCategoryID(category.getID());
				ticket.setSubCategory(subCategory);
			}
		}
		// create date
		String createDate = rootElement.elementTextTrim("create-date");
		if (createDate != null) {
			try {
				ticket.setCreateDate(this.getDateFormat().parse(createDate));
			} catch (ParseException e) {
				_logger.error("", e);
				throw e;
			}
		} else {
			// Without a create-date element the ticket is stamped with the current server time.
			ticket.setCreateDate(new Date());
		}
		return ticket;
	}

	/**
	 * Builds a complete ticket from the XML, gives it the id from the path and passes it to
	 * editTicket along with the caller. Returning null leaves the response with no entity, which
	 * JAX-RS answers with 204.
	 */
	@Path("/{id}")
	@PUT
	@Consumes("application/xml")
	public String updateTicket(@PathParam("cname") String cname, @PathParam("id") long id, String xml) throws DocumentException, ParseException {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long cid = this.getCID(cname);
		try {
			Ticket ticket = createTicketFromXML(cid, xml);
			if (ticket == null) {
				throw new WebApplicationException(404);
			}
			ticket.setID(id);
			DaoManager.getInstance().getTicketDao(cid).editTicket(ticket, this.getUser());
			return null;
		} catch (DocumentException e) {
			_logger.error("", e);
			throw e;
		}
	}

	/**
	 * Adds a comment from the caller to the ticket id in the path, taking the text from the root's
	 * content child. This method does not check that the ticket exists before calling replyTicket.
	 */
	@Path("/{id}/reply")
	@PUT
	@Consumes("application/xml")
	public String replyTicket(@PathParam("cname") String cname,
							  @PathParam("id") long id, String xml) throws DocumentException {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		try {
			Document doc = parseXml(xml);
			Element rootElement = doc.getRootElement();
			User commenter = this.getUser();
			TicketComment comment = new TicketComment();
			comment.setTicketID(id);
			comment.setCommenter(commenter);
			String content = rootElement.elementTextTrim("content");
			comment.setContent(content);
			DaoManager.getInstance().getTicketDao(this.getCID(cname)).replyTicket(comment);
			return null;
		} catch (DocumentException e) {
			_logger.error("", e);
			throw e;
		}
	}

	/**
	 * First checks that the ticket exists, reading it with a null user and false, and answers 404
	 * if not. It then deletes the ticket and returns the writer's result as text.
	 */
	@Path("/{id}")
	@DELETE
	@Produces("application/xml")
	public String deleteTicket(@PathParam("cname") String cname,
							   @PathParam("id") long id) {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		Ticket ticket = DaoManager.getInstance().getTicketDao(this.getCID(cname)).getTicketReader()
				.getTicket(id, null, false);
		if (ticket == null) {
			throw new WebApplicationException(404);
		}
		return String
				.valueOf(DaoManager.getInstance().getTicketDao(this.getCID(cname)).getTicketWriter().deleteTicket(id));
	}

	/**
	 * Deletes every ticket of the customer that cname resolves to and returns the writer's result
	 * as text.
	 */
	@Path("/suoyou")
	@DELETE
	@Produces("application/xml")
	public String deleteAllTickets(@PathParam("cname") String cname) {
		if (this.getUser() == null) {
			throw new WebApplicationException(401);
		}
		long customerID = this.getCID(cname);
		return String.valueOf(DaoManager.getInstance().getTicketDao(customerID).getTicketWriter()
				.deleteCustomerTickets(customerID));
	}

	/**
	 * Write-only XStream converter for the exact User class; subclasses do not match the equals
	 * check in canConvert. When marshalling, it replaces the whole object with its id, so a user
	 * with id 7 becomes the element text 7.
	 */
	private static class UserConverter implements Converter {

		@Override
		public void marshal(Object o, HierarchicalStreamWriter writer,
				MarshallingContext marshallingContext) {
			User user = (User) o;
			writer.setValue(String.valueOf(user.getId()));
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader,
				UnmarshallingContext unmarshallingContext) {
			// Reading XML back through this converter gives null in place of each user.
			return null;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class aClass) {
			return aClass.equals(User.class);
		}

	}

}
