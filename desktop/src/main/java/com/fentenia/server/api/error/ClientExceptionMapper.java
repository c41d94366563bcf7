/*
 * Turns a ClientException thrown during request handling into an HTTP 400 response with an XML
 * error body carrying code 003 and the exception message.
 */
package com.fentenia.server.api.error;

import com.common.client.data.ClientException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ClientExceptionMapper extends ErrorBase implements ExceptionMapper<ClientException> {
    @Override
    public Response toResponse(ClientException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(buildEntity("003", e.getMessage())).type("application/xml").build();
    }
}
