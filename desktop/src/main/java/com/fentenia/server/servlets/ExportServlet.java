/*
 * Builds a ZIP download of one customer's help-desk data: groups, organizations and users as CSV
 * files, plus one MIME .eml message per ticket and a tickets.csv index. doGet opens a
 * ZipOutputStream over the response and hands it to each exporter in turn. Every CSV is first
 * written into an in-memory buffer and only then copied in as its own ZIP entry. This matters
 * because exportTicket adds its own .eml entries to the same stream while the ticket rows are
 * still being produced. Ticket messages embed their comments, which go through temporary .eml
 * files, and any attachment files that still exist on disk.
 */
package com.fentenia.server.servlets;

import com.common.client.data.UserEmail;
import com.common.utils.FilePath;
import com.fentenia.data.Attach;
import com.fentenia.data.Condition;
import com.fentenia.data.Customer;
import com.fentenia.data.Group;
import com.fentenia.data.Organization;
import com.fentenia.data.SimplePagingConfig;
import com.fentenia.data.Ticket;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketComment;
import com.fentenia.data.TicketSearchCondition;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketSubCategory;
import com.fentenia.data.TicketType;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.web.server.LoginServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

/**
 * Servlet whose helpers share the logger inherited from ServletBase; the static helpers can also
 * be called without a request, given a ticket list and an open ZIP stream.
 */
public class ExportServlet extends ServletBase 
{

