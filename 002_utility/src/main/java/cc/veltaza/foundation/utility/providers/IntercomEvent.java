/*
 * Builds Intercom events for a user with names for the two password-reset steps, stamped with the
 * current time in seconds since the epoch; userId must not be null, since its toString is called.
 */
package cc.veltaza.foundation.utility.providers;

import io.intercom.api.Event;

public class IntercomEvent {
	public static final String REQUEST_PASSSWORD_RESET = "request-password-reset";
	public static final String PERFORM_PASSWORD_RESET = "perform-password-reset";

	/**
	 * An event for that user, stamped now.
	 */
	public static Event create(Integer userId, String eventName) {
		return new Event().setUserID(userId.toString()).setEventName(eventName).setCreatedAt(System.currentTimeMillis() / 1000);
	}
}
