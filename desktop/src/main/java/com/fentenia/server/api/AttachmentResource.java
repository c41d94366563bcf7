/*
 * Serves stored attachment files for a customer and attaches uploaded files to tickets or ticket
 * comments. A download looks up the attachment record, then reads the file under the server data
 * path. An upload stores the file through TicketFile, then adds the new record to the owning
 * ticket or comment and saves it through the customer's ticket DAO.
 */
package com.fentenia.server.api;

import com.common.server.Dao;
import com.fentenia.data.Attach;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketComment;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.TicketFile;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;

@Path("{cname}/attachments")
public class AttachmentResource extends ResourceBase {

    /**
     * Returns 404 when the record or its file is missing; the response carries the stored display
     * name as the download file name.
     */
    @Path("/{id}")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response getAttachment(@PathParam("cname") String cname, @PathParam("id") long id) {
    	long cid = getCID(cname);
		Attach attach = DaoManager.getInstance().getTicketDao(cid).getTicketAttach(id);
		if (attach == null) throw new WebApplicationException(404);
		// Takes the extension from the last path segment only; for example, stored name
		// 12/report.txt.gz gives name report.txt.gz and extension gz, so the file is streamed
		// decompressed.
		String name = FilenameUtils.getName(attach.getName());
		String extName = FilenameUtils.getExtension(name);
		String file = ServerConfig.getInstance().getServerDataPath() + "/" + attach.getName();
		File f = new File(file);
		if (!f.exists()) throw new WebApplicationException(404);
		Object entity = f;
		// gzipped files are sent decompressed
		if ("gz".equalsIgnoreCase(extName)) {
			InputStream fis = null;
			try {
				fis = new FileInputStream(f);
				entity = new GZIPInputStream(fis);
			} catch (FileNotFoundException e) {
				throw new WebApplicationException(500);
			} catch (IOException e) {
				throw new WebApplicationException(500);
			}
		}
		String displayName = attach.getDisplayName();
		return Response.ok(entity, MediaType.APPLICATION_OCTET_STREAM)
			.header("Content-Disposition", "attachment; filename="+displayName).build();
    }

    /**
     * Both file parameters come from the same multipart part: its content stream, and its
     * disposition, whose file name becomes the display name.
     */
    @Path("/ticket/{ticket_id}")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void addAttachment2Ticket(@PathParam("cname") String cname, @PathParam("ticket_id") long ticketID, 
			@FormDataParam("file") InputStream file,
			@FormDataParam("file") FormDataContentDisposition fileDisposition) {
		long cid = getCID(cname);
		User user = getUser();
		
		Attach attach = new Attach();
		attach.setID(Dao.nextID());
		attach.setDisplayName(fileDisposition.getFileName());
		// A null result means the file was not stored, and the ticket is left unchanged.
		attach = TicketFile.createAttachFile(cid, attach, ticketID, file);
		if (attach != null) {
			// Reloads the ticket as the current user and saves it with the new attachment
			// appended, creating the list if the ticket had none.
			Ticket ticket = DaoManager.getInstance().getTicketDao(cid).getTicket(ticketID, user);
			ArrayList<Attach> attaches = ticket.getAttaches();
			if(attaches == null){
				attaches = new ArrayList<Attach>();
			}
			attaches.add(attach);
			ticket.setAttaches(attaches);
			DaoManager.getInstance().getTicketDao(cid).editTicket(ticket, user);
		}
    }


    @Path("/comment/{comment_id}")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void addAttachment2Comment(@PathParam("cname") String cname, @PathParam("comment_id") long commentID, 
			@FormDataParam("file") InputStream file,
			@FormDataParam("file") FormDataContentDisposition fileDisposition) {
		long cid = getCID(cname);
		Attach attach = new Attach();
		attach.setID(Dao.nextID());
		attach.setDisplayName(fileDisposition.getFileName());

		// The comment is loaded first because its ticket ID decides where the file is stored.
		TicketComment comment = DaoManager.getInstance().getTicketDao(cid).getTicketComment(commentID);
		attach = TicketFile.createAttachFile(cid, attach, comment.getTicketID(), file);
		if (attach != null) {
			ArrayList<Attach> attaches = comment.getAttaches();
			if(attaches == null){
				attaches = new ArrayList<Attach>();
			}
			attaches.add(attach);
			comment.setAttaches(attaches);
			DaoManager.getInstance().getTicketDao(cid).getTicketCommenter().updateTicketComment(comment);
		}
	}
}