    /**
     * Entries are written in a fixed order: groups.csv, organizations.csv, users.csv, then each
     * ticket's .eml and finally tickets.csv. Each putNextEntry closes the previous entry, so no
     * exporter needs to close its own.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The generic binary type plus the filename in Content-Disposition make the client treat
        // the body as a file named tickets.zip.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "inline; filename=" + "tickets.zip");
        OutputStream responseOut = response.getOutputStream();

        // The ZIP stream wraps the servlet output directly, so archive bytes reach the client as
        // each entry is written rather than after the whole export.
        ZipOutputStream zip = new ZipOutputStream(responseOut);

        //Groups
        exportGroups(request, zip);

        //Organizations
        exportOrganizations(request, zip);

        //Users
        exportUsers(request, zip);

        //Tickets
        exportTickets(request, zip);

        // Closing the ZIP writes its central directory, without which the archive cannot be read;
        // it also closes the response stream.
        zip.flush();
        zip.close();
    }

    /**
     * Writes one CSV row per group of the request's customer into the groups.csv entry.
     */
    private void exportGroups(HttpServletRequest request, ZipOutputStream zip) throws IOException {
        // Rows collect in memory so the whole CSV can be copied into the archive as a single entry
        // after the writer is closed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out);
        CsvBeanWriter csvWriter = new CsvBeanWriter(writer,
                CsvPreference.STANDARD_PREFERENCE);

        final String[] header = { "Group ID", "Group Name" };
        csvWriter.writeHeader(header);


        // The customer ID taken from the request limits the export to that customer's groups.
        List<Group> groups = DaoManager.getInstance().getCustomerDao().getGroups(getCustomerID(request));
        for (Group group : groups) {
            // A row that fails to write is logged and skipped, so one bad group does not stop the
            // rest of the file.
            try {
                // Super CSV builds the getter name by capitalizing the first letter, so "iD"
                // resolves to getID(); without processors each value is written through its
                // toString().
                csvWriter.write(group, new String[]{"iD", "name"});
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        // Closing flushes the writer's buffered characters into the byte buffer; copying the
        // buffer before this would lose the tail of the CSV.
        csvWriter.close();

        ZipEntry entry = new ZipEntry("groups.csv");
        zip.putNextEntry(entry);
        // Closing a ByteArrayOutputStream has no effect, so its contents can still be copied after
        // the CSV writer is closed.
        out.writeTo(zip);
    }

    /**
     * Same buffer-then-entry sequence as exportGroups, producing organizations.csv with ID and
     * name columns.
     */
    private void exportOrganizations(HttpServletRequest request, ZipOutputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out);
        CsvBeanWriter csvWriter = new CsvBeanWriter(writer,
                CsvPreference.STANDARD_PREFERENCE);

        final String[] header = { "Organization ID", "Organization Name" };
        csvWriter.writeHeader(header);


        List<Organization> organizations = DaoManager.getInstance().getCustomerDao().getOrganizations(getCustomerID(request));
        for (Organization organization : organizations) {
            try {
                // Here the property is "id", which resolves to getId(); Group uses getID instead,
                // so each class needs its own property spelling.
                csvWriter.write(organization, new String[]{"id", "name"});
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        csvWriter.close();

        ZipEntry entry = new ZipEntry("organizations.csv");
        zip.putNextEntry(entry);
        out.writeTo(zip);
    }

    /**
     * Exports every user returned by the customer's user DAO to users.csv, using cell processors
     * to flatten the list-valued columns.
     */
    private void exportUsers(HttpServletRequest request, ZipOutputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out);
        CsvBeanWriter csvWriter = new CsvBeanWriter(writer,
                CsvPreference.STANDARD_PREFERENCE);

        final String[] header = { "User Name",
                                  "Role",
                                  "Display Name",
                                  "Emails",
                                  "Phone",
                                  "Address",
                                  "Post Code",
                                  "Post Local Code",
                                  "Validated",
                                  "Timezone Data ID",
                                  "Timezone Data Offset",
                                  "Organizations Id"};

        // Bean property names, matched by position with the header and processors arrays; all
        // three must keep the same length and order.
        final String[] props = { "name",
                                 "role",
                                 "displayName",
                                 "emails", "phone",
                                 "address",
                                 "postCode",
                                 "postLocalCode",
                                 "validated",
                                 "timezoneID",
                                 "timezoneOffset",
                                 "organizations" };

        // A null entry writes the value unprocessed; ConvertNullTo("") turns missing optional text
        // into an empty cell; emails and organizations are lists and are joined into one cell by
        // the custom processors.
        final CellProcessor[] processors = { null,
                           null,
                           new ConvertNullTo(""),
                           createEmailsProcessor(),
                           new ConvertNullTo(""),
                           new ConvertNullTo(""),
                           new ConvertNullTo(""),
                           new ConvertNullTo(""),
                           null,
                           new ConvertNullTo(""),
                           null,
                           createOrganizationsProcessor()
                           };

        csvWriter.writeHeader(header);

        // Unlike groups and organizations, users come from a DAO obtained per customer rather than
        // from the customer DAO.
        List<User> users = DaoManager.getInstance().getUserDao(getCustomerID(request)).getAllUsers();
        for (User user : users) {
            try {
                csvWriter.write(user, props, processors);
            } catch (IOException e) {
                _logger.error("", e);
            }
        }

        csvWriter.close();
        ZipEntry entry = new ZipEntry("users.csv");
        zip.putNextEntry(entry);
        out.writeTo(zip);
    }

    /**
     * Joins a user's organization IDs with commas, so IDs 3 and 7 become "3,7". A null or empty
     * list gives an empty cell, and the standard CSV preference quotes the cell because it
     * contains commas.
     */
    private CellProcessor createOrganizationsProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                if (o == null)
                    return "";

                // The unchecked cast assumes the "organizations" property holds a List of
                // Organization.
                List<Organization> orgs = (List<Organization>) o;
                StringBuilder sb = new StringBuilder();
                for (Organization org : orgs) {
                    sb.append(org.getId()).append(",");
                }

                // Each ID is followed by a comma, so the final character is always the extra
                // separator and is removed only when something was appended.
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() -1); //for the last ","
                return sb.toString();
            }
        };
    }

    /**
     * Joins a user's email addresses with semicolons, so two addresses e1 and e2 become "e1;e2". A
     * null list gives an empty string.
     */
    private CellProcessor createEmailsProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                StringBuilder sb  = new StringBuilder();
                List<UserEmail> mails = (List<UserEmail>) o;
                if (mails != null) {
                    for (UserEmail mail : mails) {
                        sb.append(mail.getEmail()).append(";");
                    }

                    // Drops the trailing ";" left after the last address; an empty list leaves
                    // nothing to delete.
                    if (sb.length() > 0)
                        sb.deleteCharAt(sb.length() -1); //for the last ";"
                }
                return sb.toString();
            }
        };
    }

    /**
     * Chooses which tickets to export from the request parameters, then writes them to the
     * archive. An explicit "from"/"to" pair takes precedence over a named "range", and with
     * neither parameter every ticket is exported.
     */
    private void exportTickets(HttpServletRequest request, ZipOutputStream zip) throws IOException {
        long customerID = getCustomerID(request);
        String scope = request.getParameter("range");
        String from = request.getParameter("from");
        String to = request.getParameter("to");

        List<Ticket> tickets = null;
        // Only "from" is tested, yet "to" is parsed in the same way, so both are expected together
        // in yyyy-MM-dd form; each parses to local midnight of that day.
        if (from != null) {
            SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date fromDate = formater.parse(from);
                Date toDate = formater.parse(to);

                tickets = getTicketsByDateRange(fromDate, toDate, customerID);
            } catch (ParseException e) {
                _logger.error("", e);
                tickets = new ArrayList<Ticket>();
            }
        } else if (scope != null) {
            // Both bounds start at the current instant; a scope value that matches no branch
            // leaves them equal.
            Date toDate = new Date();
            Date fromDate = new Date();
            if ("last_24_hours".equals(scope)) {
                // A rolling window: exactly 24 hours before now up to now.
                fromDate = DateUtils.addDays(fromDate, - 1);
            } else if ("today".equals(scope)) {
                // Midnight today up to the current moment.
                fromDate = DateUtils.truncate(fromDate, Calendar.DAY_OF_MONTH);
            } else if ("yesterday".equals(scope)) {
                // Midnight yesterday up to midnight today, covering the whole previous calendar
                // day.
                fromDate = DateUtils.addDays(fromDate, - 1);
                fromDate = DateUtils.truncate(fromDate, Calendar.DAY_OF_MONTH);

                toDate = DateUtils.truncate(toDate, Calendar.DAY_OF_MONTH);
            } else if ("last_7_days".equals(scope)) {
                // From midnight seven days back up to midnight today, so tickets created so far
                // today are excluded; last_30_days follows the same pattern with 30 days.
                fromDate = DateUtils.addDays(toDate, - 7);
                fromDate = DateUtils.truncate(fromDate, Calendar.DAY_OF_MONTH);
                toDate = DateUtils.truncate(toDate, Calendar.DAY_OF_MONTH);
            } else if ("last_30_days".equals(scope)) {
                fromDate = DateUtils.addDays(toDate, - 30);
                fromDate = DateUtils.truncate(fromDate, Calendar.DAY_OF_MONTH);
                toDate = DateUtils.truncate(toDate, Calendar.DAY_OF_MONTH);
            }

            tickets = getTicketsByDateRange(fromDate, toDate, customerID);
        } else {
            // With no range parameters the whole ticket store is read with no paging limit.
            tickets = DaoManager.getInstance().getTicketDao(customerID).getTicketReader().getAllTickets();
        }

        writeTicketsToCSV(tickets, zip);
    }

    /**
     * Column titles for tickets.csv, matched by position with props and processors in
     * writeTicketsToCSV.
     */
    final private static String[] HEADERS = { "Location", "ID", "Type", "Subject",
            "Creator", "Status", "Priority", "Category", "Sub Category",
            "Assignee",  "Group", "Create Date", "Due Date", "Problem",
            "Last Modified Date", "Last Modified By", "Last Comment By", "Mark"};

    //export tickets to CSV format
    public static void writeTicketsToCSV(List<Ticket> tickets, ZipOutputStream zip) throws IOException
    {
        // Like the other CSVs, tickets.csv is buffered in memory, because exportTicket writes .eml
        // entries to the ZIP during the loop and the CSV entry can only be opened after it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        OutputStreamWriter writer = new OutputStreamWriter(out);
        CsvBeanWriter csvWriter = new CsvBeanWriter(writer,
                CsvPreference.STANDARD_PREFERENCE);
        // "iD" appears twice: the first copy feeds the Location column, which the location
        // processor turns into a hyperlink formula, and the second copy writes the raw ID.
        final String[] props = { "iD", "iD", "type", "subject", "creator",
                "status", "priority", "category", "subCategory", "assignTechs",
                 "group", "createDate", "dueDate",
                "linkedProblemID", "lastModifiedDate", "lastModifiedBy", "lastCommentBy", "markAs"};

        // Dates are formatted as "yyyy-MM-dd  HH:mm:ss" with two spaces. The due date is wrapped
        // in ConvertNullTo so a missing due date becomes an empty cell before FmtDate sees it.
        // Priority, problem ID and mark are written unprocessed.
        final CellProcessor[] processors = { createLocationProcessor(), null, createTicketTypeProcessor(), null, createUsersProcessor(),
                createTicketStatusProcessor(), null, createCategoryProcessor(), createSubCategoryProcessor(), new ConvertNullTo(""), createGroupProcessor(),
                new FmtDate("yyyy-MM-dd  HH:mm:ss"), new ConvertNullTo("", new FmtDate("yyyy-MM-dd  HH:mm:ss")), null, new FmtDate("yyyy-MM-dd  HH:mm:ss"),
                createUserProcessor(), createUserProcessor(), null};

        //headers
        csvWriter.writeHeader(HEADERS);

        // Each ticket writes its .eml entry first and its CSV row second; an exception in either
        // is logged and the loop moves on to the next ticket.
        for (Ticket ticket : tickets) {
            try {
                exportTicket(ticket, zip);
                csvWriter.write(ticket, props, processors);
            } catch (Exception e) {
                _logger.error("", e);
            }
        }

        csvWriter.close();

        // Opening this entry closes the last ticket's .eml entry, so tickets.csv always comes
        // after every message in the archive.
        ZipEntry entry = new ZipEntry("tickets.csv");
        zip.putNextEntry(entry);
        out.writeTo(zip);
    }

    /**
     * Column titles for the Excel export; this layout differs from the CSV's, with no Location
     * column and Due Date after Last Comment By.
     */
    final private static String[] HEADERS_XLS = { "ID", "Subject",
            "Creator", "Status", "Priority", "Assignee",
            "Create Date", "Last Modified Date", "Last Modified By", "Last Comment By", "Due Date",
            "Category", "Sub Category", "Group", "Problem"};

    //export tickets to Excel file
    public static void writeTicketsToXls(List<Ticket> tickets, ZipOutputStream zip, long customerID) throws IOException
    {
        // Builds a single-sheet Excel workbook with one row per ticket. Like the CSV path, it also
        // writes each ticket's .eml entry, then stores the workbook as tickets.xls. Priority is
        // shown as the customer's label rather than as a number.
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Tickets");

        int rownum = 0;
        Row row = sheet.createRow(rownum++);
        int cellnum = 0;
        Cell cell = null;

        org.apache.poi.ss.usermodel.Font font = workbook.createFont();
        font.setFontHeightInPoints((short)12);
        font.setFontName("Courier New");
        font.setBold(true);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);

        // Header cells use the bold 12-point font. Widths are in 1/256 of a character, so 4000 is
        // about 15 characters.
        for (int i = 0; i < HEADERS_XLS.length; ++i) {
            cell = row.createCell(cellnum++);
            cell.setCellValue(HEADERS_XLS[i]);
            cell.setCellStyle(style);
            sheet.setColumnWidth(i, 4000);
        }

        // The Subject column is widened to 16000 units, about 62 characters.
        sheet.setColumnWidth(1, 16000);

        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle hlink_style = workbook.createCellStyle();
        org.apache.poi.ss.usermodel.Font hlink_font = workbook.createFont();
        hlink_font.setUnderline(Font.U_SINGLE);
        hlink_font.setColor(IndexedColors.BLUE.getIndex());
        hlink_style.setFont(hlink_font);

        // Date cells hold real date values and depend on this style for display as "yyyy-mm-dd
        // h:mm"; without it Excel shows raw serial numbers.
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(
                createHelper.createDataFormat().getFormat("yyyy-mm-dd h:mm"));

        // rownum advances only after a row completes, so if a ticket fails partway, the next
        // ticket's createRow at the same index replaces the partial row.
        for (Ticket ticket : tickets) {
            try {
                cellnum = 0;
                exportTicket(ticket, zip);

                row = sheet.createRow(rownum);

                Hyperlink link = createHelper.createHyperlink(org.apache.poi.common.usermodel.HyperlinkType.URL);
                long ticketID = ticket.getID();

                cell = row.createCell(cellnum++);
                cell.setCellValue(String.valueOf(ticketID));

                // The ID cell links to the ticket's .eml at the same relative path that
                // exportTicket uses for its ZIP entry, so the link works once the archive is
                // extracted.
                link = createHelper.createHyperlink(org.apache.poi.common.usermodel.HyperlinkType.FILE);
                String path = FilePath.getFileDirectory(ticketID);
                path = "content" + path + "/" + ticketID + ".eml";
                link.setAddress(path);
                cell.setHyperlink(link);
                cell.setCellStyle(hlink_style);

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getSubject());

                cell = row.createCell(cellnum++);
                cell.setCellValue(getUserName(ticket.getCreator()));

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getStatus().getName());

                cell = row.createCell(cellnum++);
                // Numeric priority becomes a label through the customer's alias list or the
                // default names.
                cell.setCellValue(getPriorityLabel(ticket.getPriority(), customerID));

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getAssignees());

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getCreateDate());
                cell.setCellStyle(cellStyle);

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getLastModifiedDate());
                cell.setCellStyle(cellStyle);

                cell = row.createCell(cellnum++);
                cell.setCellValue(getUserName(ticket.getLastModifiedBy()));

                cell = row.createCell(cellnum++);
                cell.setCellValue(getUserName(ticket.getLastCommentBy()));

                // A missing due date is written as an empty string without the date style, rather
                // than left as a blank cell.
                cell = row.createCell(cellnum++);
                if (ticket.getDueDate() == null) {
                    cell.setCellValue("");
                } else {
                    cell.setCellValue(ticket.getDueDate());
                    cell.setCellStyle(cellStyle);
                }

                cell = row.createCell(cellnum++);
                cell.setCellValue(toString(ticket.getCategory()));

                cell = row.createCell(cellnum++);
                cell.setCellValue(toString(ticket.getSubCategory()));

                cell = row.createCell(cellnum++);
                cell.setCellValue(toString(ticket.getGroup()));

                cell = row.createCell(cellnum++);
                cell.setCellValue(ticket.getLinkedProblemID());

                rownum++;

            } catch (Exception e) {
                _logger.error("", e);
            }
        }

        // Workbook write errors are logged instead of thrown, so the caller still closes the ZIP
        // normally.
        try {
            ZipEntry entry = new ZipEntry("tickets.xls");
            zip.putNextEntry(entry);
            workbook.write(zip);
        } catch (Exception e) {
            _logger.error("failed to write xls", e);
        }
    }

    /**
     * Maps priority 0 to 3 to a label. If the customer's alias string splits into exactly four
     * comma-separated parts, those are used; for example "P4,P3,P2,P1" with priority 2 gives "P2".
     * Otherwise the labels are low, normal, high and urgent. Any other priority gives "".
     */
    public static String getPriorityLabel(short priority, long customerID) {
        String label = "";

        Customer customer = LoginServiceImpl.getCustomerObject(customerID);
        String[] alias = null;
        if (customer != null) {
            String priorityAlias = customer.getPriorityAlias();
            if (priorityAlias != null) {
                // String.split drops trailing empty strings, so "a,b,c," yields three parts and
                // falls back to the default labels.
                alias = priorityAlias.split(",");
                if (alias.length != 4) {
                    alias = null;
                }
            }
        }
        switch (priority) {
            case 0:
                label = alias == null ? "low" : alias[0];
                break;
            case 1:
                label = alias == null ? "normal" : alias[1];
                break;
            case 2:
                label = alias == null ? "high" : alias[2];
                break;
            case 3:
                label = alias == null ? "urgent" : alias[3];
                break;
            default:
                //ignore
                break;
        }

        return label;
    }

    /**
     * Null-safe toString for the Excel cells: a missing category, sub-category or group becomes
     * "".
     */
    private static String toString(Object obj) {
        if (obj == null)
            return "";
        return obj.toString();
    }

    /**
     * Formats a user as "display(name)" when a display name exists, for example "Help Desk(hd1)";
     * otherwise it gives the plain name, and "" for null.
     */
    private static String getUserName(User user) {
        if (user == null)
            return "";

        String displayName = user.getDisplayName();
        if (displayName != null)
            return user.getDisplayName() + "(" + user.getName() + ")";
        return user.getName();
    }

    /**
     * Converts the ticket ID into a spreadsheet HYPERLINK formula pointing at
     * file:content<dir>/<id>.eml. The directory comes from FilePath.getFileDirectory, as in
     * exportTicket, so the link matches the archived message's path.
     */
    private static CellProcessor createLocationProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                Long id  = (Long) o;
                String path = FilePath.getFileDirectory(id);
                path = "=hyperlink(\"file:content" + path + "/" + id + ".eml" + "\")";
                return path;
            }
        };
    }

    /**
     * Writes only the type's ID. The value is dereferenced without a null check, so a null type
     * throws and the row is skipped by the caller's catch.
     */
    private static CellProcessor createTicketTypeProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                TicketType type = (TicketType)o;
                return type.getID();
            }
        };
    }

    /**
     * Writes only the status's ID, with the same null handling as the type processor.
     */
    private static CellProcessor createTicketStatusProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                TicketStatus status = (TicketStatus) o;
                return status.getID();
            }
        };
    }

    /**
     * Searches for tickets whose creation time lies strictly between the two bounds. Both are
     * passed as epoch milliseconds, and the results fill the list supplied to the search.
     */
    private List<Ticket> getTicketsByDateRange(Date from, Date to, long customerID) {
        List<Condition> conditions = new ArrayList<Condition>();
        Condition.NumberCondition fromCondition = new Condition.NumberCondition();
        fromCondition.setProperty(Ticket.Property.CREATE_DATE);
        fromCondition.setComparator(Condition.Comparator.GT);

        // GT and LT are strict comparisons, so a ticket created exactly at either bound is not
        // matched.
        fromCondition.setValue(from.getTime());
        conditions.add(fromCondition);

        Condition.NumberCondition toCondition = new Condition.NumberCondition();
        toCondition.setProperty(Ticket.Property.CREATE_DATE);
        toCondition.setComparator(Condition.Comparator.LT);
        toCondition.setValue(to.getTime());

        conditions.add(toCondition);

        TicketSearchCondition condition = new TicketSearchCondition();
        condition.setConditions(conditions);

        SimplePagingConfig simplePagingConfig = new SimplePagingConfig();
        // Only the first page of up to 10000 tickets is requested, so a larger range is cut off at
        // that count.
        simplePagingConfig.setLimit(10000);
        simplePagingConfig.setOffset(0);

        List<Ticket> tickets = new ArrayList<Ticket>();
        DaoManager.getInstance().getTicketDao(customerID).getTicketReader().searchTickets(simplePagingConfig, tickets, condition);

        return tickets;
    }

    /**
     * Writes a single user's login name, or "" when no user is set; used for the last-modified-by
     * and last-comment-by columns.
     */
    private static CellProcessor createUserProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                User user = (User)o;
                if (user != null)
                    return user.getName();
                else
                    return "";
            }
        };
    }

    /**
     * Used for the Creator column. It accepts either a HashSet of users, joined as comma-separated
     * names with null members skipped, or a single User; anything else becomes "".
     */
    private static CellProcessor createUsersProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                if (o instanceof HashSet) {
                    HashSet<User> set = (HashSet<User>) o;
                    String r = "";
                    for (User user : set) {
                        if (user != null)
                            r += "," + user.getName();
                    }
                    // Each name is prefixed with a comma, so users a and b give ",a,b", and
                    // substring(1) strips the leading comma to give "a,b".
                    return (r.length() > 0) ? r.substring(1) : r;
                } else if (o instanceof User){
                    User user = (User) o;
                    if (user != null)
                        return user.getName();
                    return "";
                } else {
                    return "";
                }
            }
        };
    }

    /**
     * Category, sub-category and group columns hold IDs rather than names, with "" for a missing
     * value.
     */
    private static CellProcessor createCategoryProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                TicketCategory category  = (TicketCategory) o; 
                if (category != null)
                    return category.getID();
                return "";
            }
        };
    }

    private static CellProcessor createSubCategoryProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                TicketSubCategory category  = (TicketSubCategory) o; 
                if (category != null)
                    return category.getID();
                return "";
            }
        };
    }

    private static CellProcessor createGroupProcessor() {
        return new CellProcessor() {
            public Object execute(Object o, CsvContext csvContext) {
                Group group = (Group) o;
                if (group != null)
                    return group.getID();
                return "";
            }
        };
    }

    /**
     * Builds one MIME message for a ticket and writes it as the ZIP entry content<dir>/<id>.eml.
     * The message holds the description as an HTML part, each existing attachment file, and each
     * comment as an attached nested .eml. Attachments missing on disk are skipped.
     */
    private static void exportTicket(Ticket ticket, ZipOutputStream zip) throws IOException, MessagingException {
        // The message is only serialized, never sent, so no mail Session is supplied.
        MimeMessage mail = new MimeMessage((Session)null);
        User requester = ticket.getCreator();
        List<UserEmail> userEmails = requester.getEmails();

        // The sender is the creator's first email address with their name as the personal part; a
        // user without emails gets an empty address.
        InternetAddress address = new InternetAddress(userEmails != null && !userEmails.isEmpty() ? userEmails.get(0).getEmail() : "",
                                                      requester.getName());
        mail.setFrom(address);
        mail.setSubject(ticket.getSubject());
        MimeMultipart content = new MimeMultipart();
        // A ticket without a description has no body part; its first part is then an attachment or
        // a comment.
        if (ticket.getDescription() != null) {
            MimeBodyPart descriptionPart = new MimeBodyPart();
            descriptionPart.setContent(ticket.getDescription(), "text/html; charset=\"utf-8\"");
            content.addBodyPart(descriptionPart);
        }

        List<Attach> attaches = ticket.getAttaches();
        String dataPath = ServerConfig.getInstance().getServerDataPath();
        // As with comment attachments, ticket attachments whose file is missing are skipped.
        if (attaches != null)  {
            for (Attach at : attaches) {
                 if (!new File(dataPath + "/" + at.getName()).exists()) {
                    continue;
                 }
                 MimeBodyPart attachmentPart = exportAttachment(at, dataPath);
                 content.addBodyPart(attachmentPart);
            }
        }

        // Temporary comment files are collected so they can be removed after the message has been
        // written.
        List<TicketComment> comments = ticket.getComments();
        List<File> tmpFiles = new ArrayList<File>();
        if (comments != null) {
            for (TicketComment comment : comments) {
                try {
                    MimeBodyPart commentPart = new MimeBodyPart();
                    // Each comment is rendered to a temporary .eml file and attached as a file
                    // part marked with the ticket_part=comment header. A comment that fails is
                    // logged and left out without aborting the ticket.
                    File f = exportComment(comment);
                    commentPart.attachFile(f);
                    commentPart.addHeader("ticket_part", "comment");
                    content.addBodyPart(commentPart);

                    tmpFiles.add(f);
                } catch (Exception e) {
                    _logger.error("", e);
                }
            }
        }

        mail.setContent(content);
        mail.saveChanges();

        // The directory part of the path is derived from the ticket ID, and the same formula is
        // used by the CSV and Excel hyperlinks.
        String path = FilePath.getFileDirectory(ticket.getID());
        ZipEntry entry = new ZipEntry("content" + path + "/" + ticket.getID() + ".eml");
        zip.putNextEntry(entry);
        mail.writeTo(zip);

        // Attached files are read when the message is written, so the temporary comment files can
        // be deleted only after writeTo.
        for (File f : tmpFiles) {
            FileUtils.deleteQuietly(f);
        }
    }

    /**
     * Serializes one comment as a standalone MIME message in the server's temp directory and
     * returns the file. The caller attaches the file and deletes it afterwards.
     */
    private static File exportComment(TicketComment comment) throws IOException, MessagingException {
        MimeMessage mail = new MimeMessage((Session)null);
        // The ticket_part=comment header is set on the message itself as well as on the enclosing
        // body part added by exportTicket.
        mail.addHeader("ticket_part", "comment");

        User commenter = comment.getCommenter();
        List<UserEmail> emails = commenter.getEmails();

        InternetAddress address = new InternetAddress(emails != null && !emails.isEmpty() ? emails.get(0).getEmail() : "",
                                                      commenter.getName());
        mail.setFrom(address);

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart descriptionPart = new MimeBodyPart();
        // Unlike the ticket description, a null comment body still produces an empty HTML part, so
        // every comment message has at least one part.
        String contentText = comment.getContent();
        if (contentText == null)
            contentText = "";
        descriptionPart.setContent(contentText, "text/html; charset=\"utf-8\"");
        content.addBodyPart(descriptionPart);

        List<Attach> attaches = comment.getAttaches();
        String dataPath = ServerConfig.getInstance().getServerDataPath();
        if (attaches != null)  {
            for (Attach at : attaches) {
                 String fileName = dataPath + "/" + at.getName();
                 File f=new File(fileName);
                 if(!f.exists()){
                    continue;
                 }
                 MimeBodyPart attachmentPart = exportAttachment(at, dataPath);
                 content.addBodyPart(attachmentPart);
            }
        }

        mail.setContent(content);
        mail.saveChanges();
        String tempDir = ServerConfig.getInstance().getServerHome()+"/temp/";
         // The file name contains the comment ID, so each comment in a run gets its own temporary
         // file.
         File file = new File(tempDir + "/comment_" + comment.getID() + ".eml");
         // The stream is closed right after writing so the complete file is on disk before the
         // caller attaches it.
         FileOutputStream out = new FileOutputStream(file);
         mail.writeTo(out);
         out.close();

        return file;
    }

    /**
     * Wraps a stored attachment file as a MIME part. The file is read from the data path plus the
     * attachment's stored name, and the part is given the attachment's display name as its
     * filename.
     */
    private static MimeBodyPart exportAttachment(Attach attach, String dataPath) throws IOException, MessagingException
    {
        MimeBodyPart attachmentPart = new MimeBodyPart();
         attachmentPart.attachFile(dataPath + "/" + attach.getName());
         // The attachment's ID is kept in a custom attach_id header so the part can be matched
         // back to its record.
         attachmentPart.setHeader("attach_id", attach.getID() + "");
         attachmentPart.setFileName(attach.getDisplayName());

        return attachmentPart;
    }
}
