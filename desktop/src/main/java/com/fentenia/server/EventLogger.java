/*
 * Records operator actions on tickets and users as rows in one CSV file per customer per day, and
 * reads a day's rows back. getInstance returns the eagerly built singleton, whose getLogger caches
 * one Logger per customer ID. Each write appends to the day's file, adds the header row only when
 * the file lacks one, and writes one LogEvent through processors. Reads use readProcessors to turn
 * each column back into the bean's type. Both processor tables line up index by index with
 * csvHeader.
 */
package com.fentenia.server;

import com.common.utils.FilePath;
import com.fentenia.data.LogEvent;
import com.fentenia.data.Ticket;
import com.fentenia.data.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

public class EventLogger {
	static Log _logger = LogFactory.getLog(TicketWriter.class);

	/*
	 * The logging consists of following:
	 * Store to disk in csv format
	 * each customer has a daily events.yyyy-MM-dd.csv file in its base directory
	 * Each event has following attributes:
	 *   1. Date 
	 *   2. [Operator] name
	 *   3. Action
	 *   4. Description
	 *   5. Summary 
	 */
	private static EventLogger _instance = new EventLogger();
	/**
	 * Maps a customer ID to its Logger; getLogger fills it lazily, so each customer keeps one
	 * Logger for the singleton's life.
	 */
	private Map <Long, Logger> _map;
	private EventLogger() {
		_map = new HashMap<Long, Logger>();
	}
	
	public static EventLogger getInstance() {
		return _instance;
	}
	
	public Logger getLogger(long customerId) {
		Logger logger = _map.get(customerId);
		if ( logger == null) {
			logger = new Logger(customerId);
			_map.put( customerId, logger);
		}
		return logger;
	}
	
	public class Logger {
		private long _customerId =-1;
		public Logger(long customerId) {
			_customerId = customerId;
		}
	
		/**
		 * A missing file, or one whose first line yields a null header, counts as having no
		 * header; read errors are logged and also reported as false.
		 */
		private boolean isHeaderWrote() {
			File f  = new File( getLogFile());
			if (!f.exists()) {
				return false;
			}
			
			// read from File and see if csv header exist
			BufferedReader r =null;
			try {
				r = new BufferedReader( new FileReader(getLogFile()));
				CsvBeanReader  csvBeanReader = new CsvBeanReader(r, CsvPreference.STANDARD_PREFERENCE);
				String[] csvHeader = null;
				try {
					csvHeader = csvBeanReader.getHeader(true);
				}catch ( IOException ioe) {
					_logger.error("", ioe);
				}
				csvBeanReader.close();
				if ( csvHeader == null){
					return false;
				}else {
					return true;
				}
			}catch ( java.io.FileNotFoundException fe) {
				_logger.error("", fe);
			}catch ( java.io.IOException ex) {
				_logger.error("", ex);
			}
			return false;
		}
		
		
		public void addTicketLog( String action, Ticket ticket, User operator) {
			addTicketLog(action, ticket.getSubject(), operator);
		}
		
		public void addTicketLog( String action, String ticketSubject, User operator) {
			// add a log to disk
		    CsvBeanWriter csvWriter;
		    try {
				// Append mode keeps earlier rows; opening it also creates today's file if absent,
				// so the header check that follows finds it empty and the header gets written
				// before the first row.
				FileWriter writer = new FileWriter( getLogFile(), true);// true : appending
				csvWriter = new CsvBeanWriter( writer, CsvPreference.STANDARD_PREFERENCE); 
				if (!isHeaderWrote()){
				    csvWriter.writeHeader( csvHeader);
				}
				 
				LogEvent event = new LogEvent();
				event.setDate( new Date());
				event.setUser(operator);
				event.setAction(action);
				// The description is the action plus a fixed noun, e.g. action "Close" becomes
				// "Close ticket"; the summary carries the ticket subject.
				event.setDescription(action + " ticket");
				event.setSummary("Subject: " + ticketSubject);
				
				csvWriter.write(event, csvHeader, processors);
				csvWriter.close();
			} catch ( IOException e) {
				_logger.error("", e);
			}
		}
		
