/*
 * Holds at most one account per social provider from a login and reads the first, last and full
 * name from one of them. The name getters return null when no account is set.
 */
package cc.veltaza.foundation.utility.services.login;

import cc.veltaza.foundation.model.Pojo;

/**
 * The social accounts a login found; the names come from whichever account is present.
 */
public class AuthenticationResponse extends Pojo {
	public SocialUser facebookUser, googleUser;
	public TwitterUser twitterUser;
	public LinkedInUser linkedInUser;

	/**
	 * Picks in a fixed order: Facebook, Google, Twitter, then LinkedIn. With both Facebook and
	 * Twitter set, the Facebook names win. Gives null when none is set, which each name getter
	 * checks before reading a field.
	 */
	Account getAccount() {
		if (facebookUser != null) {
			return facebookUser;
		} else if (googleUser != null) {
			return googleUser;
		} else if (twitterUser != null) {
			return twitterUser;
		}
		return linkedInUser;
	}

	public String getFirstName() {
		return getAccount() == null ? null : getAccount().firstName;
	}

	public String getLastName() {
		return getAccount() == null ? null : getAccount().lastName;
	}

	public String getName() {
		return getAccount() == null ? null : getAccount().name;
	}

	public static class Account {
		public String firstName, lastName, name;
	}

	public static class SocialUser extends Account {
		public String id;

		public String getId() {
			return id;
		}
	}

	public static class TwitterUser extends Account {
		public long id;

		public long getId() {
			return id;
		}
	}

	public static class LinkedInUser extends Account {
		public String id;
	}
}
