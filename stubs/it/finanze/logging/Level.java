/*
 * Stand-in for the outside logging library it.finanze.logging, which no registry serves: only
 * what evvalio.utils calls, writing through java.util.logging.
 */
package it.finanze.logging;

public enum Level {
	TRACE(java.util.logging.Level.FINEST),
	DEBUG(java.util.logging.Level.FINE),
	WARN(java.util.logging.Level.WARNING),
	ERROR(java.util.logging.Level.SEVERE);

	final java.util.logging.Level julLevel;

	Level(java.util.logging.Level julLevel) {
		this.julLevel = julLevel;
	}
}
