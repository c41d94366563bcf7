/*
 * Shared search constants: codes for what a search is by, codes for condition types, and strings
 * naming searched objects and their properties.
 */
package com.allarel.web.client.search;

public interface SearchTypes
{
	public interface SearchByTypes {
		/**
		 * Two search-by codes, 1 and 2.
		 */
		static final int BY_COMPONENT = 1;
		
		static final int BY_PROPERTIES = 2;
	}
	
	/**
	 * Some names here (SOFTWARE_NAME, COMPONENT_NAME, DEVICE_MANUFACTURER) also appear as string
	 * constants in the outer interface. Inside this interface the unqualified name is the int;
	 * from outside, SearchTypes.SOFTWARE_NAME is the string.
	 */
	public interface SearchConditionTypes
	{
		public static final int COMPONENT_NAME = 1;
		
		public static final int COMPONENT_MANUFACTURER = 2;

		public static final int SOFTWARE_NAME = 3;

		public static final int SOFTWARE_MANUFACTURER = 4;

		public static final int PATCH_NAME = 5;

		public static final int PATCH_MANUFACTURER = 6;
		
		public static final int DEVICE_NAME = 7;
		
		public static final int DEVICE_MANUFACTURER = 8;
		
		/**
		 * ALL and ANY are codes 9 and 10, numbered among the other condition types.
		 */
		public static final int ALL = 9;

		public static final int ANY = 10;
		
		public static final int DEVICE_TYPE = 11;

		public static final int DEVICE_ID = 12;
		
		public static final int IP = 13;
	}
	
	public static final String DEVICE = "device";
	
	public static final String COMPUTER = "computer";
	
	public static final String SOFTWARE = "software";
	
	public static final String COMPONENT = "component";
	
	public static final String INSTALLED_SOFTWARE = "installed_software";

	/**
	 * The string "manufacturer", not the int 8 of SearchConditionTypes.DEVICE_MANUFACTURER.
	 */
	public static final String DEVICE_MANUFACTURER = "manufacturer";
	
	public static final String INSTALLED_SOFTWARE_INSTALL_DATE = "install_date";
	
	public static final String SOFTWARE_VERSION = "version";
	
	/**
	 * SOFTWARE_NAME, COMPONENT_NAME and COMPUTER_NAME all equal "name", so the value alone does
	 * not say which object it belongs to.
	 */
	public static final String SOFTWARE_NAME = "name";

	public static final String SOFTWARE_PUBLISHER = "publisher";
	
	public static final String SOFWARE_LICENSE_COUNT = "license_count";

	public static final String SOFTWARE_PURCHASED_DATE = "purchased_date";

	public static final String SOFTWARE_EXPIRY_DATE = "expiry_date";
	
	public static final String SOFTWARE_COMMENT = "comment";
	
	public static final String COMPONENT_NAME = "name";
	
	public static final String COMPUTER_NAME = "name";
	
	public static final String COMPUTER_TOTAL_MEMORY = "total_memory";
	
	public static final String COMPUTER_SYSTEM_TYPE = "system_type";
	
	public static final String COMPUTER_DOMAIN = "domain";
	
	public static final String COMPUTER_MODEL = "model";
	
	public static final String COMPUTER_IDENTIFYING_NUMBER = "identifying_number";
	
	public static final String BIOS_SERVICE_TAG = "service_tag";
}
