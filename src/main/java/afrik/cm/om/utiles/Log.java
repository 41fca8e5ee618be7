/*
 * Sends every message at INFO level through one SLF4J logger named after Log.
 */
package afrik.cm.om.utiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {

	private static final Logger log = LoggerFactory.getLogger(Log.class);

	public static void logInfo(String message) {
		log.info(message);
	}
}
