package cc.veltaza.foundation.integrations;

import io.intercom.api.Event;
import io.intercom.api.Intercom;
import io.intercom.api.User;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercom calls with the token INTERCOM_TOKEN, at INTERCOM_API_BASE when set. A failure is
 * logged, never thrown.
 */
public class IntercomUtil {
	static final Logger logger = LoggerFactory.getLogger(IntercomUtil.class);

	static {
		Intercom.setToken(System.getenv("INTERCOM_TOKEN"));
		if (StringUtils.isNotBlank(System.getenv("INTERCOM_API_BASE"))) {
			Intercom.setApiBaseURI(URI.create(System.getenv("INTERCOM_API_BASE")));
		}
	}

	/**
	 * @return the saved user, or null when Intercom refuses or can't be reached.
	 */
	public static User create(User user) {
		try {
			return User.create(user);
		} catch (Exception e) {
			logger.warn("Intercom user not created: {}", e.getMessage());
			return null;
		}
	}

	public static void create(Event event) {
		try {
			Event.create(event);
		} catch (Exception e) {
			logger.warn("Intercom event not created: {}", e.getMessage());
		}
	}

	public static void updateLastSeen(Integer userId, String ipAddress) {
		try {
			User.update(new User().setUserId(userId.toString()).setLastRequestAt(System.currentTimeMillis() / 1000).setLastSeenIp(ipAddress));
		} catch (Exception e) {
			logger.warn("Intercom last seen not updated: {}", e.getMessage());
		}
	}
}
