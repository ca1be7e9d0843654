package cc.veltaza.foundation.model;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Unchecked; through the API the client gets its status and its message as the body.
 */
public class VeltazaException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	public VeltazaException(String message) {
		this(Response.Status.INTERNAL_SERVER_ERROR, message);
	}

	public VeltazaException(Response.Status status, String message) {
		super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
	}
}