		public void addUserLog(String action, User user, User operator) {
			// Events with no operator are dropped silently, since the user column is filled from
			// the operator's name.
			if ( operator == null) {
				return ;
			}
			try {
				FileWriter writer = new FileWriter( getLogFile(), true);// true : appending
				CsvBeanWriter csvWriter = new CsvBeanWriter( writer, CsvPreference.STANDARD_PREFERENCE); 
				if (!isHeaderWrote()) {
				    csvWriter.writeHeader( csvHeader);
				}
				LogEvent event = new LogEvent();
				event.setDate( new Date());
				event.setUser( operator);  // operator
				event.setAction(action);
				event.setDescription(action + " user");
				// A role outside the four known constants leaves the role text empty, giving a
				// summary such as "name:X, role:".
				String role="";
				if (user.getRole() == User.ROLE_ENDUSER) {
					role = "End user";
				}else if ( user.getRole() == User.ROLE_TECHNICIAN) {
					role = "Technician";
				}else if ( user.getRole() == User.ROLE_ADMIN) {
					role = "Admin";
				}else if ( user.getRole() == User.ROLE_ROOT) {
					role ="Root";
				}
				event.setSummary("name:" + user.getName() + ", role:" + role );
				
				csvWriter.write(event, csvHeader, processors);
				csvWriter.close();
			}catch ( java.io.FileNotFoundException fe) {
				_logger.error("", fe);
			}catch( java.io.IOException ex) {
				_logger.error("", ex);
			}
		}

		private String getLogFile() {
			return getLogFile(new Date());
		}
		
		/**
		 * Also creates the customer directory if it is missing, even when called only to read; the
		 * name is "events." plus the date as yyyy-MM-dd plus ".csv", so all events of one calendar
		 * day share one file.
		 */
		private String getLogFile(Date date) {
		    String dataPath = ServerConfig.getInstance().getServerDataPath();
		    String basePath = FilePath.getBaseDirectory(_customerId);
		    File path = new File (dataPath+basePath);
		    if (! path.exists()) {
		    	_logger.info ( "Path does not exist:" + path);
		    	path.mkdirs();
		    }
		    String f = "events." + DateUtil.formatDate( date, "yyyy-MM-dd") + ".csv";
			return dataPath + basePath + "/" + f;
		}
		
		/**
		 * Returns an empty list when the day's file is absent or has no header, and null if
		 * opening the file throws FileNotFoundException; a row that throws while being read is
		 * logged and skipped.
		 */
		public List<LogEvent> getEventLogs(Date date) {
			try {
				List<LogEvent> r = new ArrayList<LogEvent>();
				
			    String logFile = getLogFile(date);
			    File f = new File( logFile);
			    if ( !f.exists()) {
			    	return r;
			    }
			    
				CsvBeanReader  csvBeanReader = new CsvBeanReader(new FileReader(logFile), CsvPreference.STANDARD_PREFERENCE);
				try {
				String[] csvHeader = null;
				try {
					csvHeader = csvBeanReader.getHeader(true);
				}catch ( IOException ioe) {
					_logger.error("", ioe);
				}
				if ( csvHeader == null){
					return r;
				}
				// read rows
				while ( true) {
					try {
						// Columns map to LogEvent properties by the names in the file's own
						// header, and readProcessors convert them by position.
						LogEvent  obj = csvBeanReader.read( LogEvent.class, csvHeader, readProcessors);
						if  ( obj == null) {
							break;
						}
						r.add( obj );
					}catch ( Exception e) {
						_logger.error("", e);
						
					}
				}
				return r;
				} finally {
					try {
						csvBeanReader.close();
					} catch ( IOException ioe) {
						_logger.error("", ioe);
					}
				}
			}catch ( java.io.FileNotFoundException fe) {
				_logger.error("", fe);
				return null;
			}
		}
	}
	
	private static final String[] csvHeader = {
		"date", "user", "action", "description", "summary"
	} ;
	
	/**
	 * Write conversions by column: the date becomes "HH:mm:ss MM/dd/yyyy" text, the User becomes
	 * its name, and the action passes through unchanged; the null entries leave description and
	 * summary unprocessed.
	 */
	private static final CellProcessor[] processors = new CellProcessor[] {
		new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		SimpleDateFormat df = new SimpleDateFormat( "HH:mm:ss MM/dd/yyyy");
	    		return df.format( (Date) o) ;
	    	}
	    },
	    new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		return ((User) o).getName() ;
	    	}
	    },
	    new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		return o;
	    	}
	    },null, null
	};
	
	/**
	 * Inverse of processors: the date text is parsed with the same pattern (unparseable text is
	 * logged and becomes null), and the name becomes a fresh User carrying only that name.
	 */
	private static final CellProcessor[] readProcessors = new CellProcessor[] {
		new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		SimpleDateFormat df = new SimpleDateFormat( "HH:mm:ss MM/dd/yyyy");
	    		try {
					return  df.parse( (String) o) ;
				} catch (ParseException e) {
					_logger.error("", e);
					return null;
				}
	    	}
	    },
	    new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		User user = new User();
	    		user.setName((String) o);
	    		return user;
	    	}
	    },
	    new CellProcessor() {
	   		public Object execute( Object o, CsvContext csvContext) {
	    		return o;
	    	}
	    },null, null
	};		
}
