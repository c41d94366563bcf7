/*
 * Supplies the shared column layout and cell renderers for ticket grids. A static initializer
 * fills localized headers and maps each field name in CommonConstant.TICKET_FIELD_NAMES to its
 * header by index. createColumnConfigs builds twelve field columns plus an attachment column,
 * hiding each field column that the user's appearance preferences do not list. The renderers read
 * a ModelTicket from each BeanModel row and return HTML strings, or an Html widget, styled by
 * ticket type, status, priority and due date.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.TicketStatus;
import com.fentenia.data.TicketType;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.data.ModelTicket;
import com.fentenia.web.common.CommonConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketGridBase extends ContentPanel {
	protected static final int PAGE_LIMIT = 25;
	/**
	 * COLUMNS, COLUMN_NAMES and COLUMN_WIDTH are parallel by index: index 0 is the subject column
	 * with header labelSubject and width 220 px, index 11 the time-spent column at 88 px.
	 */
	protected static final String[] COLUMNS = new String[12];
	protected static final Map<String, String> FIELD_TO_COLUMN_MAP = new HashMap<String, String>();
	protected static final String[] COLUMN_NAMES = CommonConstant.TICKET_FIELD_NAMES;
	protected static final int[] COLUMN_WIDTH = {220, 108, 88, 80, 80, 88, 88, 108, 108, 88, 88, 88};
	static {
		COLUMNS[0] = AppGlobal.getAppConstants().labelSubject();
		COLUMNS[1] = AppGlobal.getAppConstants().labelCategory();
		COLUMNS[2] = AppGlobal.getAppConstants().labelAssignTo();
		COLUMNS[3] = AppGlobal.getAppConstants().labelStatus();
		COLUMNS[4] = AppGlobal.getAppConstants().labelPriority();
		COLUMNS[5] = AppGlobal.getAppConstants().dueDate();
		COLUMNS[6] = AppGlobal.getAppConstants().labelCreator();
		COLUMNS[7] = AppGlobal.getAppConstants().labelCreateDate();
		COLUMNS[8] = AppGlobal.getAppConstants().labelLastModifiedDate();
		COLUMNS[9] = AppGlobal.getAppConstants().labelLastModifiedBy();
		COLUMNS[10] = AppGlobal.getAppConstants().labelLastCommentBy();
		COLUMNS[11] = AppGlobal.getAppConstants().timeSpend();
		
		// Relies on COLUMN_NAMES having no more than the twelve entries COLUMNS has; a longer
		// array would throw ArrayIndexOutOfBoundsException while the class loads.
		for (int i=0; i<COLUMN_NAMES.length; i++)
			FIELD_TO_COLUMN_MAP.put(COLUMN_NAMES[i], COLUMNS[i]);
	}
	
	protected static List<ColumnConfig> createColumnConfigs()
	{
		// A missing column preference is replaced by a fresh default instance, so the contains
		// checks below never run on null.
		PrefPersonal.PrefTicketColumns ticketColumns = AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns();
		if ( ticketColumns == null )
			ticketColumns = new PrefPersonal.PrefTicketColumns();
		
		List<ColumnConfig> columnConfigs = new ArrayList<ColumnConfig>();
		
		ColumnConfig subjectConfig = new ColumnConfig(COLUMN_NAMES[0], COLUMNS[0], COLUMN_WIDTH[0]);
		subjectConfig.setRenderer(getSubjectRenderer());
		// Visibility is keyed by the "c_" names rather than COLUMN_NAMES; a column shows only when
		// its key is present in the preferences.
		subjectConfig.setHidden( !ticketColumns.contains("c_subject") );
		columnConfigs.add(subjectConfig);
		
		ColumnConfig categoryConfig = new ColumnConfig(COLUMN_NAMES[1], COLUMNS[1], COLUMN_WIDTH[1]);
		categoryConfig.setHidden( !ticketColumns.contains("c_category") );
		columnConfigs.add(categoryConfig);
		
		ColumnConfig assignToConfig = new ColumnConfig(COLUMN_NAMES[2], COLUMNS[2], COLUMN_WIDTH[2]);
		assignToConfig.setHidden( !ticketColumns.contains("c_assign_to") );
		// Besides the attachment column, this is the only column with sorting turned off.
		assignToConfig.setSortable(false);
		columnConfigs.add(assignToConfig);
		
		ColumnConfig statusConfig = new ColumnConfig(COLUMN_NAMES[3], COLUMNS[3], COLUMN_WIDTH[3]);
		statusConfig.setRenderer(getStatusRenderer());
		statusConfig.setHidden( !ticketColumns.contains("c_status") );
		columnConfigs.add(statusConfig);
		
		ColumnConfig priorityConfig = new ColumnConfig(COLUMN_NAMES[4], COLUMNS[4], COLUMN_WIDTH[4]);
		priorityConfig.setRenderer(getPriorityRenderer());
		priorityConfig.setHidden( !ticketColumns.contains("c_priority") );
		columnConfigs.add(priorityConfig);
		
		ColumnConfig dueDateConfig = new ColumnConfig(COLUMN_NAMES[5], COLUMNS[5], COLUMN_WIDTH[5]);
		dueDateConfig.setRenderer(getDueDateRender());
		dueDateConfig.setHidden( !ticketColumns.contains("c_due_date") );
		columnConfigs.add(dueDateConfig);
		
		ColumnConfig creatorConfig = new ColumnConfig(COLUMN_NAMES[6], COLUMNS[6], COLUMN_WIDTH[6]);
		creatorConfig.setHidden( !ticketColumns.contains("c_creator") );
		columnConfigs.add(creatorConfig);
		
		ColumnConfig createDateConfig = new ColumnConfig(COLUMN_NAMES[7], COLUMNS[7], COLUMN_WIDTH[7]);
		createDateConfig.setHidden( !ticketColumns.contains("c_create_date") );
		columnConfigs.add(createDateConfig);
		
		ColumnConfig lastModifiedDateConfig = new ColumnConfig(COLUMN_NAMES[8], COLUMNS[8], COLUMN_WIDTH[8]);
		lastModifiedDateConfig.setHidden( !ticketColumns.contains("c_last_modified_date") );
		columnConfigs.add(lastModifiedDateConfig);
		
		ColumnConfig lastModifiedByConfig = new ColumnConfig(COLUMN_NAMES[9], COLUMNS[9], COLUMN_WIDTH[9]);
		lastModifiedByConfig.setHidden( !ticketColumns.contains("c_last_modified_by") );
		columnConfigs.add(lastModifiedByConfig);
		
		ColumnConfig lastCommentByConfig = new ColumnConfig(COLUMN_NAMES[10], COLUMNS[10], COLUMN_WIDTH[10]);
		lastCommentByConfig.setHidden( !ticketColumns.contains("c_last_comment_by") );
		columnConfigs.add(lastCommentByConfig);
		
		ColumnConfig timeSpendConfig = new ColumnConfig(COLUMN_NAMES[11], COLUMNS[11], COLUMN_WIDTH[11]);
		timeSpendConfig.setHidden( !ticketColumns.contains("c_time_spend") );
		columnConfigs.add(timeSpendConfig);

		// the attachment column is always shown
		ColumnConfig attachConfig = new ColumnConfig("attach", "<img src=\"./img/hd/attachment_icon.png\">", 32);
		// The header is an icon image and the column is fixed at 32 px with no resize, menu or
		// sort, because its cells show an icon and count rather than a field value.
		attachConfig.setRenderer(getAttachRenderer());
		attachConfig.setResizable(false);
		attachConfig.setMenuDisabled(true);
		attachConfig.setSortable(false);
		columnConfigs.add(attachConfig);
		
		return columnConfigs;
	}
	
	/**
	 * Returns an Html widget of the attachment icon followed by the count in gray when hasAttaches
	 * is above zero, so 3 attachments show the icon then "3"; otherwise null leaves the cell
	 * empty.
	 */
	private static GridCellRenderer getAttachRenderer()
	{
			return new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				ModelTicket md = (ModelTicket)model.getBean();
				if ( md.getTicket().hasAttaches() > 0 )
					return new Html("<img src=\"./img/hd/attachment_icon.png\"><span style=\"color:gray\">"+md.getTicket().hasAttaches()+"</span>");
				return null;
			}
		};
	}

	/**
	 * Chooses a CSS class from the ticket type id; an unrecognized type gets only "
	 * x-ticket-item", with a leading space. New tickets render in bold.
	 */
	private static GridCellRenderer getSubjectRenderer()
	{
			return new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				ModelTicket md = (ModelTicket)model.getBean();
				
				long lType = md.getTicket().getType().getID();	
				String style = "";
				if ( lType == TicketType.TYPE_PROBLEM )
					style = "x-ticket-problem";
				else if ( lType == TicketType.TYPE_REQUEST )
					style = "x-ticket-request";
				else if ( lType == TicketType.TYPE_TASK )
					style = "x-ticket-task";
				else if ( lType == TicketType.TYPE_INCIDENT )
					style = "x-ticket-incident";
				style += " x-ticket-item";
				
				// The renderer returns raw HTML, so the subject is escaped to keep its text from
				// being read as markup; String.valueOf turns a null subject into "null".
				String subject = SafeHtmlUtils.htmlEscape(String.valueOf(md.getSubject()));
				if ( md.getTicket().isNew() )
					return "<div class=\""+style+"\" style=\"font-weight:bold\">"+subject+"</div>";
				else
					return "<div class=\""+style+"\">"+subject+"</div>";
			}
		};
	}
	
	/**
	 * Colours the status cell by status id, falling back to gray for any other id; the status text
	 * is inserted into the HTML as is.
	 */
	protected static GridCellRenderer<BeanModel> getStatusRenderer()
	{
		return new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				ModelTicket md = (ModelTicket)model.getBean();
				long status = md.getTicket().getStatus().getID();
				// The string is appended after "background:", so the solved value closes the
				// background and adds a colour rule, giving
				// background:rgb(0,0,225);color:rgb(255,255,255).
				String style = "rgb(128,128,128)";
				
				if ( status == TicketStatus.STATUS_OPEN )
					style = "rgb(255,155,155)";
				else if ( status == TicketStatus.STATUS_ON_HOLD )
					style = "rgb(225,225,0)";
				else if ( status == TicketStatus.STATUS_SOLVED )
					style = "rgb(0,0,225);color:rgb(255,255,255)";
				else if ( status == TicketStatus.STATUS_CLOSED )
					style = "rgb(0,190,0)";
				return "<div style='margin:0px;padding:1px;text-align:center;background:"+style+"'>"+md.getStatus()+"</div>";
			}
		};
	}

	/**
	 * Priorities 0 to 3 map to green, yellow, orange and purple backgrounds; any other value
	 * leaves the background empty.
	 */
	protected static GridCellRenderer<BeanModel> getPriorityRenderer()
	{
		return new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				ModelTicket md = (ModelTicket)model.getBean();
				short priority = md.getTicket().getPriority();
				String style = "";
				
				switch (priority) 
				{
				case 0:
					style = "#A0E0A1";
					break;
				case 1:
					style ="#FFFF55";
					break;
				case 2:
					style = "#FA9100";
					break;
				case 3:
					style = "#E180E1";
					break;
				}

				return "<div style='margin:0px;padding:1px;text-align:center;background:"+style+"'>"+md.getPriority()+"</div>";
			}
		};
	}

	/**
	 * Marks a due date as over due when the ticket is not closed, has a due date, and that time is
	 * at or before the client's current time; solved, open and on-hold tickets past due are all
	 * marked.
	 */
	protected static GridCellRenderer<BeanModel> getDueDateRender()
	{
			return new GridCellRenderer<BeanModel>() {
			@Override
			public Object render(BeanModel model, String property, ColumnData config, int rowIndex, int colIndex,
					ListStore<BeanModel> store, Grid<BeanModel> grid) {
				ModelTicket md = (ModelTicket)model.getBean();
				Date dueDate = md.getTicket().getDueDate();
				// A ticket due an hour ago with status open gets the over-due div with the
				// localized tooltip; the same ticket once closed renders the plain due-date
				// string.
				if ( md.getTicket().getStatus().getID() != TicketStatus.STATUS_CLOSED &&
						dueDate != null && dueDate.getTime() <= System.currentTimeMillis() )
					return "<div class=\"over-due\" title=\""+AppGlobal.getAppConstants().statusOverDue()+"\">"+md.getDueDate()+"</div>";
				else
					return md.getDueDate();
			}
		};
	}
}
