/*
 * Compile-time flags, all false, and the marker string for an expired session.
 */
package com.common.client.data;

public interface Constants {
	public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
	
	public final static boolean DEBUG = false;
	public static final boolean DEMO = false;
	public final static boolean DB_DEBUG = false;
}
