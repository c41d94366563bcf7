/*
 * Unchecked exception for client-side data errors; the TYPE_ constants are message strings that a
 * caller can pass to the String constructor to mark the kind of failure.
 */
package com.common.client.data;

import java.io.Serializable;

public class ClientException extends RuntimeException implements Serializable
{
    public static final String TYPE_EXISTS = "Already_exists";
    public static final String TYPE_USED = "Already_being_used";
    public static final String TYPE_NO_EXIST = "Does_not_exist";
    public static final String TYPE_IS_NULL = "Null value is not allowed";
    public static final String TYPE_EXCEED_RESTRICTION = "exceed_restriction";
    public static final String TYPE_SUSPENDED = "suspended";
    
    public ClientException(){
        super();
    }
    
    public ClientException(String _msg) {
        super(_msg);
    }
}
