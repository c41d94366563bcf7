/*
 * Imports a customer's groups, organizations, users and tickets from uploaded zip archives. doPost
 * first reads all form fields, so the "overwrite" flag is known before any archive is opened. It
 * then walks each archive's entries. The groups, organizations and users CSV entries are stored as
 * soon as they are read. "tickets.csv" is parsed into ticket rows, and each "content…/<id>.eml"
 * entry is parsed as a MIME message holding that ticket's description, attachments and comments.
 * At the end of each archive the rows are ordered with problem tickets first, merged with their
 * message details, their user names are resolved to stored users, and they are added. The CSV cell
 * processors build objects that carry only an ID or a name, which doPost or the DAOs later
 * resolve.
 */
package com.fentenia.server.servlets;

import com.fentenia.data.Attach;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.TicketFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

/**
 * Import worker, imports all the tickets into DB
 */
public class ImportServlet extends ServletBase {

	/**
	 * Password given to every user read from users.csv.
	 */
	private static final String DEFAULT_PASSWORD = "import";

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Set from the "overwrite" form field and passed to both bulkAddUsers and addTicket.
		boolean overwrite = false;
		long customerID = getCustomerID(request);
		Map<Long, Ticket> ticketsMap = new HashMap<Long, Ticket>();
		List<Ticket> baseTickets = new ArrayList<Ticket>();

