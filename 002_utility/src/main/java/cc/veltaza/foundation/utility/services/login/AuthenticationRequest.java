/*
 * Holds the email, password and name fields a client sends for a user.
 */
package cc.veltaza.foundation.utility.services.login;

import cc.veltaza.foundation.model.Pojo;

public class AuthenticationRequest extends Pojo {
	public String emailAddress, password, firstName, lastName, name;
}
