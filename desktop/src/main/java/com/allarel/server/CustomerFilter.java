/*
 * Servlet filter that hands each request and response, labelled with the fixed string desktop, to
 * the filter method inherited from TomcatFilter; this method does not use the filter chain itself.
 */
package com.allarel.server;

import com.common.server.TomcatFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CustomerFilter extends TomcatFilter
{

    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException,
                                                         ServletException
    {
        filter(servletRequest,
               servletResponse,
               "desktop");
    }
    
}
