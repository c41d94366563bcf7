/*
 * Exposes a customer's groups as XML over REST, with list, fetch, create, update and delete under
 * {cname}/groups. Each handler resolves the customer ID from the cname path segment. For a single
 * group, a handler answers 404 when the group is missing or belongs to another customer. Incoming
 * XML must have a group root element with a name child; data is read and written through the
 * customer DAO, and XStream produces the output.
 */
package com.fentenia.server.api;

import com.fentenia.data.Group;
import com.fentenia.server.DaoManager;
import com.thoughtworks.xstream.XStream;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * curl -v -u &lt;user&gt; -H 'Accept:application/xml' http://localhost:8080/api/dev/groups
 * <pre>
 * Create new group
 * curl -v -u &lt;user&gt; -H 'Content-Type:application/xml' -d '<group><name>test3</name></group>' http://localhost:8080/api/dev/groups
 * --data 2>/dev/null
 * 
 * Get groups
 * curl -v -u &lt;user&gt; -H 'Accept:application/xml' http://localhost:8080/api/dev/groups
 * 
 * Get group
 * curl -v -u &lt;user&gt; -H 'Accept:application/xml' http://localhost:8080/api/dev/groups/6461528997327365133
 * 
 * Delete group
 * curl -v -u &lt;user&gt; -X DELETE -H 'Accept:application/xml' http://localhost:8080/api/dev/groups/6461555910876932288
 * 
 * Update group
 * curl -v -u &lt;user&gt; -X PUT -H 'Content-Type:application/xml' -d '<group><name>test3up</name></group>' http://localhost:8080/api/dev/groups/6461528997327365135
 * </pre>
 */
@Path("{cname}/groups")
public class GroupResource extends ResourceBase {

    static Log _logger = LogFactory.getLog(GroupResource.class);
	
    @GET
    @Produces(MediaType.APPLICATION_XML)
	public String getGroups(@PathParam("cname") String cname) {
    	long cid = getCID(cname);
		List<Group> groups = DaoManager.getInstance().getCustomerDao().getGroups(cid);
		XStream xstream = createXStream();
		// Aliases List so the list is written under a groups root element rather than the class
		// name.
		xstream.alias("groups", List.class);
		return xstream.toXML(groups);
    }

    @Path("/{id}")
    @GET
    @Produces(MediaType.APPLICATION_XML)
	public String getGroup(@PathParam("id") long id) {
		// cname is not a method parameter here, so it is read from the request's path parameters.
		long cid = getCID(ui.getPathParameters().getFirst("cname"));
		Group group = DaoManager.getInstance().getCustomerDao().getGroup(id);
		// A group owned by another customer gets the same 404 as a missing one.
		if (group == null || group.getCustomerID() != cid) throw new WebApplicationException(404);
		XStream xstream = createXStream();
		return xstream.toXML(group);
    }

    @Path("/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_XML)
	public String deleteGroup(@PathParam("id") long id) {
		long cid = getCID(ui.getPathParameters().getFirst("cname"));
		Group group = DaoManager.getInstance().getCustomerDao().getGroup(id);
		if (group == null || group.getCustomerID() != cid) throw new WebApplicationException(404);
    	// deleteGroups takes a list, so a single-element list deletes just this group; a false
    	// result becomes 404, so a successful call always returns the text true.
    	List<Long> ids = new ArrayList<Long>();
    	ids.add(id);
		boolean b = DaoManager.getInstance().getCustomerDao().deleteGroups(ids);
		if (!b) throw new WebApplicationException(404);
		return String.valueOf(b);
    }
    
	@POST
	@Consumes(MediaType.APPLICATION_XML)
	public Response addGroup(@PathParam("cname") String cname, String xml) throws DocumentException {
		long cid = getCID(cname);
		try {
			Document doc = parseXml(xml);
			Group group = new Group();
			Element root = doc.getRootElement();
			// Any root element other than group is rejected with 400.
			if(!"group".equals(root.getName())){
				throw new WebApplicationException(400);
			}
			// The name is the trimmed text of the name child; for example, <name> test3 </name>
			// stores test3.
			String name = root.elementTextTrim("name");
			group.setName(name);
			group.setCustomerID(cid);
			group = DaoManager.getInstance().getCustomerDao().addGroup(group);
			// Answers 201 with a Location header made of the request path plus the new ID, for
			// example .../groups/42.
			UriBuilder uriBuilder = ui.getAbsolutePathBuilder()
				.segment(String.valueOf(group.getID()));
			return Response.created(uriBuilder.build()).build();
		} 
		catch (DocumentException e) {
			// Malformed XML is logged and then rethrown to the framework.
			_logger.error("",e);
			throw e;
		}
	}
	
	@Path("/{id}")
	@PUT
	@Consumes(MediaType.APPLICATION_XML) 
	public String updateGroup(@PathParam("cname") String cname, @PathParam("id") long id, String xml) throws DocumentException {
		long cid = getCID(cname);
		try {
			Group g = DaoManager.getInstance().getCustomerDao().getGroup(id);
			if (g == null || g.getCustomerID() != cid) {
				throw new WebApplicationException(404);
			}
			Document doc = parseXml(xml);
			Group group = new Group();
			Element root = doc.getRootElement();
			if(!"group".equals(root.getName())){
				throw new WebApplicationException(400);
			}
			// Builds a fresh Group carrying the path ID and passes it to addGroup; the returned ID
			// is the response body.
			group.setID(id);
			String name = root.elementTextTrim("name");
			group.setName(name);
			group.setCustomerID(cid);
			group = DaoManager.getInstance().getCustomerDao().addGroup(group);
			return String.valueOf(group.getID());
		} 
		catch (DocumentException e) {
			_logger.error("",e);
			throw e;
		}
    }

}
