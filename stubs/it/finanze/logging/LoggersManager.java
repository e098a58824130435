/*
 * Stand-in for the outside logging library it.finanze.logging, which no registry serves: only
 * what evvalio.utils calls, writing through java.util.logging (one logger per category, named
 * "it.finanze.logging.APPLICATION" and "it.finanze.logging.SYSTEM").
 */
package it.finanze.logging;

import java.util.logging.Logger;

public class LoggersManager {

	private static final LoggersManager INSTANCE = new LoggersManager();

	public static LoggersManager getLoggersManagerFactory() {
		return INSTANCE;
	}

	public void log(Category category, Level level, String message) {
		Logger.getLogger("it.finanze.logging." + category.name()).log(level.julLevel, message);
	}
}
