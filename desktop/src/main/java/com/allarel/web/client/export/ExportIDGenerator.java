package com.allarel.web.client.export;

/**
 * Simple ID generator to create unique IDs for exporting data.
 */
public class ExportIDGenerator {
	private int exportCount = 0;

	private static final String _prefix = "export_";

	/**
	 * The millisecond time is followed by the counter with no separator, and the counter
	 * increments under this object's lock, so two calls on one instance within the same
	 * millisecond still differ.
	 */
	public synchronized String getNextExportID() {
		return _prefix + System.currentTimeMillis() + (exportCount++);
	}

}
