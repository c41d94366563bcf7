/*
 * Re-exposes ServiceCommonConstant's constants in this package, adding none.
 */
package com.allarel.server;

import com.common.server.ServiceCommonConstant;

public interface ServiceConstant extends ServiceCommonConstant {

}
