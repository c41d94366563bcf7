/*
 * Exposes create, read, update and delete over HTTP for the organizations of the customer named in
 * the path. Responses are XML written by XStream from createXStream. Request bodies are XML read
 * with dom4j through parseXml and turned into an Organization by createOrganizationFromXML. The
 * value getCID returns for cname is set on each organization as its customer id before the DAO
 * adds, updates or deletes it.
 */
package com.fentenia.server.api;

import com.fentenia.data.Domain;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.server.DaoManager;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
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

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

@Path("{cname}/organizations")
public class OrganizationResource extends ResourceBase
{
    static Log _logger = LogFactory.getLog(OrganizationResource.class);

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public String getOrganizations(@PathParam("cname") String cname)
    {
        long cid = getCID(cname);

        List<Organization> organizations = DaoManager.getInstance().getCustomerDao().getOrganizations(cid);
        XStream xstream = createXStream();
        // The list is serialized under the root element organizations instead of XStream's default
        // name for the list class.
        xstream.alias("organizations", List.class);
        return xstream.toXML(organizations);
    }

    @Path("/{id}")
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public String getOrganization(@PathParam("id") long id)
    {
        // The lookup uses only id; cname is not read by this method, and an unknown id yields 404.
        Organization org = DaoManager.getInstance().getCustomerDao().getOrganization(id);
        if (org == null)
            throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);

        XStream xstream = createXStream();
        return xstream.toXML(org);
    }

    @Path("/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_XML)
    public String deleteOrganization(@PathParam("cname") String cname, @PathParam("id") long id)
    {
        long cid = getCID(cname);
        // deleteOrganizations takes a list, so a stub holding just the id and customer id is
        // wrapped in a one-element list; a false result becomes 404, otherwise the body is "true".
        List<Organization> orgs = new ArrayList<Organization>();
        Organization org = new Organization();
        org.setId(id);
        org.setCustomerId(cid);
        orgs.add(org);
        boolean deleted = DaoManager.getInstance().getCustomerDao().deleteOrganizations(orgs);
        if (!deleted)
            throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);

        return String.valueOf(deleted);
    }

    @POST
    @Consumes(MediaType.APPLICATION_XML)
    public String addOrganization(@PathParam("cname") String cname, String xml) throws Exception
    {
        long cid = getCID(cname);
        try
        {
            // Returns the id assigned by addOrganization as text; parse errors and any other
            // failures are logged and rethrown unchanged.
            Organization org = createOrganizationFromXML(xml);
            org.setCustomerId(cid);
            org = DaoManager.getInstance().getCustomerDao().addOrganization(org);
            return String.valueOf(org.getId());
        }
        catch (DocumentException e)
        {
            _logger.error("", e);
            throw e;
        }
        catch (Exception e)
        {
            _logger.error("", e);
            throw e;
        }
    }

    @Path("/{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_XML)
    public String updateOrganization(@PathParam("cname") String cname, @PathParam("id") long id, String xml) throws Exception
    {
        long cid = getCID(cname);
        try
        {
            // Existence is checked first; the 404 thrown here passes through the generic catch
            // below, so it is logged before being rethrown.
            Organization existing = DaoManager.getInstance().getCustomerDao().getOrganization(id);
            if (existing == null)
                throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);

            Organization org = createOrganizationFromXML(xml);
            // The path id and the customer id override whatever the XML body carries.
            org.setId(id);
            org.setCustomerId(cid);
            org = DaoManager.getInstance().getCustomerDao().updateOrganization(org);
            return String.valueOf(org.getId());
        }
        catch (DocumentException e)
        {
            _logger.error("", e);
            throw e;
        }
        catch (Exception e)
        {
            _logger.error("", e);
            throw e;
        }
    }

    private Organization createOrganizationFromXML(String xml) throws DocumentException
    {
        Document doc = parseXml(xml);
        Organization org = new Organization();
        Element root = doc.getRootElement();
        // Any root other than organization is rejected with 400 before any field is read.
        if (!"organization".equals(root.getName()))
            throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);

        // A missing name or description element leaves that field null.
        String name = root.elementTextTrim("name");
        org.setName(name);

        String description = root.elementTextTrim("description");
        org.setDescription(description);

        // Boolean.valueOf treats only "true", in any letter case, as true, so a missing or
        // misspelled public element gives false.
        boolean shared = Boolean.valueOf(root.elementTextTrim("public"));
        org.setShared(shared);

        Element groupElement = root.element("group");
        if (groupElement != null)
        {
            // A group element must contain a numeric id; a missing or non-numeric id makes
            // Long.parseLong throw NumberFormatException.
            long gid = Long.parseLong(groupElement.elementTextTrim("id"));
            Group group = new Group();
            group.setID(gid);
            org.setGroup(group);
        }

        Element domainElement = root.element("domains");
        if (domainElement != null)
        {
            // Each domain child becomes a Domain whose id is optional:
            // <domain><name>x.example</name></domain> yields a domain with a name and no id set.
            List<Element> domainElements = domainElement.elements("domain");
            List<Domain> domains = new ArrayList<Domain>();
            for (Element e : domainElements)
            {
                Domain domain = new Domain();
                String domainID = e.elementTextTrim("id");
                if (domainID != null)
                {
                    domain.setId(Long.parseLong(domainID));
                }

                String dname = e.elementTextTrim("name");
                domain.setDomain(dname);
                domains.add(domain);
            }
            org.setDomains(domains);
        }
        return org;
    }
}
