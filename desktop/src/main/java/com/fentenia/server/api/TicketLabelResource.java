/*
 * Exposes a customer's ticket labels over REST under /{cname}/labels. It lists the labels visible
 * to the signed-in user as XML, applies a label to a ticket, and deletes a label. Each method
 * first calls getCID(cname), which throws 403 unless the path names the session's customer.
 */
package com.fentenia.server.api;

import com.fentenia.data.TicketLabel;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

@Path("/{cname}/labels")
public class TicketLabelResource extends ResourceBase
{
    @GET
    @Produces(MediaType.APPLICATION_XML)
    public String getLabels(@PathParam("cname") String cname)
    {
        long cid = getCID(cname);
        // getUser reads the session's customer, which getCID(cname) has just checked equals cid.
        User user = getUser();
        List<TicketLabel> labels = DaoManager.getInstance().getLabelDao(cid).getLabels(user);
        XStream xstream = createXStream();
        xstream.alias("labels", List.class);
        return xstream.toXML(labels);
    }

    @Path("/{label_id}/apply-to/{ticket_id}")
    @PUT
    @Produces(MediaType.APPLICATION_XML)
    public void applyLabel(@PathParam("cname") String cname, @PathParam("label_id") long labelID, @PathParam("ticket_id") long ticketID)
    {
        try
        {
            // This call is inside the try, so a 403 from getCID is also turned into 400 by the
            // catch below.
            long cid = getCID(cname);
            TicketLabel label = new TicketLabel();
            label.setID(labelID);
            DaoManager.getInstance().getLabelDao(cid).applyLabel(label, ticketID);
        }
        catch (Exception e)
        {
            throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    @Path("/{label_id}")
    @DELETE
    @Produces(MediaType.APPLICATION_XML)
    public void deleteLabel(@PathParam("cname") String cname, @PathParam("label_id") long labelID)
    {
        long cid = getCID(cname);
        TicketLabel label = new TicketLabel();
        label.setID(labelID);
        // only the customer's global labels and the user's own may be deleted
        boolean deleted = DaoManager.getInstance().getLabelDao(cid).getLabels(getUser()).contains(label)
                && DaoManager.getInstance().getLabelDao(cid).deleteLabel(label);
        // Because of the &&, deleteLabel runs only for a label in the user's list; a missing label
        // and a failed delete both end as 404.
        if (!deleted)
            throw new WebApplicationException(HttpServletResponse.SC_NOT_FOUND);
    }
}
