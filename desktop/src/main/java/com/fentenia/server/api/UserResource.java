/*
 * Serves a customer's users as an XML REST resource under {cname}/users, with paged listing,
 * single lookup, creation, partial update and deletion. Each handler turns the cname path segment
 * into a customer id with getCID and uses it to get the user DAO from the DaoManager singleton.
 * Incoming XML goes through createUserFromXML, which copies only the elements present onto a new
 * or loaded User, and outgoing objects are written with XStream. Create and delete pass an
 * operator named from the session's USER_NAME attribute, or "api" when it is unset.
 */
package com.fentenia.server.api;

import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.thoughtworks.xstream.XStream;

import java.io.StringReader;
import java.util.ArrayList;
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

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@Path("{cname}/users")
public class UserResource extends ResourceBase {

	static Log _logger = LogFactory.getLog(UserResource.class);

	@GET
	@Produces("application/xml")
	public String getUsers(@PathParam("cname") String cname, 
			@DefaultValue("1") @QueryParam("page_no") int pageNo,
			@DefaultValue("50") @QueryParam("page_size") int pageSize) {
		SimplePagingConfig config = new SimplePagingConfig();
		config.setLimit(pageSize);
		// Page numbers start at 1: page_no=3 with page_size=50 gives offset 100 and limit 50.
		config.setOffset(pageSize * (pageNo - 1));
		List<User> users = new ArrayList<User>();
		// The DAO fills users with the page, and its return value is reported as the total next to
		// that list.
		int total = 
				DaoManager.getInstance().getUserDao(this.getCID(cname)).getUsers(config, users, null);
		PagingResult<User> result = new PagingResult<User>();
		result.setTotal(total);
		result.setList(users);
		XStream xstream = createXStream();
		// Names the root element of the serialized PagingResult users.
		xstream.alias("users", result.getClass());
		return xstream.toXML(result);
	}

	@Path("/{id}")
	@GET
	@Produces("application/xml")
	public String getUser(@PathParam("cname") String cname, 
			@PathParam("id") long id) {
		User user = DaoManager.getInstance().getUserDao(this.getCID(cname)).getUser(id);
		if (user == null) {
			// An unknown id is reported as HTTP 404.
			throw new WebApplicationException(404);
		}
		XStream xstream = createXStream();
		return xstream.toXML(user);
	}

	@POST
	@Consumes("application/xml")
	public Response addUsers(@PathParam("cname") String cname, String xml) throws DocumentException {
		long cid = this.getCID(cname);
		try {
			User user = createUserFromXML(null, xml);
			user.setCustomerID(cid);
			User operator = new User();
			String name = req.getSession().getAttribute("USER_NAME") == null ? "api"
					: req.getSession().getAttribute("USER_NAME").toString();
			operator.setName(name);
			// Set after parsing, so a user created here is always validated, whatever validated
			// element the body holds.
			user.setValidated(true);
			user = DaoManager.getInstance().getUserDao(cid).addUser(user, operator);
			// Location is the request's absolute path plus the new id, such as
			// .../{cname}/users/42, sent with 201 Created.
			UriBuilder uriBuilder = ui.getAbsolutePathBuilder().segment(
					String.valueOf(user.getId()));
			return Response.created(uriBuilder.build()).build();
		} catch (DocumentException e) {
			_logger.error("", e);
			throw new WebApplicationException(400);
		} catch (Exception e) {
			_logger.error("", e);
			throw new WebApplicationException(500);
		}
	}


	/**
	 * Only elements present in the body overwrite fields, so an update can change a subset and
	 * keep the rest of the loaded user. The password is stored as its MD5 hex digest, and boolean
	 * elements are true only for the text true in any case.
	 */
	private User createUserFromXML(User user, String xml) throws DocumentException {
		if (user == null) {
			user = new User();
		}
		Document doc = parseXml(xml);
		Element root = doc.getRootElement();
		String name = root.elementTextTrim("name");
		if (name != null) {
			user.setName(name);
		}
		String password = root.elementTextTrim("password");
		if (password != null) {
			password = DigestUtils.md5Hex(password);
			user.setPassword(password);
		}
		String strRole = root.elementTextTrim("role");
		if (strRole != null) {
			int role = Integer.parseInt(strRole);
			user.setRole(role);
		}
		String val = root.elementTextTrim("display-name");
		if (val != null) {
			user.setDisplayName(val);
		}
		val = root.elementTextTrim("phone");
		if (val != null) {
			user.setPhone(val);
		}
		val = root.elementTextTrim("address");
		if (val != null) {
			user.setAddress(val);
		}
		val = root.elementTextTrim("postcode");
		if (val != null) {
			user.setPostCode(val);
		}
		val = root.elementTextTrim("local-postcode");
		if (val != null) {
			user.setPostLocalCode(val);
		}
		val = root.elementTextTrim("validated");
		if (val != null) {
			boolean validated = Boolean.valueOf(val);
			user.setValidated(validated);
		}
		String strMark = root.elementTextTrim("mark");
		if (strMark != null) {
			int mark = Integer.parseInt(strMark);
			user.setMark(mark);
		}
		String strSuspended = root.elementTextTrim("suspended");
		if (strSuspended != null) {
			boolean suspended = Boolean.valueOf(strSuspended);
			user.setSuspended(suspended);
		}
		return user;
	}

	@Path("/{id}")
	@PUT
	@Consumes("application/xml")
	public String updateUser(@PathParam("cname") String cname, 
			@PathParam("id") long id, String xml) throws DocumentException {
		long cid = this.getCID(cname);
		User u = DaoManager.getInstance().getUserDao(cid).getUser(id);
		if (u == null) {
			throw new WebApplicationException(404);
		}
		try {
			// Merging into the loaded user keeps fields absent from the body, and the id is then
			// set to the path id. A NumberFormatException from role or mark is not caught here.
			User user = createUserFromXML(u, xml);
			user.setId(id);
			user = DaoManager.getInstance().getUserDao(cid).modifyUser(user);
			if (user == null) {
				// This 400 is not a DocumentException, so it passes the catch below unchanged.
				throw new WebApplicationException(400);
			} else {
				return String.valueOf(user.getId());
			}
		} catch (DocumentException e) {
			_logger.error("", e);
			throw new WebApplicationException(400);
		}
	}

	@Path("/{id}")
	@DELETE
	@Produces("application/xml")
	public String deleteUser(@PathParam("cname") String cname,
							 @PathParam("id") long id) {
		long cid = this.getCID(cname);
		// Deletion needs only the id and customer id, so a bare User carries them.
		User user = new User();
		user.setId(id);
		user.setCustomerID(cid);
		User operator = new User();
		String name = req.getSession().getAttribute("USER_NAME") == null ? "api"
				: req.getSession().getAttribute("USER_NAME").toString();
		operator.setName(name);
		boolean b = 
				DaoManager.getInstance().getUserDao(cid).deleteUser(user, operator);
		// A false result from the DAO becomes 404, and success returns the text true.
		if (!b) {
			throw new WebApplicationException(404);
		} else {
			return String.valueOf(b);
		}
	}
}
