/*
 * A small JAX-RS resource at /test, listed in Swagger, that gives the foundation tests fixed
 * answers: it echoes a JSON item, builds one of a given length, throws VeltazaException with a
 * chosen status and returns an uploaded file's text.
 */
package cc.veltaza.foundation.testapi;

import cc.veltaza.foundation.model.Pojo;
import cc.veltaza.foundation.model.VeltazaException;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/test")
@Api(value = "/test", description = "Test resource")
@Produces(MediaType.APPLICATION_JSON)
public class TestResource {
	/**
	 * Its only field, so the JSON is always {"name":…} and any other request field is dropped.
	 */
	public static class Item extends Pojo {
		public String name;
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation("Echoes the item")
	public Item echo(Item item) {
		return item;
	}

	@GET
	@Path("/repeat/{count}")
	public Item repeat(@PathParam("count") int count) {
		Item item = new Item();
		// count 3 gives name "xxx"; a large count makes a body large enough to be gzipped.
		item.name = StringUtils.repeat("x", count);
		return item;
	}

	@GET
	@Path("/fail/{status}")
	public Item fail(@PathParam("status") int status) {
		// 500 uses the one-argument constructor, whose default status is 500; any other code, e.g.
		// 409, maps to its Response.Status with the message "Failure 409".
		throw status == 500 ? new VeltazaException("Plain failure") : new VeltazaException(Response.Status.fromStatusCode(status), "Failure " + status);
	}

	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Item upload(@FormDataParam("file") String content) {
		Item item = new Item();
		item.name = content;
		return item;
	}
}
