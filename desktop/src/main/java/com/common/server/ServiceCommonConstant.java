/*
 * Names string keys for the user name, customer IDs, IP address and super-user values; each
 * constant's value equals its own name.
 */
package com.common.server;

public interface ServiceCommonConstant {
    public static final String USER_NAME = "USER_NAME";
    public static final String CUSTOMER_ID = "CUSTOMER_ID";
    public static final String USER_CUSTOMER_ID = "USER_CUSTOMER_ID";
    public static final String IP_ADDRESS = "IP_ADDRESS";

    public static final String SUPER_CUSTOMER_ID = "SUPER_CUSTOMER_ID";
    public static final String SUPER_USER_NAME = "SUPER_USER_NAME";
}
