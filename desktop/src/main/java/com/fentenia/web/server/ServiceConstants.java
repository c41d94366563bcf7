/*
 * Merges the two shared constant interfaces into the type RemoteServiceBase implements, adding one
 * key string.
 */
package com.fentenia.web.server;

import com.common.server.ServiceCommonConstant;
import com.fentenia.web.common.CommonConstant;

public interface ServiceConstants extends ServiceCommonConstant,CommonConstant {
    public static final String HD_INITIALIZED = "hd_initialized";    
}
