/*
 * Adds the user's encoded key and display name to the generic result.
 */
package cc.veltaza.foundation.utility.services.passwordReset;

import cc.veltaza.foundation.utility.services.GenericResponse;

public class PasswordResetValidateResponse extends GenericResponse {
	public String id, name;
}
