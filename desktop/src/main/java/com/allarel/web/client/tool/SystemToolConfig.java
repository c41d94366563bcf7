/*
 * Holds string keys for three disk tools: clean, defragment and check.
 */
package com.allarel.web.client.tool;

import java.io.Serializable;

public class SystemToolConfig implements Serializable {
	public static final String HARD_DISK_CLEAN="harddisk_clean";
	public static final String HARD_DISK_DEFRGMENT="harddisk_defrgment";
	public static final String HARD_DISK_CHECK="harddisk_check";

}
