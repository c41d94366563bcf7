/*
 * Converts a java.text.ParseException, such as a malformed date, into an HTTP 400 response with an
 * XML error body carrying code 002.
 */
package com.fentenia.server.api.error;

import java.text.ParseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ParseExceptionMapper extends ErrorBase implements ExceptionMapper<ParseException> {
    @Override
    public Response toResponse(ParseException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(buildEntity("002", e.getMessage())).type("application/xml").build();
    }
}
