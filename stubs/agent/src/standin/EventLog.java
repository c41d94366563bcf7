// STAND-IN: not part of the product. Answers the server's "winevent" request (WinEventServiceImpl)
// with the entries of local log files.
package standin;

import com.allarel.files.WinEventBean;
import com.allarel.web.common.Response;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each requested log (System, Application, Security, ...) is the file {@code <dir>/<log>.log} (name
 * matched without case), in syslog form ("Mon dd hh:mm:ss host source[pid]: text" or with an ISO
 * timestamp) or "yyyy-mm-dd hh:mm:ss source text" (e.g. dpkg.log). Lines that are not an entry's start
 * continue the entry before. Entries older than the given days are left out. Type: 1 error, 2 warning,
 * 3 information, from the words of the line; event code: the process id, if any.
 */
public class EventLog {
	private static final Pattern SYSLOG = Pattern
			.compile("^([A-Z][a-z]{2})\\s+(\\d{1,2})\\s+(\\d{2}:\\d{2}:\\d{2})\\s+(\\S+)\\s+([^\\s:\\[]+)(?:\\[(\\d+)\\])?:\\s*(.*)$");
	private static final Pattern ISO = Pattern
			.compile("^(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})\\S*\\s+(.*)$");
	private static final Pattern ISO_SYSLOG_REST = Pattern.compile("^(\\S+)\\s+([^\\s:\\[]+)(?:\\[(\\d+)\\])?:\\s*(.*)$");
	private static final Pattern ERROR = Pattern.compile("(?i)\\b(error|fail(ed|ure)?|fatal|critical|panic)\\b");
	private static final Pattern WARNING = Pattern.compile("(?i)\\b(warn(ing)?|deprecated)\\b");

	private final File _dir;

	public EventLog(File dir) {
		_dir = dir;
	}

	public Response read(String logs, int days) {
		Response rs = new Response();
		ArrayList<WinEventBean> events = new ArrayList<WinEventBean>();
		StringBuilder missing = new StringBuilder();
		Date since = new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
		for (String log : logs == null ? new String[0] : logs.split(",")) {
			File f = find(log.trim());
			if (f == null) {
				missing.append(missing.length() > 0 ? ", " : "").append(log);
				continue;
			}
			WinEventBean last = null;
			for (String line : LinuxInventory.readLines(f)) {
				WinEventBean e = parse(log.trim(), line);
				if (e != null) {
					last = e.getDate().before(since) ? null : e;
					if (last != null) {
						events.add(last);
					}
				} else if (last != null && line.trim().length() > 0) {
					last.setMessage(last.getMessage() + "\n" + line.trim());
				}
			}
		}
		Collections.reverse(events);
		rs.setValue(events);
		rs.setSuccessful(missing.length() == 0 || !events.isEmpty());
		if (missing.length() > 0) {
			rs.setMessage("No log file for " + missing + " in " + _dir);
		}
		return rs;
	}

	private File find(String log) {
		File[] files = _dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().equalsIgnoreCase(log + ".log") && f.canRead()) {
					return f;
				}
			}
		}
		return null;
	}

	static WinEventBean parse(String log, String line) {
		Date date;
		String source, pid, text;
		Matcher m = SYSLOG.matcher(line);
		try {
			if (m.matches()) {
				SimpleDateFormat f = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
				Calendar now = Calendar.getInstance();
				date = f.parse(m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + now.get(Calendar.YEAR));
				if (date.after(new Date(now.getTimeInMillis() + 24L * 3600 * 1000))) {
					// December's lines read in January
					date = f.parse(m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + (now.get(Calendar.YEAR) - 1));
				}
				source = m.group(5);
				pid = m.group(6);
				text = m.group(7);
			} else if ((m = ISO.matcher(line)).matches()) {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.group(1) + " " + m.group(2));
				String rest = m.group(3);
				Matcher r = ISO_SYSLOG_REST.matcher(rest);
				if (r.matches()) {
					source = r.group(2);
					pid = r.group(3);
					text = r.group(4);
				} else {
					int sp = rest.indexOf(' ');
					source = sp > 0 ? rest.substring(0, sp) : rest;
					pid = null;
					text = sp > 0 ? rest.substring(sp + 1) : "";
				}
			} else {
				return null;
			}
		} catch (ParseException e) {
			return null;
		}
		WinEventBean e = new WinEventBean();
		e.setLog(log);
		e.setDate(date);
		e.setSourceName(source);
		e.setEventCode(pid == null ? 0 : Long.parseLong(pid));
		e.setEventType(ERROR.matcher(text).find() ? 1 : WARNING.matcher(text).find() ? 2 : 3);
		e.setMessage(text);
		return e;
	}
}
