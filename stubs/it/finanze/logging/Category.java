/*
 * Stand-in for the outside logging library it.finanze.logging, which no registry serves: only
 * what evvalio.utils calls, writing through java.util.logging.
 */
package it.finanze.logging;

public enum Category {
	APPLICATION, SYSTEM
}
