/*
 * Holds the address to reset and the link's base URL; sanitize trims both, keeping nulls null.
 */
package cc.veltaza.foundation.utility.services.passwordReset;

import cc.veltaza.foundation.model.Pojo;

import org.apache.commons.lang3.StringUtils;

public class PasswordResetRequest extends Pojo {
	public String emailAddress, url;
	
	public void sanitize() {
		emailAddress = StringUtils.trim(emailAddress);
		url = StringUtils.trim(url);
	}
}
