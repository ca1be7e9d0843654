/*
 * Sets Logback levels at run time, by logger name or for the root, by casting the SLF4J logger, so
 * Logback must be bound behind SLF4J.
 */
package cc.veltaza.foundation.integrations;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public class LoggerUtil {
	public static void setRootLevel(Level level) {
		setLevel(Logger.ROOT_LOGGER_NAME, level);
	}

	public static void setLevel(String name, Level level) {
		((Logger) LoggerFactory.getLogger(name)).setLevel(level);
	}
}
