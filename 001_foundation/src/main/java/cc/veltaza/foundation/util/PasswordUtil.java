/*
 * Hashes passwords with bcrypt and a fresh random salt, and checks a plain password against a
 * stored hash.
 */
package cc.veltaza.foundation.util;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;

public class PasswordUtil {
	public static String encryptPassword(String password) {
		return BCrypt.hashpw(password, BCrypt.gensalt());
	}

	/**
	 * A user with no stored hash never matches.
	 */
	public static boolean doPasswordsMatch(String plain, String encrypted) {
		if (plain == null || StringUtils.isBlank(encrypted)) {
			return false;
		}
		// The salt and cost come from the stored hash itself.
		return BCrypt.checkpw(plain, encrypted);
	}
}