		// Create a factory for disk-based file items
		FileItemFactory factory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);
		try {
			// The first pass only separates files from form fields, so "overwrite" takes effect
			// whatever its position in the multipart body.
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			List<FileItem> files = new ArrayList<FileItem>();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				if (!item.isFormField()) {
					files.add(item);
				}else {
					if ("overwrite".equals(item.getFieldName())){
						overwrite = Boolean.valueOf(item.getString());
					}
				}
			}
			int size = files.size();
			for (int i = 0; i < size; i++) {
				FileItem item = files.get(i);
				if(!item.isFormField()){
					InputStream in = item.getInputStream();
					// Each reader helper consumes only the current entry, and getNextEntry moves
					// on. The CSV readers are never closed, which keeps this stream open for the
					// following entries.
					ZipInputStream zipIn = new ZipInputStream(in);
					ZipEntry entry;
					while((entry=zipIn.getNextEntry())!=null)
					{
						if("groups.csv".equals(entry.getName())) {
							List<Group> groups = readGroups(zipIn);
							for (Group group : groups) {
								group.setCustomerID(customerID);
								DaoManager.getInstance().getCustomerDao().addGroup(group);
							}
						}
						else if("organizations.csv".equals(entry.getName())) {
							List<Organization> organizations = readOrganizations(zipIn);
							for (Organization organization : organizations) {
								// A failing organization is logged and the remaining ones are
								// still added.
								try{
									organization.setCustomerId(customerID);
									DaoManager.getInstance().getCustomerDao().addOrganization(organization);
								}catch(Exception e){
									_logger.error("",e);
								}
							}
						}
						else if("users.csv".equals(entry.getName())) {
							List<User> users = readUsers(zipIn, customerID);
							for (User u : users) {
							}
							try {
								// All users from the entry are stored in one call; a failure is
								// logged and the import goes on with the next entry.
								DaoManager.getInstance().getUserDao(customerID).bulkAddUsers(users, overwrite);
							} catch (Exception e) {
								_logger.error("",e);
							}
						}
						else if("tickets.csv".equals(entry.getName())) {
							// Only parsed here; the rows are stored after the whole archive is
							// read, because their content entries may appear later in the zip.
							baseTickets = readTickets(zipIn);
						}
						else if(entry.getName().startsWith("content"))
						{
							try {
								String entryName = entry.getName();
								int slashIndex = entryName.lastIndexOf("/");
								int extIndex = entryName.lastIndexOf(".eml");
								// The ID is the text between the last '/' and ".eml", so
								// "content/123.eml" gives 123. A name without ".eml", or a message
								// that cannot be parsed, throws inside this try, and that entry is
								// logged and skipped.
								long id = Long.parseLong(entryName.substring(slashIndex+1, extIndex));
								Ticket t = new Ticket();
								t.setID(id);
								t = readDetailedTicket(zipIn, request, t);
								ticketsMap.put(t.getID(), t);
							} catch (Exception e) {
								_logger.error("error", e);
							}
						}
					}
					// sort the tickets by type, tickets of type 1 come first
					Collections.sort(baseTickets, new Comparator<Ticket>(){
						// Puts problem tickets before all others and treats every other pair as
						// equal. Collections.sort is stable, so [incident A, problem B, incident
						// C] becomes [B, A, C].
						public int compare(Ticket o1, Ticket o2) {
							boolean first1 = o1.getType().getID() == TicketType.TYPE_PROBLEM;
							boolean first2 = o2.getType().getID() == TicketType.TYPE_PROBLEM;
							if(first1 && !first2)
								return -1;
							if(first2 && !first1)
								return 1;
							return 0;
						}});
					// merge baseTickets and ticketsMap
					for (Ticket ticket : baseTickets) {
						ticket.setCustomerID(customerID);
						// A matching content entry replaces the CSV row's description, attachments
						// and comments.
						Ticket detailedTicket = ticketsMap.get(ticket.getID());
						if(detailedTicket != null){
							ticket.setDescription(detailedTicket.getDescription());
							ticket.setAttaches(detailedTicket.getAttaches());
							ticket.setComments(detailedTicket.getComments());
						}
						// Creators read from the CSV carry only a name, so they are looked up by
						// name; a ticket whose creator is not found is skipped and never added.
						if(ticket.getCreator().getId() <= 0){
							User u = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getCreator().getName());
							if(u==null){
								continue;
							}
							else{
								ticket.setCreator(u);
							}
						}
						// The assignTechs column is parsed by the user processor into a set of
						// name-only users; names that match no stored user are dropped from the
						// set.
						if(ticket.getAssignTechs()!=null && ticket.getAssignTechs().size()>0){
							HashSet<User> users = ticket.getAssignTechs();
							HashSet<User> agents = new HashSet<User>();
							for (User user : users) {
								User u = DaoManager.getInstance().getUserDao(customerID).getUser(user.getName());
								if(u!=null){
									agents.add(u);
								}
							}
							ticket.setAssignTechs(agents);
						}
						// A last commenter whose name matches no stored user is cleared instead of
						// being kept as an unsaved user.
						if(ticket.getLastCommentBy()!=null&&ticket.getLastCommentBy().getId()<=0)
						{
							User u = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getLastCommentBy().getName());
							if(u!=null)
								ticket.setLastCommentBy(u);
							else
								ticket.setLastCommentBy(null);
						}
						if(ticket.getLastModifiedBy()!=null&&ticket.getLastModifiedBy().getId()<=0)
						{
							User u = DaoManager.getInstance().getUserDao(customerID).getUser(ticket.getLastModifiedBy().getName());
							if(u!=null)
								ticket.setLastModifiedBy(u);
							else
								ticket.setLastModifiedBy(null);
						}

						// The acting user comes from the current request, and the overwrite flag
						// from the form.
						DaoManager.getInstance().getTicketDao(customerID).addTicket(ticket, getUser(request), overwrite);
					}
					// The upload is closed and its temporary storage removed after each archive.
					in.close();
					item.delete();
				}
			}

		} catch (FileUploadException ex) {
			// An upload failure is only logged; the reply below is still "ok".
			_logger.error("Upload error", ex);
		}
		
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().print("ok");
		response.flushBuffer();
		return;
	}

	/**
	 * Skips the header row, then maps columns by position to the bean properties "iD" and "name".
	 * The ID is parsed as a long and the name is kept as text, until the end of the entry.
	 */
	private List<Group> readGroups(ZipInputStream zipIn) throws IOException{
		List<Group> groups = new ArrayList<Group>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zipIn), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(false);
        final String[] header = new String[] {"iD", "name"};
        final CellProcessor[] processors = new CellProcessor[] {
            new ParseLong(),         //id
            null        //name
        };
        Group group = null;
        while( (group = reader.read(Group.class, header, processors)) != null){
        	groups.add(group);
        }
        return groups;
	}

	/**
	 * Same layout as readGroups, except that the ID property is named "id".
	 */
	private List<Organization> readOrganizations(ZipInputStream zipIn) throws IOException{
		List<Organization> orgs = new ArrayList<Organization>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zipIn), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(false);
        final String[] header = new String[] {"id", "name"};
        final CellProcessor[] processors = new CellProcessor[] {
        		new ParseLong(),			//id
        		null   //name
        };
        Organization organization = null;
        while( (organization = reader.read(Organization.class, header, processors)) != null){
        	orgs.add(organization);
        }
        return orgs;
	}
	
	/**
	 * Reads twelve positional columns into users and gives each user the customer ID and the
	 * import password. An IOException stops reading. Any other exception, such as a non-numeric
	 * role, is logged and reading continues with the following row.
	 */
	private List<User> readUsers(ZipInputStream zipIn, long customerID) throws IOException{
		List<User> users = new ArrayList<User>();
        CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zipIn), CsvPreference.STANDARD_PREFERENCE);
        reader.getHeader(false);
        final String[] header = new String[] {"name", "role", "displayName", "emails", "phone", "address", "postCode", "postLocalCode", "validated", "timezoneID", "timezoneOffset", "organizations"};
        final CellProcessor[] processors = new CellProcessor[] {
            null,            //name
            new ParseInt(),  //role
            null,            //display name
            null,            //emails
            null,            //phone
            null,            //address
            null,            //postCode
            null,            //postLocal code
            new ParseBool(), //validated
            null,            //timezoneID
            new ParseInt(),  //timezoneOffset
            createOrganizationsProcessor(customerID)   //organizations
        };
        User user = null;
        while(true){
        try{
        if( (user = reader.read(User.class, header, processors)) == null)
        	break;
        	user.setCustomerID(customerID);
        	user.setPassword(DEFAULT_PASSWORD);
        	users.add(user);
        }catch(IOException e){
        	_logger.error("", e);
        	break;
        }catch(Exception e){
        	_logger.error("", e);
        }
        }
        
        return users;
	}

	/**
	 * Turns a comma-separated cell such as "3,7" into two organizations with IDs 3 and 7 for this
	 * customer; a null or empty cell gives null. A non-numeric ID throws, and readUsers logs and
	 * skips that row.
	 */
	private CellProcessor createOrganizationsProcessor(final long customerID){
		return new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				String text = (String)value;
				if(value!=null && text.length()>0){
					String[] orgIds = text.split(",");
					List<Organization> orgs = new ArrayList<Organization>();
					for(String id : orgIds){
						Organization org = new Organization();
						org.setId(Long.parseLong(id));
						org.setCustomerId(customerID);
						orgs.add(org);
					}
					return orgs;
				}
				return null;
			}
		};
	}
	
	/**
	 * Column order: two ID columns, then type, subject, creator, status, priority, category,
	 * subcategory, assigned agents, group, create date, due date, linked problem ID, last modified
	 * date, last modifier, last commenter and mark. Both ID columns write the same property in
	 * order, so the second column's parsed value is what the ticket keeps. Dates use the pattern
	 * with two spaces between date and time. Only the due date may be empty. Row errors are
	 * handled as in readUsers.
	 */
	private List<Ticket> readTickets(ZipInputStream zipIn) throws IOException{
	  List<Ticket> tickets = new ArrayList<Ticket>();
	  CsvBeanReader reader = new CsvBeanReader(new InputStreamReader(zipIn), CsvPreference.STANDARD_PREFERENCE);
      reader.getHeader(false);
      final String[] header = new String[] {"iD", "iD", "type", "subject", "creator",
		  "status", "priority","category", "subCategory", "assignTechs", "group",
		  "createDate", "dueDate", "linkedProblemID", "lastModifiedDate",
		  "lastModifiedBy", "lastCommentBy", "markAs"
      };
		
      final CellProcessor[] processors = new CellProcessor[] {
          createLocationProcessor(),		//id
          new ParseLong(),    //id
          createTicketTypeProcessor(),        //type
          null,  //subject
          createUserProcessor(),    //creator
          createTicketStatusProcessor(),    //status
          createPriorityProcessor(),    //priority
          createCategoryProcessor(),
          createSubCategoryProcessor(),
          createUserProcessor(),
          createGroupProcessor(),
          new ParseDate("yyyy-MM-dd  HH:mm:ss"),
          new Optional(new ParseDate("yyyy-MM-dd  HH:mm:ss")),
          new ParseLong(),	//linkedProblemID
          new ParseDate("yyyy-MM-dd  HH:mm:ss"),
          createUserProcessor(),
          createUserProcessor(),
          createMarkProcessor()
      };
      Ticket tick = null;
      while(true){
      try{
      if( (tick = reader.read(Ticket.class, header, processors)) == null)
    	  break;
    	  tickets.add(tick);
      }catch(IOException e){
    	  _logger.error("", e);
    	  break;
      }catch(Exception e){
    	  _logger.error("", e);
      }}
	  return tickets;
	}

	/**
	 * Ignores the cell and yields -1, which the next ID column then overwrites.
	 */
	private CellProcessor createLocationProcessor(){
		return new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				return -1L;
			}
		};
	}
	
	/**
	 * The type cell must be a number; an empty or non-numeric cell throws, and that row is
	 * skipped.
	 */
	private CellProcessor createTicketTypeProcessor(){
		return new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				long typeId = Long.parseLong((String)value);
				TicketType type = new TicketType();
				type.setID(typeId);
				return type;
			}
		};
	}

	/**
	 * Parses the cell as a short; it must fit in -32768..32767.
	 */
	private CellProcessor createPriorityProcessor(){
		return new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				return Short.parseShort((String)value);
			}
		};
	}
	
	/**
	 * Optional returns null for an empty cell without calling the inner processor, so the ticket
	 * gets no category.
	 */
	private CellProcessor createCategoryProcessor(){
		return new Optional(new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				TicketCategory category = new TicketCategory();
				category.setID(Long.parseLong((String)value));
				return category;
			}
		});
	}
	
	private CellProcessor createSubCategoryProcessor(){
		return new Optional(new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				TicketSubCategory subCategory = new TicketSubCategory();
				subCategory.setID(Long.parseLong((String)value));
				return subCategory;
			}
		});
	}
	
	/**
	 * The status ID is parsed as a short and carried in a status that has only its ID set.
	 */
	private CellProcessor createTicketStatusProcessor(){
		return new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				TicketStatus status = new TicketStatus();
				status.setID(Short.parseShort((String)value));
				return status;
			}
		};
	}
	
	/**
	 * An empty cell gives null. A bracketed cell such as "[ann, bob,]" gives a set of two users
	 * named "ann" and "bob", skipping blanks. Any other text gives one user with that name. Only
	 * names are set; doPost resolves them.
	 */
	private CellProcessor createUserProcessor(){
		return new CellProcessor(){
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				String name = (String)value;
				if(name == null || name.length()==0){
					return null;
				}
				if(name.startsWith("[") && name.endsWith("]")){
					HashSet<User> users = new HashSet<User>();
					name = name.substring(1,name.length()-1);
					String[] names = name.split(",");
					for(String n : names){
						if(n!=null && n.trim().length()>0){
							User user = new User();
							user.setName(n.trim());
							users.add(user);
						}
					}
					return users;
				}
				User user = new User();
				user.setName(name);
				return user;
			}
		};
	}
	
	/**
	 * An empty or missing mark becomes 0; other values must parse as a short.
	 */
	private CellProcessor createMarkProcessor(){
		return new CellProcessor(){

			@Override
			public Object execute(Object value, CsvContext csvContext) {
				String s = (String)value;
				if(s==null || s.length()==0)
					return (short)0;
				return Short.valueOf(s);
			}
		};
	}
	/**
	 * Like the category processor, an empty cell leaves the ticket without a group.
	 */
	private CellProcessor createGroupProcessor(){
		return new Optional(new CellProcessor() {
			@Override
			public Object execute(Object value, CsvContext csvContext) {
				Group group = new Group();
				group.setID(Long.parseLong((String)value));
				return group;
			}
		});
	}

	/**
	 * Reads the detailed content of a ticket including the message and attached files
	 * @param zin the zip stream positioned at the ticket's mail entry
	 * @param request the current request, used to find the customer
	 * @param ticket the ticket to fill
	 * @return the filled ticket, or null if the mail could not be parsed
	 * @throws IOException
	 */
	private Ticket readDetailedTicket(ZipInputStream zin, HttpServletRequest request, Ticket ticket)throws IOException{
		// The customer is read again from the request rather than taken from doPost.
		long customerID = getCustomerID(request);
		try {
			// A null session is enough for parsing; the message is read from the rest of the
			// current zip entry.
			MimeMessage mail = new MimeMessage(null, zin);

			Multipart mp = (Multipart) mail.getContent();

			// read message description
			MimeBodyPart descriptionPart = (MimeBodyPart) mp.getBodyPart(0);
			ticket.setDescription((String) descriptionPart.getContent());

			// read message attachments and comments
			ArrayList<Attach> attaches = new ArrayList<Attach>();
			ArrayList<TicketComment> comments = new ArrayList<TicketComment>();
			int count = mp.getCount();
			// Part 0 is the description. Each later part is either a comment, marked by a
			// "ticket_part" header of "comment", or a possible ticket attachment.
			for (int i = 1; i < count; i++) {
				MimeBodyPart attachPart = (MimeBodyPart) mp.getBodyPart(i);
				String[] header = attachPart.getHeader("ticket_part");
				if (header != null && "comment".equals(header[0])) {
				        //save this comment to file
					File f = File.createTempFile("comment", ".eml");
					// The nested comment message is written to a temporary file and parsed from
					// it; the file is deleted once parsing is done.
					attachPart.saveFile(f);
					FileInputStream in = new FileInputStream(f);
					MimeMessage commentMsg = new MimeMessage(null, in);
					in.close();
					f.delete();
					TicketComment comment = new TicketComment();
					// text
					String from = ((InternetAddress) commentMsg.getFrom()[0]).getPersonal();
					// The commenter is found by the personal name of the first From address; with
					// no match the commenter is null.
					comment.setCommenter(DaoManager.getInstance().getUserDao(customerID).getUser(from));
					Multipart commentContent = (Multipart) commentMsg.getContent();
					comment.setContent((String) commentContent.getBodyPart(0).getContent());

					// attachments
					int commentCount = commentContent.getCount();
					ArrayList<Attach> commentAttaches = new ArrayList<Attach>();
					// Starts at part 0, including the comment text. importAttachment returns null
					// for parts without a file name or an attachment disposition, so that text
					// part is skipped.
					for (int j = 0; j < commentCount; j++) {
						MimeBodyPart commentAttachPart = (MimeBodyPart) commentContent
								.getBodyPart(j);
						Attach attach = importAttachment(commentAttachPart);
						if (attach != null) {
							// Stores the attachment's bytes under this ticket's ID; a null result
							// is left out of the list.
							attach = TicketFile.createAttachFile(customerID,
									attach, ticket.getID(), commentAttachPart
											.getInputStream());
						}
						if (attach != null) {
							commentAttaches.add(attach);
						}
					}
					comment.setAttaches(commentAttaches);
					comments.add(comment);
				} else {
					// attachments
					Attach attach = importAttachment(attachPart);
					if (attach != null) {
						attach = TicketFile.createAttachFile(customerID,
								attach, ticket.getID(), attachPart
										.getInputStream());
					}
					if (attach != null) {
						attaches.add(attach);
					}
				}
			}
			ticket.setAttaches(attaches);
			ticket.setComments(comments);
			return ticket;
		} catch (MessagingException e) {
			_logger.error("",e);
			return null;
		}
	}

	/**
	 * Accepts only parts that have a file name and an "attachment" disposition, compared ignoring
	 * case. The file name is decoded from MIME encoded-word form. The ID comes from the
	 * "attach_id" header, with repeated values joined by ','. IO and messaging errors are logged
	 * and give null.
	 */
	private Attach importAttachment(MimeBodyPart attachPart) {
		try {
			String filename = attachPart.getFileName();
			if (filename == null) {
				return null;
			} else {
				filename = MimeUtility.decodeText(filename);
			}

			String disposition = attachPart.getDisposition();
			if (!Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
				return null;
			}

			Attach attach = new Attach();
			attach.setID(Long.parseLong(attachPart.getHeader("attach_id", ",")));
			attach.setDisplayName(filename);
			return attach;
		} catch (IOException e) {
			_logger.error("",e);
		} catch (MessagingException e) {
			_logger.error("",e);
		}
		return null;
	}
}
