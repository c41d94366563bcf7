/*
 * Updates and deletes the comments of the customer named in the path. Each call first loads the
 * comment by id through that customer's ticket DAO and answers 404 when it is absent.
 */
package com.fentenia.server.api;

import com.fentenia.data.TicketComment;
import com.fentenia.server.DaoManager;

import java.text.ParseException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

@Path("/{cname}/comments")
public class TicketCommentResource extends ResourceBase
{
    @Path("/{id}")
    @PUT
    @Consumes(MediaType.APPLICATION_XML)
    public String updateComment(@PathParam("cname") String cname, @PathParam("id") long id, String xml) throws DocumentException, ParseException
    {
        long cid = getCID(cname);
        try
        {
            TicketComment comment = DaoManager.getInstance().getTicketDao(cid).getTicketComment(id);
            if (comment == null)
                throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);

            Document doc = parseXml(xml);
            Element rootElement = doc.getRootElement();
            // The comment's content is replaced by the trimmed text of the root element, whatever
            // the root is named, and the method then returns null as its body.
            String content = rootElement.getTextTrim();
            comment.setContent(content);
            DaoManager.getInstance().getTicketDao(cid).updateTicketComment(comment);
            return null;
        }
        catch (DocumentException e)
        {
            _logger.error("", e);
            throw e;
        }
    }

    @Path("/{id}")
    @DELETE
    @Produces(MediaType.APPLICATION_XML)
    public String deleteComment(@PathParam("cname") String cname, @PathParam("id") long id)
    {
        long cid = getCID(cname);
        TicketComment comment = DaoManager.getInstance().getTicketDao(cid).getTicketComment(id);
        // Deleting an unknown id gives 404 rather than a false result.
        if (comment == null)
            throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);

        // The body is the result of removeTicketComment rendered as text.
        return String.valueOf(DaoManager.getInstance().getTicketDao(getCID(cname)).removeTicketComment(comment));
    }
}
