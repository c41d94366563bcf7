/*
 * Maps a dom4j DocumentException, which dom4j raises when XML text cannot be parsed, to an HTTP
 * 400 response with an XML error body carrying code 001.
 */
package com.fentenia.server.api.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.dom4j.DocumentException;

@Provider
public class DocumentExceptionMapper extends ErrorBase implements ExceptionMapper<DocumentException> {
    @Override
    public Response toResponse(DocumentException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(buildEntity("001", e.getMessage())).type("application/xml").build();
    }
}
