/*
 * Exposes password reset as JSON under /passwordReset, with Swagger annotations for the docs, and
 * hands each of its three calls straight to PasswordResetController. A client asks for a token by
 * email, checks that the token is valid, then spends it on a new password.
 */
package cc.veltaza.foundation.utility.services.passwordReset;

import cc.veltaza.foundation.utility.services.GenericResponse;

import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/passwordReset")
@Api(value = "/passwordReset", description = "Password reset by email")
@Produces(MediaType.APPLICATION_JSON)
public class PasswordResetResource {
	/**
	 * Takes the request as a JSON body, mapped onto PasswordResetRequest.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Emails a reset token to the user with this address", response = GenericResponse.class)
	public GenericResponse reset(PasswordResetRequest request) {
		return PasswordResetController.reset(request);
	}

	@GET
	@Path("/{token}")
	@ApiOperation(value = "Tells whether a reset token is valid, and whose it is", response = PasswordResetValidateResponse.class)
	public PasswordResetValidateResponse validate(@PathParam("token") String token) {
		return PasswordResetController.validate(token);
	}

	/**
	 * Same path as validate but with POST. The new password arrives as a form field rather than
	 * JSON, so the two token routes differ only by method and body type.
	 */
	@POST
	@Path("/{token}")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@ApiOperation(value = "Sets a new password with a reset token", response = GenericResponse.class)
	public GenericResponse updatePassword(@PathParam("token") String token, @FormParam("password") String password) {
		return PasswordResetController.updatePassword(token, password);
	}
}
